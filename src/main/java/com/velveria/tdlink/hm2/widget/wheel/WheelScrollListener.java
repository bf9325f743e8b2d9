package com.velveria.tdlink.hm2.widget.wheel;

/**
 * Told when the user taps an item of a WheelView; the tapped item is the wheel's current item
 * by then.
 */
public interface WheelScrollListener {
    void onItemClicked(WheelView wheel, int itemIndex);
}
