/*
 * Makes ContinuousCaptureActivity injectable. The constructor registers a listener that injects as
 * soon as the activity has a context. The activity component manager is created lazily on first
 * use. View models get Hilt's activity factory wrapped around the default one. The injected flag
 * lets inject run at most once per instance.
 */
package com.renvalor.AccessC19.pelnoZa.Activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Hilt's base class for ContinuousCaptureActivity: it injects the activity once a context is
 * available and makes Hilt's factory the default one for its view models.
 */
public abstract class Hilt_ContinuousCaptureActivity extends AppCompatActivity implements GeneratedComponentManagerHolder {

    /**
     * Double-checked lazy creation: volatile makes the fully built manager visible to other
     * threads, and the lock keeps two threads from each creating a manager.
     */
    private volatile ActivityComponentManager componentManager;
    private final Object componentManagerLock = new Object();
    private boolean injected = false;

    Hilt_ContinuousCaptureActivity() {
        super();
        // The context-available callback is dispatched from ComponentActivity.onCreate, so
        // injected fields are set once the subclass's super.onCreate call returns.
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                inject();
            }
        });
    }

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    @Override
    public final ActivityComponentManager componentManager() {
        if (componentManager == null) {
            synchronized (componentManagerLock) {
                if (componentManager == null) {
                    componentManager = new ActivityComponentManager(this);
                }
            }
        }
        return componentManager;
    }

    protected void inject() {
        // The flag is set before injecting, so later calls do nothing and fields are injected once
        // per activity.
        if (!injected) {
            injected = true;
            ((ContinuousCaptureActivity_GeneratedInjector) generatedComponent()).injectContinuousCaptureActivity(UnsafeCasts.<ContinuousCaptureActivity>unsafeCast(this));
        }
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
    }
}
