/*
 * Click listener that dismisses the RecordDetailDialog passed to its constructor, for use on a
 * close button.
 */
package app.ui;

import android.view.View;

public final class CloseClickListener implements View.OnClickListener
{
    public final RecordDetailDialog fragment;

    public CloseClickListener(RecordDetailDialog fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v)
    {
        fragment.dismiss();
    }
}
