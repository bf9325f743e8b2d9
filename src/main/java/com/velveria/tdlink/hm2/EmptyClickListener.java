/*
 * Dialog click listener that ignores every click, whichever button was pressed.
 */
package com.velveria.tdlink.hm2;

import android.content.DialogInterface;

public final class EmptyClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
