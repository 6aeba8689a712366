// Stand-in for androidx.hilt:hilt-work (not served): declares the worker factory map, so the
// component builds even when no worker is bound.
package androidx.hilt.work;

import androidx.work.ListenableWorker;

import dagger.Module;
import dagger.multibindings.Multibinds;

import java.util.Map;

@Module
public interface HiltWrapper_WorkerFactoryModule {
    @Multibinds
    Map<String, WorkerAssistedFactory<? extends ListenableWorker>> workerFactoriesMap();
}
