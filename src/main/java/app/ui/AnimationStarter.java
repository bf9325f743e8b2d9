package app.ui;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

// Starts a repeating translate animation on the strip view and stores its top position
public final class AnimationStarter implements Runnable {
    public final StripFragment host;

    public AnimationStarter(StripFragment fragment) {
        this.host = fragment;
    }

    @Override
    public void run() {
        Animation anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, 200.0f);
        anim.setDuration(2000L);
        anim.setRepeatCount(-1);
        host.stripView.startAnimation(anim);
        host.counter = host.stripView.getTop();
    }
}
