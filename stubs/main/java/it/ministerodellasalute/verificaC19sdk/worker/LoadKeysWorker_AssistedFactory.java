// Stand-in for the green-pass SDK (verificaC19sdk), which no registry serves.
// Dagger implements this; HiltWorkerFactory creates LoadKeysWorker through it.
package it.ministerodellasalute.verificaC19sdk.worker;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface LoadKeysWorker_AssistedFactory extends WorkerAssistedFactory<LoadKeysWorker> {
}
