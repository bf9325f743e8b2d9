package app.meter;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.a_2;
import androidx.fragment.app.f_2;
import androidx.fragment.app.k_2;
import androidx.fragment.app.l_2;
import androidx.fragment.app.s_2;

public abstract class TabFragmentPagerAdapter extends PagerAdapterBase {
    public final k_2 fragmentManager;
    public a_2 curTransaction = null;

    public f_2 currentPrimary = null;

    public TabFragmentPagerAdapter(l_2 fragmentManagerImpl) {
        this.fragmentManager = fragmentManagerImpl;
    }

    @Override
    public final void f() {
    }

    @Override
    public final Object d(int position, ViewGroup container) {
        if (this.curTransaction == null) {
            this.curTransaction = new a_2((l_2) fragmentManager);
        }

        long itemId = position;

        String name = "android:switcher:" + container.getId() + ":" + itemId;
        f_2 fragment = fragmentManager.a(name);
        if (fragment != null) {
            // Re-attach the fragment that already exists for this position
            s_2 transaction = curTransaction;
            transaction.b(new s_2.a_2(7, fragment));
        } else {
            fragment = createItem(position);
            curTransaction.d(container.getId(), fragment, "android:switcher:" + container.getId() + ":" + itemId, 1);
        }

        if (fragment != currentPrimary) {
            if (fragment.B) {
                fragment.B = false;
            }

            fragment.V(false);
        }
        return fragment;
    }

    @Override
    public final void a(Object object) {
        if (curTransaction == null) {
            curTransaction = new a_2((l_2) fragmentManager);
        }

        this.curTransaction.i((f_2) object);
    }

    @Override
    public final void h(Object object) {
        f_2 fragment = (f_2) object;
        if (fragment != currentPrimary) {
            if (currentPrimary != null) {
                if (currentPrimary.B) {
                    currentPrimary.B = false;
                }

                currentPrimary.V(false);
            }

            if (fragment != null) {
                if (!fragment.B) {
                    fragment.B = true;
                }

                fragment.V(true);
            }

            currentPrimary = fragment;
        }
    }

    @Override
    public final boolean e(View view, Object object) {
        return ((f_2) object).E == view;
    }

    public abstract f_2 createItem(int position);

    @Override
    public final void i() {
    }
    @Override
    public final void b() {
        if (curTransaction != null) {
            curTransaction.h(true);
            curTransaction = null;
            l_2 manager = (l_2) fragmentManager;
            manager.I();
        }
    }

    @Override
    public final void g() {
    }
}
