/*
 * Binder interface with a single call that passes a result and a transport.
 */
package immutable.list;

import android.os.IInterface;

public interface ServiceCallback extends IInterface {
    void sendStatus(status.ParcelableResult result, Transport transport);
}
