/*
 * Deferred task that recomputes the height picker's scroll offset from the stored centimetre
 * height, saves it under HEIGHT_X_POSITION and smoothly scrolls the picker there.
 */
package app.ui;

// Scrolls the height picker to the x position of the current height
public final class HeightPositionRunnable implements Runnable {
    public final ProfileFragment profile;
    public final boolean useHeight;
    public final boolean isCm;

    public HeightPositionRunnable(ProfileFragment profile, boolean isCm) {
        this.profile = profile;
        this.useHeight = true;
        this.isCm = isCm;
    }

    @Override
    public void run() {
        ProfileFragment profile = this.profile;
        int scrollPosition = profile.profileValues.get("HEIGHT_X_POSITION").intValue();

        // The only constructor sets useHeight to true, so the offset read above is always replaced
        // by one derived from HEIGHT.
        if (useHeight) {
            int heightCm = profile.profileValues.get("HEIGHT").intValue();
            scrollPosition = profile.heightToScrollX(heightCm, isCm);
        }

        profile.profileValues.put("HEIGHT_X_POSITION", scrollPosition);
        profile.heightPickerScrollView.smoothScrollTo(scrollPosition, 0);
    }
}
