package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velveria.tdlink.hm2.R;

/**
 * Host of the Analysis tab (tag "i"): a stack whose root is the AnalysisFragment ("f"); the analysis
 * screens opened from it (BG pager, HbA1c pager, bolus calculator) are added on top of it. The hosts
 * of the other tabs are the same stack with another root.
 */
public class StackHostFragment extends Fragment {
    public String rootTag() {
        return "f";
    }

    public Fragment createRoot() {
        return new AnalysisFragment();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stack, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager manager = getChildFragmentManager();
        if (manager.findFragmentByTag(rootTag()) == null) {
            manager.beginTransaction().add(R.id.fragment_stack, createRoot(), rootTag()).commit();
        }
    }
}
