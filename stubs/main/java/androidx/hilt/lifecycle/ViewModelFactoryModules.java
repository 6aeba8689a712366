// Stand-in for androidx.hilt:hilt-lifecycle-viewmodel (not served). Its modules fed the older
// @ViewModelInject factories into Hilt's default factories; no class here uses that annotation, so
// they contribute no bindings.
package androidx.hilt.lifecycle;

import dagger.Module;

public final class ViewModelFactoryModules {

    private ViewModelFactoryModules() {
    }

    @Module
    public interface ActivityModule {
    }

    @Module
    public interface FragmentModule {
    }
}
