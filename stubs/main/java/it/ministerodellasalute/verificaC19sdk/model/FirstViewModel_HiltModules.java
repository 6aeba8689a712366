// Stand-in for the green-pass SDK (verificaC19sdk), which no registry serves.
// Written by hand in the form Hilt gives view models: KeyModule (ActivityRetainedC) names the class for
// HiltViewModelFactory, BindsModule (ViewModelC) lets it create FirstViewModel.
package it.ministerodellasalute.verificaC19sdk.model;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class FirstViewModel_HiltModules {
    @Module
    public static final class KeyModule {
        @Provides
        @IntoSet
        @HiltViewModelMap.KeySet
        public static String provide() {
            return "it.ministerodellasalute.verificaC19sdk.model.FirstViewModel";
        }
    }

    @Module
    public abstract static class BindsModule {
        @Binds
        @IntoMap
        @StringKey("it.ministerodellasalute.verificaC19sdk.model.FirstViewModel")
        @HiltViewModelMap
        public abstract ViewModel binds(FirstViewModel vm);
    }
}
