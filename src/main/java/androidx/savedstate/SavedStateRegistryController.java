package androidx.savedstate;

import android.os.Bundle;

import androidx.lifecycle.d_2;
import androidx.lifecycle.h_2;

import java.util.Map;

import maps.IterableMap;

/**
 * このクラスには、{@link SavedStateRegistry}を管理するロジックが含まれています。
 */
public final class SavedStateRegistryController {
    public final c_2 a;
    public final SavedStateRegistry b_3;

    public SavedStateRegistryController(c_2 owner) {
        this.a = owner;
        this.b_3 = new SavedStateRegistry();
    }

    /**
     * Restores the {@link SavedStateRegistry} from the previously saved state.
     * Must be called while the owner's lifecycle is still initializing.
     *
     * @param savedState The state that was previously written by {@link #performSave(Bundle)}, or null.
     */
    public final void performRestore(Bundle savedState) {
        c_2 owner = a;
        h_2 lifecycle = owner.m();
        if (lifecycle.b_3 != d_2.b.INITIALIZED) {
            throw new IllegalStateException("Restarter must be created only during "
                    + "owner's initialization stage");
        }
        lifecycle.a(new Recreator(owner));

        SavedStateRegistry registry = this.b_3;
        if (registry.c) {
            throw new IllegalStateException("SavedStateRegistry was already restored.");
        }
        if (savedState != null) {
            registry.b = savedState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key");
        }
        lifecycle.a(new SavedStateRegistry$1(registry));
        registry.c = true;
    }

    /**
     * Saves the state of attached providers into given {@link Bundle}.
     *
     * @param outBundle The bundle that receives the saved state.
     */
    public final void performSave(Bundle outBundle) {
        SavedStateRegistry registry = this.b_3;
        Bundle components = new Bundle();
        Bundle restored = registry.b;
        if (restored != null) {
            components.putAll(restored);
        }
        IterableMap map = registry.a;
        IterableMap.EntryIterator iterator = map.new EntryIterator();
        // register the iterator with the map before walking it
        map.iterators.put(iterator, Boolean.FALSE);
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            components.putBundle((String) entry.getKey(),
                    ((SavedStateRegistry.SavedStateProvider) entry.getValue()).saveState());
        }
        outBundle.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", components);
    }

}
