/*
 * Drawable that paints an ActionBarContainer's drawables rather than holding any of its own. When
 * h is set, only g is drawn. Otherwise e is drawn, and f is drawn over it only when i is also set.
 * getOutline makes the same choice between g and e, so the outline matches what is painted.
 */
package ui.actionbar;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ActionBarContainer;

public final class ActionBarBackground extends Drawable {
    public final ActionBarContainer container;

    public ActionBarBackground(ActionBarContainer container) {
        this.container = container;
    }

    @Override
    public final void draw(Canvas canvas) {
        ActionBarContainer actionBarContainer = container;
        if (actionBarContainer.h) {
            if (actionBarContainer.g != null) {
                actionBarContainer.g.draw(canvas);
            }
        } else {
            if (actionBarContainer.e != null) {
                actionBarContainer.e.draw(canvas);
            }

            Drawable divider = actionBarContainer.f;
            if (divider != null && container.i) {
                divider.draw(canvas);
            }
        }
    }

    @Override
    public final int getOpacity() {
        return 0;
    }

    @Override
    public final void getOutline(Outline outline) {
        ActionBarContainer actionBarContainer = container;
        Drawable drawable;

        if (actionBarContainer.h) {
            drawable = actionBarContainer.g;
            // If the drawable for the current mode is null, the outline is left as it was passed
            // in.
            if (drawable == null) {
                return;
            }
        } else {
            drawable = actionBarContainer.e;
            if (drawable == null) {
                return;
            }
        }

        drawable.getOutline(outline);
    }

    @Override
    public final void setAlpha(int i) {

    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
    }
}
