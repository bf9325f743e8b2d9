package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velveria.tdlink.hm2.R;

/**
 * Host of the Settings tab (tag "h2"): a stack whose root is the SettingFragment ("SettingFragment");
 * the settings screens replace it in the same container and go back to it with Back.
 */
public final class SettingHostFragment extends Fragment {
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stack, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager manager = getChildFragmentManager();
        if (manager.findFragmentByTag("SettingFragment") == null) {
            manager.beginTransaction().add(R.id.fragment_stack, new SettingFragment(), "SettingFragment").commit();
        }
    }
}
