/*
 * Dialog button handler that relays the dialog and the button index to its listener field when
 * that field is non-null.
 */
package app.database;

import android.content.DialogInterface;

public final class ForwardingClickListener implements DialogInterface.OnClickListener {

    public final DialogInterface.OnClickListener listener = null;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (null != listener) {
            listener.onClick(dialog, which);
        }
    }
}
