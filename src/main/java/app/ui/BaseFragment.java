/*
 * Dialog fragment base that applies the full-screen dialog theme during onCreate for subclasses
 * that call super.onCreate.
 */
package app.ui;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.velveria.tdlink.hm2.R;

public class BaseFragment extends DialogFragment {
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setStyle(STYLE_NORMAL, R.style.Theme_FullScreenDialog);
    }
}
