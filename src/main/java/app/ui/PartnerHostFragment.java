package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velveria.tdlink.hm2.R;

/**
 * Host of the Partner tab (tag "v1"): holds the message screen, MessageFragment ("r1").
 */
public final class PartnerHostFragment extends Fragment {
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stack, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager manager = getChildFragmentManager();
        if (manager.findFragmentByTag("r1") == null) {
            manager.beginTransaction().add(R.id.fragment_stack, new MessageFragment(), "r1").commit();
        }
    }
}
