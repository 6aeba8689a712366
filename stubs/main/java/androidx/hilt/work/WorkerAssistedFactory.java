// Stand-in for androidx.hilt:hilt-work (not served): the factory type that each worker's assisted
// factory implements, keyed by worker class name in the map that HiltWorkerFactory reads.
package androidx.hilt.work;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

public interface WorkerAssistedFactory<T extends ListenableWorker> {
    T create(Context appContext, WorkerParameters workerParameters);
}
