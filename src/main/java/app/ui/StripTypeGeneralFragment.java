/*
 * Strip-type screen whose updateViews runs updateCodeCard instead of the parent version.
 * updateCodeCard handles TG and code-card types itself and uses buildStripList for the rest. It
 * hides the OK button while a code card is in or the type is General or UNKNOWN. showCodeNoTitle
 * decides whether the code title shows for other types.
 */
package app.ui;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.velveria.tdlink.hm2.R;

import measure.StripType;

import java.util.ArrayList;

public final class StripTypeGeneralFragment extends StripTypeFragment
{

	public boolean showCodeNoTitle;

	public boolean pendingUpdate;

	private void updateCodeCard()
	{
		tvExpiredInfo.setVisibility(View.INVISIBLE);
		ivExpire.setVisibility(View.INVISIBLE);
		okButton.setVisibility(View.VISIBLE);

		if (codeCardInserted || stripType == StripType.General
				|| stripType == StripType.UNKNOWN)
		{
			okButton.setVisibility(View.INVISIBLE);
		}

		if (codeCardInserted)
		{
			tvDesc.setText(R.string.codeCard_insert);
		}
		else
		{
			// Clearing the description waits 30 ms on the current thread's looper. It is skipped
			// if the fragment no longer has an activity by then.
			new Handler().postDelayed(new Runnable()
			{

				@Override
				public final void run()
				{
					if (getActivity() != null)
					{
						tvDesc.setText("");
					}
				}
			}, 30L);
		}

		// Both code views start hidden; the block at the end shows them again when needed.
		tvCodeNoTitle.setVisibility(View.GONE);
		tvCodeNo.setVisibility(View.GONE);

		int img = 0;
		String desc = "";

		switch (stripType)
		{
		case TG:
			desc = getString(R.string.tg_short);
			img = R.drawable.r_strip_empty;
			break;
		case CodeCard:
			if (codeCardInserted)
			{
				desc = getString(R.string.codecard);
			}
			else
				desc = "";
			break;
		default:
			ArrayList<Integer> stripTypeList = buildStripList();

			desc = stripTypeList.isEmpty() ? "" : getString(stripTypeList.get(0));

			if (stripTypeList.size() == 2)
				img = stripTypeList.get(1);
			break;
		}

		if (img > 0)
			ivStrip.setImageResource(img);

		if (!TextUtils.isEmpty(desc))
			tvStripType.setText(desc);

		tvCodeNo.setText(String.valueOf(value));
		tvCodeNo2.setText(String.valueOf(value));

		// The title shows for non-General types when showCodeNoTitle is set, or whenever a code
		// card is in. General hides the title but still shows the number. Any other case returns
		// early, leaving both views hidden.
		if ((showCodeNoTitle && stripType != StripType.General) || codeCardInserted)
		{
			tvCodeNoTitle.setVisibility(View.VISIBLE);
		}
		else if (stripType == StripType.General)
		{
			tvCodeNoTitle.setVisibility(View.GONE);
		}
		else
		{
			return;
		}

		tvCodeNo.setVisibility(View.VISIBLE);
	}

	@Override
	public final void updateViews()
	{
		updateCodeCard();
	}

}
