/*
 * Delivers font-loading results to a subclass on a given Handler, or on a main-looper Handler when
 * none is given.
 */
package app.fonts;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

public abstract class FontResultCallback {

    public abstract void onTypefaceRetrieved(Typeface face);

    /**
     * A failure still posts a task, but the task does nothing, so onTypefaceRetrieved is never
     * called and the reason is dropped.
     */
    public final void postFailure(final int reason, Handler handler) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // Failures are not reported.
            }
        });
    }

    public final void postTypeface(final Typeface typeface, Handler handler) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(new Runnable() {
            @Override
            public final void run() {
                FontResultCallback.this.onTypefaceRetrieved(typeface);
            }
        });
    }
}
