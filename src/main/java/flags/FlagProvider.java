/*
 * Binder interface: init takes an IObjectWrapper, and four typed getters each take a flag name, a default
 * value and a source int.
 */
package flags;

import android.os.IInterface;

public interface FlagProvider extends IInterface {

    void init(com.google.android.gms.dynamic.IObjectWrapper wrapper);

    boolean getBooleanFlagValue(String name, boolean defaultValue, int source);

    int getIntFlagValue(String name, int defaultValue, int source);

    long getLongFlagValue(String name, long defaultValue, int source);

    String getStringFlagValue(String name, String defaultValue, int source);

}
