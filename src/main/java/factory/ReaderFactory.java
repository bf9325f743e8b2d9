/*
 * Picks the reader for a meter link during a memory import. Only a linked transport (state 3 or 4)
 * of a supported meter gets one: a Bluetooth meter must carry a TD model name
 * (UnitConverter.isMeterName). The import path drives every such meter with BasicReader in mode 4
 * (users CurrentUser to User4; 50 ms send delay, 5 s timeout, 3 retries). null means "meter not
 * supported".
 */
package factory;

import java.util.Locale;

import app.bluetooth.BluetoothConnection;
import app.bluetooth.ConnectionBase;
import app.reader.BaseReader;
import app.reader.BasicReader;
import unit.UnitConverter;

public final class ReaderFactory {
    private ReaderFactory() {
    }

    public static BaseReader create(ConnectionBase link) {
        if (link == null) {
            return null;
        }
        int state = link.getState();
        if (state != 3 && state != 4) {
            return null;
        }
        if (link instanceof BluetoothConnection) {
            String name = ((BluetoothConnection) link).connectedName;
            if (name == null || !UnitConverter.isMeterName(name.toLowerCase(Locale.US))) {
                return null;
            }
        }
        return new BasicReader(link, 4);
    }
}
