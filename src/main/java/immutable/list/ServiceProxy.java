/*
 * Client-side binder proxy that marshals sendStatus into transaction 63. It writes the interface
 * token and a 0 or 1 presence flag, with the result written after a 1. It then writes the
 * transport binder and a null string, waits for the reply and rethrows any exception the remote
 * side reported.
 */
package immutable.list;

import android.os.IBinder;
import android.os.Parcel;

public final class ServiceProxy extends BaseProxy implements ServiceCallback {
    public ServiceProxy(IBinder iBinder) {
        super(iBinder);
    }

    @Override
    public final void sendStatus(status.ParcelableResult result, Transport transport) {
        try {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(descriptor);
            int marker = DialogUtils.marker;
            if (result == null) {
                data.writeInt(0);
            } else {
                data.writeInt(1);
                result.writeToParcel(data, 0);
            }
            data.writeStrongBinder(transport);
            data.writeString(null);
            Parcel reply = Parcel.obtain();
            try {
                this.remote.transact(63, data, reply, 0);
                reply.readException();
            } finally {
                // Both parcels are recycled even when transact or readException throws.
                data.recycle();
                reply.recycle();
            }
        } catch (Throwable th) {
            // Checked exceptions from transact leave this method without a throws clause.
            throw rethrowUnchecked(th);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
        throw (T) th;
    }
}
