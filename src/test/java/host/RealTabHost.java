package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/*
 * Host setting: Robolectric's own TabHost shadow keeps tab specs in a list and never adds the tab
 * indicators to the TabWidget. This empty shadow replaces it, so TabHost and its TabSpecs run the
 * platform's real code, as on a device (registered in robolectric.properties).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
