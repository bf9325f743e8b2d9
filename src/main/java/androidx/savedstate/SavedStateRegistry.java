/*
 * Holds a registry's restored Bundle, a flag that performRestore sets once it has run, and state
 * providers keyed by string.
 */
package androidx.savedstate;

import android.annotation.SuppressLint;
import android.os.Bundle;

import maps.IterableMap;

/**
 * キーと値のペアで状態を保存・復元します。
 */
@SuppressLint("RestrictedApi")
public final class SavedStateRegistry {

    /**
     * 保存する状態を提供するオブジェクトです。
     */
    public interface SavedStateProvider {
        /**
         *
         * @return {@link Bundle} - 保存されるデータ
         */
        Bundle saveState();
    }

    public interface a_3 {
        void a();
    }

    /**
     * 復元された状態。保存時に新しい状態へ引き継がれます。
     */
    public Bundle b;

    /**
     * performSave stores each provider's saveState bundle under its key, which overrides any
     * restored entry with the same key.
     */
    public final IterableMap<String, SavedStateProvider> a = new IterableMap<>();

    /**
     * 状態が復元されたかを追跡します。
     */
    public boolean c;
}
