// Stand-in for the green-pass SDK (verificaC19sdk), which no registry serves.
// Puts LoadKeysWorker's factory into HiltWorkerFactory's map under the worker's class name.
package it.ministerodellasalute.verificaC19sdk.worker;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.Module;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@Module
public interface LoadKeysWorker_HiltModule {
    @Binds
    @IntoMap
    @StringKey("it.ministerodellasalute.verificaC19sdk.worker.LoadKeysWorker")
    WorkerAssistedFactory<? extends ListenableWorker> bind(LoadKeysWorker_AssistedFactory factory);
}
