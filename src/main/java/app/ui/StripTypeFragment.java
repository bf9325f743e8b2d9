/*
 * Shows a strip-type screen with a label, a strip picture and a code number. onCreateView binds
 * every view and then calls updateViews once. updateViews fills the screen from stripType, value
 * and codeCardInserted. buildStripList maps stripType to a label resource and, for some types, a
 * drawable; as a side effect it shows or hides the tip picture, arrow and check-code views. The OK
 * button forwards to callback.onConfirm only when a callback has been set.
 */
package app.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velveria.tdlink.hm2.R;

import measure.StripType;
import ui.DialogResultListener;

import java.util.ArrayList;

public class StripTypeFragment extends BaseFragment
{
	public DialogResultListener callback;
	/**
	 * Must be set before onCreateView, because updateViews switches on it and a switch on a null
	 * enum throws NullPointerException.
	 */
	public StripType stripType;
	/**
	 * The code number shown in both code texts. For General strips it also picks the strip picture
	 * by range.
	 */
	public int value;
	public TextView tvStripType;
	public TextView tvCodeNoTitle;
	public TextView tvCodeNo;
	public ImageView ivStrip;
	public TextView tvDesc;
	public TextView tvExpiredInfo;
	public TextView tvCodeNo2;
	public ImageView ivExpire;
	public ImageView ivArrow;
	public ImageView ivTip;
	public TextView tvChkCodeNo;
	public ImageView ivChkCodeNo;
	public Button okButton;
	/**
	 * When true, the tip picture is dropped and the description shows the code card text.
	 */
	public boolean codeCardInserted;

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState)
	{
		final View rootView = inflater.inflate(R.layout.strip_type, container,
				false);
		tvStripType = (TextView) rootView.findViewById(R.id.tv_strip_type);
		tvCodeNoTitle = (TextView) rootView.findViewById(R.id.tv_code_no_title);
		tvCodeNo = (TextView) rootView.findViewById(R.id.tv_code_no);
		ivStrip = (ImageView) rootView.findViewById(R.id.iv_strip);
		tvDesc = (TextView) rootView.findViewById(R.id.tv_desc);
		tvExpiredInfo = (TextView) rootView.findViewById(R.id.tv_expird_info);
		tvCodeNo2 = (TextView) rootView.findViewById(R.id.tv_code_no2);
		ivExpire = (ImageView) rootView.findViewById(R.id.iv_expire);
		ivArrow = (ImageView) rootView.findViewById(R.id.iv_arrow);
		ivTip = (ImageView) rootView.findViewById(R.id.iv_tip);
		tvChkCodeNo = (TextView) rootView.findViewById(R.id.tv_chk_codeno);
		ivChkCodeNo = (ImageView) rootView.findViewById(R.id.iv_chk_codeno);

		okButton = (Button)rootView.findViewById(R.id.bt_ok);
		okButton.setOnClickListener(okListener);

		updateViews();
		return rootView;
	}

	public final View.OnClickListener okListener = new View.OnClickListener()
	{

		@Override
		public final void onClick(View v)
		{
			DialogResultListener listener = callback;
			if (listener != null)
			{
				listener.onConfirm();
			}
		}

	};

	@Override
	public final void onStart()
	{
		super.onStart();
	}

	/**
	 * Returns either [label] or [label, drawable]. Index 0 is a string resource, and index 1 is a
	 * drawable id that can be 0. Types reaching default return an empty list. The method must run
	 * after onCreateView, since it changes the visibility of bound views.
	 */
	public final ArrayList<Integer> buildStripList()
	{

		ArrayList<Integer> stripTypeList = new ArrayList<Integer>();

		int id = 0;
		int tipImg = 0;

		switch (stripType)
		{
		case General:
			stripTypeList.add(R.string.blood_glucose);

			// The strip picture depends on the code number range
			if (value >= 827 && value <= 837)
				id = R.drawable.r_strip_4330a;
			else if (value >= 849 && value <= 859)
				id = R.drawable.r_strip_4333;
			else if (value >= 891 && value <= 895)
				id = R.drawable.data_specimen_4335;

			// The id is added even when no range matched. For example, value 840 yields
			// [blood_glucose, 0], so the list still has two entries.
			stripTypeList.add(id);

			break;
		// QC and hematocrit add only the label, so no picture is set for them.
		case QC:
			stripTypeList.add(R.string.qc);
			break;

		case HEMATOCRIT:
			stripTypeList.add(R.string.hematocrit);
			break;

		case KETONE:
			stripTypeList.add(R.string.ketone);

			id = R.drawable.r_td_4631a_318c_661_4631100_001;
			// Only ketone and cholesterol strips set a tip picture.
			tipImg = R.drawable.striptype_img_kt;

			stripTypeList.add(id);

			break;

		case UA:
			stripTypeList.add(R.string.uricacid);

			id = R.drawable.r_ua_td_4653_gold_strip_color_logo_design;

			stripTypeList.add(id);

			break;

		case CHOL:
			stripTypeList.add(R.string.chol);

			id = R.drawable.r_uright_chol_td_4642_color_logo_design661_4642100_001;
			tipImg = R.drawable.striptype_img_chol;

			stripTypeList.add(id);

			break;

		case LACTATE:
			stripTypeList.add(R.string.lactate);

			id = R.drawable.r_lactate_td_4663_gold_strip_color_logo_design_02;

			stripTypeList.add(id);
			break;

		case HB:
			stripTypeList.add(R.string.hemoglobin);

			id = R.drawable.r_strip_empty;

			stripTypeList.add(id);
			break;

		default:
			break;
		}

		// An inserted code card overrides any tip picture.
		if (codeCardInserted)
		{
			tipImg = 0;
		}

		// With no tip, the code text loses its block background. The arrow, second code text and
		// check-code views become INVISIBLE, so they still take up their layout space.
		if (tipImg == 0)
		{
			ivTip.setImageResource(0);

			tvCodeNo.setBackgroundResource(0);
			ivArrow.setVisibility(View.INVISIBLE);
			tvCodeNo2.setVisibility(View.INVISIBLE);
			tvChkCodeNo.setVisibility(View.INVISIBLE);
			ivChkCodeNo.setVisibility(View.INVISIBLE);
		}
		else
		{
			tvCodeNo.setBackgroundResource(R.drawable.striptype_block_text);
			ivTip.setImageResource(tipImg);
			ivArrow.setVisibility(View.VISIBLE);
			tvCodeNo2.setVisibility(View.VISIBLE);
			tvChkCodeNo.setVisibility(View.VISIBLE);
			ivChkCodeNo.setVisibility(View.VISIBLE);
		}

		return stripTypeList;
	}

	/**
	 * StripTypeGeneralFragment overrides this method. This version hides the expiry views and then
	 * fills the screen from buildStripList.
	 */
	public void updateViews()
	{
		int img = 0;

		tvExpiredInfo.setVisibility(View.INVISIBLE);
		ivExpire.setVisibility(View.INVISIBLE);

		if (codeCardInserted)
			tvDesc.setText(R.string.codecard);
		else
			tvDesc.setText("");

		ArrayList<Integer> stripTypeList = buildStripList();

		// An empty list gives an empty description, which leaves tvStripType's current text
		// unchanged below.
		String desc = stripTypeList.isEmpty() ? "" : getString(stripTypeList.get(0));

		if (stripTypeList.size() == 2)
			img = stripTypeList.get(1);

		// For General strips the code number appears only when a picture matched. Value 830 shows
		// it, while 840 hides it with GONE.
		if (stripType == StripType.General)
		{
			if (img != 0)
			{
				tvCodeNoTitle.setVisibility(View.VISIBLE);
				tvCodeNo.setVisibility(View.VISIBLE);
			}
			else
			{
				tvCodeNoTitle.setVisibility(View.GONE);
				tvCodeNo.setVisibility(View.GONE);
			}
		}

		// Skipping 0 keeps whatever picture ivStrip already shows.
		if (img > 0)
			ivStrip.setImageResource(img);

		if (!TextUtils.isEmpty(desc))
			tvStripType.setText(desc);

		// Both code texts always receive the number, even while hidden.
		tvCodeNo.setText(String.valueOf(value));
		tvCodeNo2.setText(String.valueOf(value));
	}
}
