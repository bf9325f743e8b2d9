/*
 * asInterface turns an IBinder into a FlagProvider. null gives null, and an in-process object
 * found under the interface descriptor is returned as it is. Anything else is wrapped in
 * FlagProviderProxy.
 */
package flags;

import android.os.IBinder;
import android.os.IInterface;

public abstract class FlagProviderStub extends b1.a_2 implements FlagProvider {

    public static FlagProvider asInterface(IBinder iBinder) {
        if(iBinder == null) {
            return null;
        }
        IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.flags.IFlagProvider");
        if(iInterface instanceof FlagProvider) {
            return (FlagProvider)iInterface;
        }
        return new FlagProviderProxy(iBinder);
    }

}
