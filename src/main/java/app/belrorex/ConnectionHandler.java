/*
 * Handles meter connection events. A message with what 1 and arg1 0 is a disconnect: it is logged
 * if a device had been found, and DisconnectThread is started. A message with arg1 3 is a
 * connection: it records deviceFound and autoRestart and, unless the audio-jack meter is plugged,
 * logs it and starts ConnectThread. PlugListener reads the static deviceFound flag kept here to
 * ignore jack plugs while this connection is up.
 */
package app.belrorex;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.velveria.tdlink.hm2.MainActivity;

import java.io.IOException;

import exceptions.MeterErrorException;

public final class ConnectionHandler extends Handler {
    public final MeasureController connection;

    public ConnectionHandler(MeasureController connection) {
        this.connection = connection;
    }

    @Override
    @SuppressLint("HandlerLeak")
    public final void handleMessage(Message msg) {
        int what;
        try {
            boolean isConnected;

            what = msg.what;
            if (what == 1) {
                int connect = msg.arg1;

                // arg1 0 means disconnect and 3 means connected; other arg1 values and other what
                // codes are ignored.
                if (connect == 0) {
                    // Disconnect case
                    try {
                        if (MeasureController.deviceFound) {
                            String[] args = new String[]{"TD-4143 Disconnect ok"};
                            ProCheckLogger.writeLog(args);
                        }
                    } finally {
                        // Kept in finally so the flag is cleared and DisconnectThread starts even
                        // if writing the log throws.
                        MeasureController.deviceFound = false;
                        Thread disconnectThread = new DisconnectThread(this);
                        disconnectThread.start();
                    }
                    return;
                }

                int connectFail = msg.arg1;
                if (connectFail == 3) {
                    // Connected case
                    MeasureController.deviceFound = true;
                    int autoRestart = msg.arg2;
                    // An arg2 of 1 turns autoRestart on; any other value turns it off.
                    connection.autoRestart = (autoRestart == 1);

                    MeasureController outer2 = connection;
                    MainActivity activity = outer2.activity;
                    BelroRexController home = activity.dataCoordinator;

                    if (home != null) {
                        isConnected = BelroRexController.plugged;
                    } else {
                        isConnected = false;
                    }

                    // While the audio-jack meter is plugged, the connection is only recorded, with
                    // no log line and no measurement start.
                    if (isConnected) {
                        return;
                    }

                    String[] args = new String[]{"TD-4143 Connection ok"};
                    try {
                        ProCheckLogger.writeLog(args);
                    } finally {
                        boolean pending = connection.pendingAction;
                        // With pendingAction set, ConnectThread is not started, so this message
                        // begins no measurement.
                        if (!pending) {
                            Thread connectThread = new ConnectThread(connection);
                            connectThread.start();
                        }
                    }
                }
            }
        } catch (MeterErrorException | IOException e) {
            // The IOException comes from the log write; by the time it is printed, the finally
            // blocks have already run.
            e.printStackTrace();
        }
    }
}
