/*
 * Shared state of the audio-jack meter check for one activity: the current dialog, the plug and
 * check flags, the pending check task and the AudioLink monitor. The constructor loads the stored
 * registration, then builds the AudioLink with this object's PlugListener, so jack events reach
 * code that works on these fields.
 */
package app.belrorex;

import android.app.Dialog;
import android.os.Handler;

import com.velveria.tdlink.hm2.MainActivity;

import app.database.PrefsUtils;

import audio.AudioLink;

public final class BelroRexController {
    public Dialog dialog;
    /**
     * Static, so ConnectionHandler can read it without an instance; PlugListener sets it on plug
     * and clears it on unplug.
     */
    public static boolean plugged;
    public final Handler handler = new Handler();
    public final MainActivity activity;
    public String lastMessage;
    public String lastDetail;
    public boolean ready;
    public boolean checkActive;
    public Runnable timeoutTask;
    public AudioLink monitor;
    public static boolean checking;
    public boolean hasError;
    public final PlugListener plugListener = new PlugListener(this);
    // Registration of the audio-jack meter (prefs DEVICE_ID / SERIAL_NO); empty means not registered
    public String deviceId;
    public String deviceKey;

    public BelroRexController(MainActivity activity) {
        this.activity = activity;
        this.deviceId = String.valueOf(PrefsUtils.getPreference(activity, "DEVICE_ID", ""));
        this.deviceKey = String.valueOf(PrefsUtils.getPreference(activity, "SERIAL_NO", ""));
        NoOpListener listener = new NoOpListener();
        this.monitor = new AudioLink(activity, this.plugListener, listener);
    }
}
