/*
 * Shows a bottom action-sheet dialog with a wheel of site names when this non-focusable field is
 * clicked; the names come from the settings store filtered by locale, followed by a final "other"
 * entry. The click listener builds the dialog and its adapter once, reuses them afterward, and
 * sets the wheel to the entry matching the current value. The wheel's selection listener writes
 * the chosen site's URL and name into the settings map of the fragment reached through the result
 * listener. For the "other" entry it instead makes the field editable and focuses it after a
 * delay. The result listener must be set, and must be a
 * TelehealthSelectListener, before a click or selection can update the
 * fragment.
 */
package com.velveria.tdlink.hm2.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.velveria.tdlink.hm2.R;
import com.velveria.tdlink.hm2.widget.edittext.AEditText;
import com.velveria.tdlink.hm2.widget.wheel.WheelView;

import com.velveria.tdlink.hm2.widget.wheel.AbstractWheelAdapter;
import app.database.DbHelper;
import app.database.PrefsUtils;
import app.settings.SettingsStore;
import app.ui.FocusRunnable;
import app.ui.TelehealthSelectListener;
import app.ui.UploadServiceFragment;
import com.velveria.tdlink.hm2.widget.wheel.WheelScrollListener;

import model.LocaleEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class TeleHealthWheelButton extends AEditText {

    public WheelView wheelView;
    public Dialog dialog;
    /**
     * Text the wheel is positioned against on each click; it is refreshed from the fragment
     * button's text before use and compared to entry names ignoring case.
     */
    public String value;
    public final TeleHealthWheelButton self = this;
    /**
     * LocaleEntry objects loaded once at construction; their names fill the wheel in the same
     * order, so wheel index i matches items index i for every entry except the trailing other
     * entry.
     */
    public ArrayList items;
    public OnResultListener resultListener;

    public TeleHealthWheelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Not focusable, so a tap opens the wheel instead of the keyboard; the click listener
        // tests focusability, so once the other entry makes the field focusable, taps stop opening
        // the dialog.
        setFocusable(false);
        setFocusableInTouchMode(false);
        setOnClickListener(new DefaultClickListener());

        // The demo flag is read from preferences, converted to a string and parsed, then passed to
        // SettingsStore.getInstance along with a writable database.
        boolean isDemoMode = Boolean.valueOf(PrefsUtils.getPreference(getContext(), "DEMO_MODE", false).toString());
        SettingsStore settingsStore = SettingsStore.getInstance(DbHelper.getInstance(getContext()).getWritableDatabase(), isDemoMode);
        items = settingsStore.filterByLocale(getContext());
    }

    public final DismissListener dismissListener = new DismissListener();

    /**
     * Attached to the dialog, but a dismissal changes no state here.
     */
    private final class DismissListener implements DialogInterface.OnDismissListener {
        @Override
        public final void onDismiss(DialogInterface dialog) {
            if (resultListener != null) {
                // OnResultListener has no dismiss callback
            }
        }
    }

    private final class DefaultClickListener implements OnClickListener {
        @Override
        public final void onClick(View v) {
            if (!v.isFocusable()) {
                // The dialog is created on the first click and reused afterward, so its wheel
                // keeps its adapter and listener between openings.
                if (dialog == null) {
                    dialog = new Dialog(getContext(), R.style.Theme_ActionSheet);
                    dialog.setContentView(R.layout.actionsheet_wheel);
                    dialog.setOnDismissListener(dismissListener);
                    dialog.setCanceledOnTouchOutside(true);
                }

                // Copies the fragment button's current text into value, so the wheel opens on
                // whatever the field shows, including text typed after choosing other.
                if (resultListener != null) {
                    TelehealthSelectListener telehealthSelectListener = (TelehealthSelectListener) resultListener;
                    TeleHealthWheelButton teleHealthWheelButton = telehealthSelectListener.fragment.telehealthButton;
                    teleHealthWheelButton.setValue(teleHealthWheelButton.getText().toString());
                }

                wheelView = (WheelView) dialog.findViewById(R.id.wv);
                ItemWheelAdapter adapter = (ItemWheelAdapter) wheelView.getViewAdapter();
                // The adapter is built only when the wheel has none, so the list reflects items as
                // loaded at construction.
                if (adapter == null) {
                    ArrayList<String> hospitals = new ArrayList<String>();

                    for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
                        LocaleEntry localeEntry = (LocaleEntry) iterator.next();
                        hospitals.add(localeEntry.name);
                    }

                    // 新增一个"其它"选项
                    hospitals.add(getContext().getResources().getString(R.string.other));

                    adapter = new ItemWheelAdapter(getContext(), hospitals);
                    wheelView.setViewAdapter(adapter);
                    wheelView.setVisibleItems(3);
                }

                // With an empty value the wheel shows index 0, and a value that matches no entry
                // shows the last, other, entry; e.g. with items A and B, value "b" gives 1 and "Z"
                // gives 2.
                int item = 0;
                if (adapter.getItemsCount() > 0) {
                    int lastItem = adapter.getItemsCount() - 1;
                    if (value.length() > 0) {
                        item = lastItem;
                        for (int i = 0; i < items.size(); i ++) {
                            LocaleEntry localeEntry = (LocaleEntry) items.get(i);
                            if (value.toLowerCase(Locale.US).equals(localeEntry.name.toLowerCase(Locale.US))) {
                                item = i;
                                break;
                            }
                        }
                    }
                    wheelView.setCurrentItem(item);
                }

                // The listener is added only once, since the dialog and its wheel are reused
                // across clicks.
                if (wheelView.getClickingListeners().size() <= 0) {
                    wheelView.clickingListeners.add(wheelListener);
                }
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
                dialog.show();
                dialog.getWindow().setGravity(Gravity.BOTTOM);
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    /**
     * Supplies label strings to the wheel; item views come from the base adapter, with each label
     * placed in the tv_content text view.
     */
    public final class ItemWheelAdapter extends AbstractWheelAdapter {
        public final List<String> labels;

        public ItemWheelAdapter(Context context, ArrayList<String> labels) {
            super(context);
            this.labels = labels;
            this.itemTextResourceId = R.id.tv_content;
        }

        @Override
        public final int getItemsCount() {
            return labels.size();
        }

        @Override
        public final CharSequence getItemText(int index) {
            return labels.get(index);
        }
    }

    public final WheelScrollListener wheelListener = new WheelScrollListener() {
        @Override
        public final void onItemClicked(WheelView view, int i) {
            // Indexes past the end of the list are ignored, and the dialog closes only for valid
            // indexes.
            if (i < view.getViewAdapter().getItemsCount()) {
                String text = ((ItemWheelAdapter) view.getViewAdapter()).getItemText(i).toString();
                if (text != value && resultListener != null) {
                    TelehealthSelectListener telehealthSelectListener = (TelehealthSelectListener) resultListener;
                    TeleHealthWheelButton teleHealthWheelButton = self;
                    if (teleHealthWheelButton != null && text != null) {
                        // For a listed site, the button shows its name and the name is replaced by
                        // the URL of the first uploadRecords entry with the same name ignoring
                        // case; if none matches, the name itself is stored, lowercased when
                        // uploadRecords is non-empty.
                        if (!text.equals(telehealthSelectListener.fragment.getContext().getResources().getString(R.string.other))) {
                            telehealthSelectListener.fragment.telehealthButton.setText(text);
                            ArrayList<LocaleEntry> uploadRecords = telehealthSelectListener.fragment.uploadRecords;
                            for (int k = 0; k < uploadRecords.size(); ++k) {
                                LocaleEntry record = uploadRecords.get(k);
                                text = text.toLowerCase(Locale.US);
                                if (text.equals(record.name.toLowerCase(Locale.US))) {
                                    text = record.url;
                                    break;
                                }
                            }

                            telehealthSelectListener.fragment.settingsMap.put("TELEHEALTH_URL", text);
                            telehealthSelectListener.fragment.settingsMap.put("IS_CUSTOM_TELEHEALTH_URL", "0");
                            // The site name is looked up from the button text first, falling back
                            // to a lookup by the stored URL when that gives an empty result.
                            String siteName = UploadServiceFragment.findKnownUrl(telehealthSelectListener.fragment, teleHealthWheelButton.getText().toString());
                            if (TextUtils.isEmpty(siteName)) {
                                siteName = UploadServiceFragment.findKnownSiteName(telehealthSelectListener.fragment, text);
                            }

                            telehealthSelectListener.fragment.settingsMap.put("TELEHEALTH_SITE_NAME", siteName);
                            // Auto-upload is enabled only when the button shows text.
                            telehealthSelectListener.fragment.autoUploadToggle.setEnabled(telehealthSelectListener.fragment.telehealthButton.getText().length() > 0);
                        } else {
                            // The other entry disables auto-upload and makes the field editable so
                            // a custom address can be typed; the text is cleared when the flag
                            // holds the "0" stored for a listed site.
                            telehealthSelectListener.fragment.autoUploadToggle.setEnabled(false);
                            teleHealthWheelButton.setFocusable(true);
                            teleHealthWheelButton.setFocusableInTouchMode(true);

                            if ("0".equals(telehealthSelectListener.fragment.settingsMap.get("IS_CUSTOM_TELEHEALTH_URL"))) {
                                teleHealthWheelButton.setText("");
                            }

                            // 延迟加载focus
                            new Handler().postDelayed(new FocusRunnable(telehealthSelectListener), 200);
                        }
                    }
                }
                dialog.dismiss();
            }
        }
    };

    /**
     * Both listeners cast this to TelehealthSelectListener to reach the
     * fragment, so another implementation fails on the first click or selection.
     */
    public void setOnResultListener(OnResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Has no methods; the widget reaches the fragment only by casting.
     */
    public interface OnResultListener {}
}
