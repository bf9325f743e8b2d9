/*
 * Abstract AndroidX PagerAdapter base that adds no members of its own.
 */
package app.meter;

public abstract class PagerAdapterBase extends androidx.viewpager.widget.PagerAdapter {
}
