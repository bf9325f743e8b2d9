/*
 * Text field that, once inflated, watches its own edits. On a new-plan page it rejects input with
 * more than two digits after the decimal point. When an extended listener is set, it parses the
 * number and stores it into the health-target fragment's settings under a key chosen by the
 * field's view id; some fields also tag a fragment view with the parsed float, and cholesterol and
 * uric-acid values may be rescaled by a saved unit preference. Enter and a released Back key both
 * report the current text to the IME-back listener. The extended listener must be a
 * HealthTargetFragment.TextWatcherListener.
 */
package com.velveria.tdlink.hm2.widget.edittext;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.velveria.tdlink.hm2.R;

import app.database.NumberUtils;
import app.database.PrefsUtils;
import app.ui.HealthTargetFragment;
import app.ui.HealthTargetFragment.TextWatcherListener;

import ui.TextWatcherExtendedListener;

import unit.UnitConverter;

public class AEditText extends EditText {

    public ImeBackListener listener;
    /**
     * Turns on the two-decimal limit in afterTextChanged.
     */
    public boolean isNewPlanPage;

    public AEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();

        addTextChangedListener(new TextWatcher() {
            public String textNumber;
            public int cursorPos = 0;

            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Snapshot of the text and the edit start, used to undo an edit that breaks the
                // decimal limit.
                textNumber = s.toString();
                cursorPos = start;

                if (textWatcherExtendedListener != null) {
                    // The extended listener ignores this event
                }
            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                if (textWatcherExtendedListener != null) {
                    // The extended listener ignores this event
                }
            }

            @Override
            public final void afterTextChanged(Editable s) {
                // remove temporarily
                removeTextChangedListener(this);

                if (isNewPlanPage) {
                    String input = s.toString();
                    int dotIndex = input.indexOf('.');
                    if (dotIndex != -1 && dotIndex < input.length() - 3) {
                        // Restores the snapshot with the cursor where the edit began; e.g. typing
                        // 4 into "1.23" gives "1.234", whose dot index 1 is below 5 - 3, so it is
                        // reverted to "1.23".
                        setText(textNumber);
                        setSelection(cursorPos);
                        s = getText();
                    }
                }
                // Re-attached only after the possible setText, so restoring the snapshot does not
                // re-enter this watcher.
                addTextChangedListener(this);

                if (textWatcherExtendedListener != null) {
                    TextWatcherListener watcherListener = (TextWatcherListener) textWatcherExtendedListener;
                    // Commas become dots so either decimal separator parses; e.g. "5,5" is read as
                    // 5.5.
                    String normalized = s.toString().replace(",", ".");
                    // Text is parsed only when longer than this: a lone "." is skipped because a
                    // dot raises the minimum to 1, while "5" is longer than 0 and parses.
                    int minLength = s.toString().contains(".") ? 1 : 0;
                    int id = getId();
                    boolean unitMatches = true;
                    HealthTargetFragment fragment = watcherListener.fragment;
                    // Stays 0 when the text is too short to parse, and that 0 is still stored for
                    // any key that gets set.
                    float value = 0.0F;
                    View targetView;
                    String key;
                    switch (id) {
                        case R.id.et_chol_high:
                            // Without saved units, the number is used only if CHOL_UNIT in
                            // currentValues is "0", or if that entry is absent and getCholUnit
                            // returns 1; otherwise no key is written and no tag is set.
                            if (!fragment.isCanada) {
                                if (fragment.currentValues.get("CHOL_UNIT") == null) {
                                    if (UnitConverter.getCholUnit(fragment.getContext()) != 1) {
                                        unitMatches = false;
                                    }
                                } else {
                                    unitMatches = fragment.currentValues.get("CHOL_UNIT").equals("0");
                                }
                                if (!unitMatches) {
                                    key = "";
                                    break;
                                }
                                if (normalized.length() > minLength) {
                                    value = NumberUtils.parseFloatSafe(normalized);
                                }
                            } else {
                                // With saved units, disabled values write nothing; otherwise the
                                // number is scaled by 38.665 when the CHOL_UNIT preference is "1",
                                // e.g. 5 becomes about 193.3.
                                if (!fragment.loaded) {
                                    key = "";
                                    break;
                                }
                                if (normalized.length() > minLength) {
                                    value = NumberUtils.parseFloatSafe(normalized);
                                }
                                if (String.valueOf(PrefsUtils.getPreference(fragment.getContext(), "CHOL_UNIT", "0")).equals("1")) {
                                    value = (float) (value * 38.665);
                                }
                            }
                            targetView = fragment.cholHighInput;
                            key = "CHOL_HIGH";
                            // cholHighInput's tag gets the same float that goes into
                            // currentValues.
                            targetView.setTag(Float.valueOf(value));
                            break;
                        case R.id.et_hb_high:
                            // HB_HIGH is always written; when values are disabled it is written as
                            // 0.
                            if (fragment.loaded && normalized.length() > minLength) {
                                value = NumberUtils.parseFloatSafe(normalized);
                            }
                            key = "HB_HIGH";
                            break;
                        case R.id.et_hb_low:
                            // Unlike HB_HIGH, HB_LOW is left untouched when values are disabled.
                            if (fragment.loaded) {
                                if (normalized.length() > minLength) {
                                    value = NumberUtils.parseFloatSafe(normalized);
                                }
                                key = "HB_LOW";
                                break;
                            }
                            key = "";
                            break;
                        case R.id.et_hba1c_high:
                            // Same unit test as the cholesterol case without saved units, using
                            // HBA1C_UNIT and getHba1cUnit, and with no loaded check.
                            if (fragment.currentValues.get("HBA1C_UNIT") == null) {
                                if (UnitConverter.getHba1cUnit(fragment.getContext()) != 1) {
                                    unitMatches = false;
                                }
                            } else {
                                unitMatches = fragment.currentValues.get("HBA1C_UNIT").equals("0");
                            }
                            if (unitMatches) {
                                if (normalized.length() > minLength) {
                                    value = NumberUtils.parseFloatSafe(normalized);
                                }
                                fragment.hba1cHighInput.setTag(Float.valueOf(value));
                                key = "HBA1C_HIGH";
                                break;
                            }
                            key = "";
                            break;
                        case R.id.et_kt_high:
                            if (normalized.length() > minLength) {
                                value = NumberUtils.parseFloatSafe(normalized);
                            }
                            key = "KT_LOW";
                            break;
                        case R.id.et_lat_high:
                            if (normalized.length() > minLength) {
                                value = NumberUtils.parseFloatSafe(normalized);
                            }
                            key = "LACTATE_HIGH";
                            break;
                        case R.id.et_tg_high:
                        case R.id.et_tg_low:
                            // One case serves both triglyceride fields; the id picks both the key
                            // and the fragment view that receives the tag.
                            key = getId() == R.id.et_tg_low ? "TG_LOW" : "TG_HIGH";
                            if (normalized.length() > minLength) {
                                value = NumberUtils.parseFloatSafe(normalized);
                            }
                            targetView = getId() == R.id.et_tg_low ? fragment.tgLowInput : fragment.tgHighInput;
                            targetView.setTag(Float.valueOf(value));
                            break;
                        case R.id.et_ua_high:
                            // Follows the cholesterol case, reading UA_UNIT from currentValues
                            // and from preferences.
                            if (!fragment.isCanada) {
                                if (fragment.currentValues.get("UA_UNIT") == null) {
                                    if (UnitConverter.getCholUnit(fragment.getContext()) != 1) {
                                        unitMatches = false;
                                    }
                                } else {
                                    unitMatches = fragment.currentValues.get("UA_UNIT").equals("0");
                                }
                                if (!unitMatches) {
                                    key = "";
                                    break;
                                }
                                if (normalized.length() > minLength) {
                                    value = NumberUtils.parseFloatSafe(normalized);
                                }
                            } else {
                                if (!fragment.loaded) {
                                    key = "";
                                    break;
                                }
                                if (normalized.length() > minLength) {
                                    value = NumberUtils.parseFloatSafe(normalized);
                                }
                                // This preference defaults to "1", so with no stored UA_UNIT the
                                // number is divided by 59.48; e.g. 5.948 becomes 0.1.
                                if (String.valueOf(PrefsUtils.getPreference(fragment.getContext(), "UA_UNIT", "1")).equals("1")) {
                                    value = (float) (value / 59.48);
                                }
                            }
                            targetView = fragment.uaHighInput;
                            key = "UA_HIGH";
                            targetView.setTag(Float.valueOf(value));
                            break;
                        default:
                            key = "";
                            break;
                    }
                    // An empty key means the id is unhandled or a unit or enabled check failed, so
                    // currentValues is left as it was; otherwise the float is stored as text,
                    // e.g. "5.5".
                    if (!TextUtils.isEmpty(key)) {
                        fragment.currentValues.put(key, String.valueOf(value));
                    }
                }
            }
        });
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Enter reports the text to the listener and is still passed on to EditText.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && listener != null) {
            listener.onImeBack(this, this.getText().toString());
        }

        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public final boolean onKeyPreIme(int keyCode, KeyEvent keyEvent) {
        // Only the release of Back is reported, so one press gives one callback, and it is seen
        // here before the input method handles the key.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP && listener != null) {
            listener.onImeBack(this, this.getText().toString());
        }

        return super.onKeyPreIme(keyCode, keyEvent);
    }

    public void setOnEditTextImeBackListener(ImeBackListener listener) {
        this.listener = listener;
    }

    public void setIsNewPlanPage(boolean isNewPlanPage) {
        this.isNewPlanPage = isNewPlanPage;
    }

    public interface ImeBackListener {
        void onImeBack(AEditText editText, String text);
    }

    /**
     * Set by the owner; afterTextChanged casts it to HealthTargetFragment.TextWatcherListener to
     * reach the fragment and its settings.
     */
    public TextWatcherExtendedListener textWatcherExtendedListener;

    public void setTextWatcherExtendedListener(TextWatcherExtendedListener listener) {
        this.textWatcherExtendedListener = listener;
    }
}
