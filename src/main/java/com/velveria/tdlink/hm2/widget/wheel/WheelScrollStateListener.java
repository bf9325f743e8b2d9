package com.velveria.tdlink.hm2.widget.wheel;

/**
 * Told when a WheelView starts moving under a drag and when it has come to rest on an item.
 */
public interface WheelScrollStateListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
