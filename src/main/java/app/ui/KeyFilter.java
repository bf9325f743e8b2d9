package app.ui;

import android.view.KeyEvent;
import android.view.View;

public final class KeyFilter implements View.OnKeyListener {
    // Consumes every key except HOME (3) and POWER (26)
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        return keyCode != KeyEvent.KEYCODE_HOME && keyCode != KeyEvent.KEYCODE_POWER;
    }
}
