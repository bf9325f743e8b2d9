/*
 * Implements IntroVideoFragment.OnIntroCloseListener with an empty body and an explicit
 * no-argument constructor.
 */
package app.belrorex;

import app.ui.IntroVideoFragment;

public final class EmptyListener implements IntroVideoFragment.OnIntroCloseListener {

    public EmptyListener() {
    }
}
