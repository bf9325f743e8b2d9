/*
 * Lists stored messages and opens a message's local page in an embedded WebView panel. When the
 * view is created, messages whose time has passed are marked shown. Every shown message is then
 * read newest first into MessageRecord objects and handed to MessageAdapter. The adapter displays
 * the list reversed, so the oldest message is on top and the list is then scrolled to the end.
 * Opening a page switches the window to resize mode and stops the fourth tab taking focus. Closing
 * the panel or destroying the view restores pan mode, tab focus and the tab bar.
 */
package app.ui;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;
import com.velveria.tdlink.hm2.view.KeyboardAwareRelativeLayout;
import com.velveria.tdlink.hm2.widget.edittext.AEditText;

import app.database.DbHelper;
import app.database.UiUtils;
import app.health.db.MessageTable;
import db.RecordDao;
import format.DateFormatter;
import model.MessageRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public final class MessageFragment extends Fragment {
	public KeyboardAwareRelativeLayout rootLayout;
	public ImageButton backButton;
	public AEditText inputField;
	public ListView messageList;
	public KeyboardAwareRelativeLayout extraPanel;
	public ImageButton closeButton;
	public WebView extraWebView;

	public MessageAdapter adapter;
	public MessageTable db;
	public MainActivity activity;
	public ArrayList<MessageRecord> messages;
	/**
	 * Bottom edge of the WebView, recorded on the panel's first keyboard callback. A value of 0
	 * means it has not been recorded yet.
	 */
	public int webViewBottom;

	public static final int DEFAULT_FLAG;

	static {
		DEFAULT_FLAG = 0;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		activity = (MainActivity) getActivity();
		// One writable handle serves both the update below and the MessageTable used for the
		// query.
		SQLiteDatabase sdb = DbHelper.getInstance(activity).getWritableDatabase();
		db = new MessageTable(sdb);
		// Messages whose time has come are marked shown before the list is read.
		sdb.execSQL("UPDATE message SET shown = 1 WHERE shown = 0 AND m_datetime != -1 AND m_datetime <= ?",
				new Object[] {System.currentTimeMillis()});
		View view = inflater.inflate(R.layout.partner, container,
				false);
		rootLayout = view.findViewById(R.id.root);
		backButton = view.findViewById(R.id.btn_back);
		Button sendButton = view.findViewById(R.id.btn_send);
		inputField = view.findViewById(R.id.et_msg);
		messageList = view.findViewById(R.id.lv_msg);
		extraPanel = view.findViewById(R.id.rl_extra);
		closeButton = view.findViewById(R.id.btn_close);
		extraWebView = view.findViewById(R.id.wv_extra);

		// The root listener drops input focus when the keyboard hides. The panel listener shows or
		// hides the tab bar.
		rootLayout.setOnKeyboardStateChangedListener(
			keyboardHiddenListener);

		inputField.setOnEditTextImeBackListener(imeBackListener);

		// Back and close share one listener, which branches on the clicked view's id.
		backButton.setOnClickListener(clickListener);

		extraPanel.setOnKeyboardStateChangedListener(keyboardPanelListener);
		closeButton.setOnClickListener(clickListener);
		RecordDao recordDao = db;
		ArrayList<Object> recordStatus = new ArrayList<Object>();
		ArrayList<String> columns = new ArrayList<String>();
		columns.add("_id");
		columns.add("m_datetime");
		columns.add("value");
		columns.add("res_id");
		columns.add("url");
		columns.add("shown");
		columns.add("viewed");
		columns.add("sender");
		columns.add("logic");
		// The loop below looks up these same names with getColumnIndexOrThrow, which throws if a
		// name is missing from the result.
		String queryStatement = " SELECT " + RecordDao.joinColumns(columns);
		// Supplies "1" for the shown = ? placeholder, the only placeholder in the statement.
		recordStatus.add(String.valueOf(1));

		Cursor dbCursor = recordDao.query(queryStatement
				+ " FROM message WHERE 1 = 1  AND shown = ?  ORDER BY m_datetime DESC ", recordStatus);
		ArrayList<MessageRecord> extractedRecords = new ArrayList<MessageRecord>();
		while(dbCursor.moveToNext()) {
			MessageRecord e = new MessageRecord();
			dbCursor.getInt(dbCursor.getColumnIndexOrThrow("_id"));
			e.datetime = dbCursor.getLong(dbCursor.getColumnIndexOrThrow("m_datetime"));
			e.value = dbCursor.getString(dbCursor.getColumnIndexOrThrow("value"));
			e.respond = dbCursor.getInt(dbCursor.getColumnIndexOrThrow("res_id"));
			e.url = dbCursor.getString(dbCursor.getColumnIndexOrThrow("url"));
			dbCursor.getInt(dbCursor.getColumnIndexOrThrow("shown"));
			dbCursor.getInt(dbCursor.getColumnIndexOrThrow("viewed"));
			e.sender = dbCursor.getInt(dbCursor.getColumnIndexOrThrow("sender"));
			dbCursor.getInt(dbCursor.getColumnIndexOrThrow("logic"));
			extractedRecords.add(e);
		}
		dbCursor.close();

		// The list stays newest first, and the adapter reverses it only when displaying.
		messages = extractedRecords;
		adapter = new MessageAdapter(activity, messages);
		messageList.setAdapter(adapter);
		// Posting delays the scroll to a later pass of the main loop, after this view has been
		// returned and attached.
		new Handler().post(new ScrollToEndRunnable(this));
		return view;
	}

	@Override
	public final void onDestroyView() {
		// Undoes the panel's setup when the view goes away: the tab bar is shown, pan mode is
		// restored and the fourth tab can take focus again.
		if(inputField.isFocused())
			inputField.clearFocus();
		activity.setTabWidgetVisibility(View.VISIBLE);
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		activity.tabHost.getTabWidget().getChildAt(3).setFocusable(true);
		super.onDestroyView();
	}

	public final AEditText.ImeBackListener imeBackListener = new AEditText.ImeBackListener() {
		@Override
		public final void onImeBack(AEditText aEditText, String s) {
			// The field drops focus first, and is then passed to UiUtils.handleSoftInput.
			aEditText.clearFocus();
			UiUtils.handleSoftInput(activity, aEditText, 8);
		}
	};

	public final KeyboardAwareRelativeLayout.KeyboardStateListener keyboardHiddenListener = new KeyboardAwareRelativeLayout.KeyboardStateListener() {
		@Override
		public final void onKeyboardStateChanged(int state) {
			// -2 signals that the keyboard was hidden
			if(state == KeyboardAwareRelativeLayout.KEYBOARD_STATE_HIDE) {
				if(inputField.isFocused())
					inputField.clearFocus();
			}
		}
	};

	public final KeyboardAwareRelativeLayout.KeyboardStateListener keyboardPanelListener = new KeyboardAwareRelativeLayout.KeyboardStateListener() {
		@Override
		public final void onKeyboardStateChanged(int state) {
			// The first callback only records the bottom edge. After that, a bottom at or below
			// the recorded value shows the tab bar and a higher one hides it. For example,
			// recording 1200 and then seeing 700 hides the bar.
			if (webViewBottom == 0)
				webViewBottom = extraWebView.getBottom();
			else if (webViewBottom <= extraWebView.getBottom())
				activity.setTabWidgetVisibility(View.VISIBLE);
			else
				activity.setTabWidgetVisibility(View.INVISIBLE);
		}
	};

	public final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			// Every click drops input focus before the branch on view id.
			if(inputField.isFocused())
				inputField.clearFocus();
			switch (v.getId()) {
				case R.id.btn_back:
					// Back with the panel open acts as close. Otherwise back does nothing here.
					if (extraPanel.getVisibility() == View.VISIBLE)
						closeButton.performClick();
					break;
				case R.id.btn_close:
					// Reverses what the extra icon's click set up, and hides the panel that
					// ExtraWebViewClient showed.
					extraPanel.setVisibility(View.GONE);
					activity.setTabWidgetVisibility(View.VISIBLE);
					activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
					activity.tabHost.getTabWidget().getChildAt(3).setFocusable(true);
					break;
				default:
					break;
			}
		}
	};

	public final class MessageAdapter extends BaseAdapter {
		public final LayoutInflater inflater;
		public final List<MessageRecord> messages;

		public MessageAdapter(MainActivity mainActivity, List<MessageRecord> messages) {
			inflater = LayoutInflater.from(mainActivity);
			this.messages = messages;
		}

		@Override
		public final int getCount() {
			return messages.size();
		}

		@Override
		public final Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public final long getItemId(int position) {
			// Item ids are list positions, not database row ids.
			return position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;

			// Rows are recycled through ViewHolder. The icon listener is attached once for each
			// inflated row and reads the holder's current position at click time.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.lvcontent_partner, null);

				holder = new ViewHolder();
				holder.statusIcon = convertView.findViewById(R.id.iv_title);
				holder.valueText = convertView.findViewById(R.id.tv_value);
				holder.extraIcon = convertView.findViewById(R.id.iv_extra);
				holder.dateText = convertView.findViewById(R.id.tv_date);

				convertView.setTag(holder);

				holder.extraIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						// Climbs two parents from the icon to the row whose tag is the holder.
						// This only works while the icon sits exactly two levels deep in the row
						// layout.
						ViewHolder extraHolder = (ViewHolder) ((View) v.getParent().getParent()).getTag();
						// items are shown in reverse order of the list
						MessageRecord msgRec = messages.get(messages.size() - 1 - extraHolder.position);
						File uriFile = new File(msgRec.url.replace("file:///", ""));
						if(uriFile.exists()) {
							String url = msgRec.url;
							// Enables JavaScript, switches the window to resize mode and stops the
							// fourth tab taking focus. The panel appears only when the page
							// finishes loading.
							extraWebView.getSettings().setJavaScriptEnabled(true);
							activity.getWindow().setSoftInputMode(WindowManager.
								LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
							activity.tabHost.getTabWidget().getChildAt(3).setFocusable(false);
							extraWebView.requestFocus(View.FOCUS_DOWN);
							extraWebView.setOnTouchListener(new WebViewTouchListener());
							extraWebView.setWebViewClient(new ExtraWebViewClient(MessageFragment.this));
							extraWebView.loadUrl(url);
						}
					}
				});
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Set on every bind, because a recycled row may now show a different item.
			holder.position = position;

			// Position 0 maps to the last record, which is the oldest.
			MessageRecord record = messages.get(messages.size() - 1 - position);
			// The status icon shows only for sender 0.
			holder.statusIcon.setVisibility(record.sender == 0 ? View.VISIBLE : View.INVISIBLE);
			holder.valueText.setText(record.value);
			// respond holds a drawable id from res_id. A positive id becomes the icon's
			// background; otherwise the icon is removed from the layout.
			if (record.respond > 0) {
				holder.extraIcon.setBackgroundResource(record.respond);
				holder.extraIcon.setVisibility(View.VISIBLE);
			} else {
				holder.extraIcon.setVisibility(View.GONE);
			}

			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(record.datetime);
			Locale l = activity.getResources().getConfiguration().locale;
			String when = DateFormatter.formatDate(activity, l,
					c.getTime(), true, true);
			holder.dateText.setText(when);
			return convertView;
		}

		public final class ViewHolder {
			public ImageView statusIcon;
			public TextView valueText;
			public ImageView extraIcon;
			public TextView dateText;
			public int position;
		}
	}
}
