/*
 * Routes key presses for a TermsFragment dialog. The back key first steps back through its WebView
 * history and dismisses only once there is none left. The menu key dismisses at once.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

// 返回键与菜单键监听器
public final class BackKeyListener implements DialogInterface.OnKeyListener {
    public final TermsFragment dialogFragment;

    public BackKeyListener(TermsFragment owner) {
        this.dialogFragment = owner;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN)
                && (keyCode == KeyEvent.KEYCODE_BACK)) {
            // 如果可以在 WebView 中回退，则回退并拦截事件
            if (dialogFragment.webView.canGoBack()) {
                dialogFragment.webView.goBack();
                return true; // 事件已处理，阻止后续处理
            } else {
                // 如果不能回退，则正常关闭对话框
                dialogFragment.dismiss();
                return true; // 事件已处理，阻止后续处理
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            dialogFragment.dismiss();
            return true; // 事件已处理，阻止后续处理
        }

        // 未处理的事件，返回 false 允许事件传递
        return false;
    }
}
