/*
 * Builds the app's Dagger singleton component through an ApplicationComponentManager and, in
 * onCreate, injects MainApplication's fields from it before Application.onCreate runs.
 * generatedComponent delegates to the manager, so callers reach the component the supplier builds
 * rather than creating their own.
 */
package com.renvalor.AccessC19;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Hilt's base class for MainApplication: it builds the application component and injects the
 * application's fields before its own onCreate runs.
 */
public abstract class Hilt_MainApplication extends Application implements GeneratedComponentManagerHolder {

    /**
     * The supplier is called by the manager when it needs the component; it passes the application
     * itself to ApplicationContextModule, so application-context bindings resolve to this
     * instance.
     */
    private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
        @Override
        public Object get() {
            return DaggerMainApplication_HiltComponents_SingletonC.builder()
                    .applicationContextModule(new ApplicationContextModule(Hilt_MainApplication.this))
                    .build();
        }
    });

    @Override
    public final ApplicationComponentManager componentManager() {
        return componentManager;
    }

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    @CallSuper
    @Override
    public void onCreate() {
        ((MainApplication_GeneratedInjector) generatedComponent()).injectMainApplication(UnsafeCasts.<MainApplication>unsafeCast(this));
        // Injection comes first, so fields are already set when MainApplication's own onCreate
        // continues past its super call.
        super.onCreate();
    }
}
