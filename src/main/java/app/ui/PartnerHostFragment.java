package app.ui;

import androidx.fragment.app.Fragment;

/**
 * Host of the Partner tab (tag "v1"): holds the message screen, MessageFragment ("r1").
 */
public final class PartnerHostFragment extends StackHostFragment {
    @Override
    public final String rootTag() {
        return "r1";
    }

    @Override
    public final Fragment createRoot() {
        return new MessageFragment();
    }
}
