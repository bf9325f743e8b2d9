package app.ui;

import androidx.fragment.app.Fragment;

/**
 * Host of the Settings tab (tag "h2"): a stack whose root is the SettingFragment ("SettingFragment");
 * the settings screens replace it in the same container and go back to it with Back.
 */
public final class SettingHostFragment extends StackHostFragment {
    @Override
    public final String rootTag() {
        return "SettingFragment";
    }

    @Override
    public final Fragment createRoot() {
        return new SettingFragment();
    }
}
