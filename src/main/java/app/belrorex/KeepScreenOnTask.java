/*
 * Runnable, posted through runOnUiThread, that sets or clears FLAG_KEEP_SCREEN_ON on the activity
 * window according to keepOn. DisconnectThread posts it with false so the screen can sleep again
 * after a session ends.
 */
package app.belrorex;

import android.view.Window;
import android.view.WindowManager;

import com.velveria.tdlink.hm2.MainActivity;

public final class KeepScreenOnTask implements Runnable {
    public final MeasureController connection;
    public final boolean keepOn;

    public KeepScreenOnTask(MeasureController connection, boolean keepOn) {
        this.connection = connection;
        this.keepOn = keepOn;
    }

    @Override
    public final void run() {
        MeasureController controller = connection;
        MainActivity activity = controller.activity;
        Window window = activity.getWindow();

        boolean keepOn = this.keepOn;
        if (keepOn) {
            // Passing the flag as both value and mask turns on only this flag and leaves the other
            // window flags unchanged.
            window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
