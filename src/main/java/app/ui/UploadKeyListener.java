/*
 * Consumes every key on the upload screen except Home and Power; returning true means those keys,
 * Back among them, get no default handling.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;

public final class UploadKeyListener implements View.OnKeyListener {
   @Override
   public final boolean onKey(View v, int keyCode, KeyEvent event) {
      return keyCode != KeyEvent.KEYCODE_HOME && keyCode != KeyEvent.KEYCODE_POWER;
   }
}
