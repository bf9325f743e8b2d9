/*
 * Keeps the IBinder given by FlagProviderStub.asInterface and returns that same binder from
 * asBinder.
 */
package flags;

import android.os.IBinder;
import android.os.IInterface;

public final class FlagProviderProxy implements FlagProvider, IInterface {

    public final IBinder binder;

    public FlagProviderProxy(IBinder iBinder) {
        this.binder = iBinder;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

}
