package app.belrorex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import host.Host;
import host.PermissionScreen;

import org.robolectric.shadows.ShadowActivity;

import stub.audio.AudioMeter;

/* Test steps shared by the audio-jack tests: the user plugs the meter in, time passes. */
public final class AudioJack {

    /** Plugs the meter in, grants the microphone as asked and lets the 1 s hardware check start. */
    public static void plugIn(MainActivity activity, AudioMeter meter) {
        meter.plugIn(activity);
        Host.idle();
        grantAsked(activity);
        later(1);
    }

    /** The user grants each permission screen the app opens (the start chain and the microphone). */
    public static void grantAsked(MainActivity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult next;
        while ((next = shadow.peekNextStartedActivityForResult()) != null) {
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction())) {
                PermissionScreen.answer(activity, true);
            } else {
                shadow.getNextStartedActivityForResult();
            }
        }
    }

    public static void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs the main looper until the condition holds (the line runs in real time, up to 15 s). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            Host.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    public static String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString();
    }

    public static boolean shown(MainActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
    }
}
