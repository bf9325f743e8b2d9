/*
 * Multi-line text field drawn like ruled paper and limited to the number of rows that fit. Each
 * draw recomputes the row count from the view height and draws a line under each row. A text
 * watcher reverts any edit that makes the text wrap past that count. Move touch events are
 * swallowed, and releasing Back before the input method clears the field's focus.
 */
package com.velveria.tdlink.hm2.widget.edittext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

public class LinedEditText extends EditText {

    public final Rect textBounds = new Rect();
    public final Paint linePaint = new Paint();
    public OnImeBackListener imeBackListener;
    /**
     * Starts at 5 and is replaced by the fitting row count on every draw, so edits before the
     * first draw are checked against 5.
     */
    public int maxLineCount = 5;

    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Move events are consumed without dispatch, so dragging inside the field never
            // reaches EditText, while down and up still do.
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Rows that fit minus one; e.g. 200 px of content with 40 px lines gives 200 / 40 - 1 = 4.
        int i = (this.getHeight() - this.getPaddingTop() - this.getPaddingBottom()) / this.getLineHeight() - 1;
        if (maxLineCount != i) {
            maxLineCount = i;
        }

        // Begins at the first line's baseline; each ruled line sits 1 px below a baseline, one
        // line height apart.
        int baseline = this.getLineBounds(0, textBounds);
        for (int j = 0; j < maxLineCount; j ++) {
            // draw line from left to right
            canvas.drawLine(textBounds.left, baseline + 1, textBounds.right, baseline + 1, linePaint);
            baseline += this.getLineHeight();
        }

        super.onDraw(canvas);
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();

        addTextChangedListener(new TextWatcher() {
            public String textNumber;
            public int cursorPos = 0;

            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
                textNumber = s.toString();
                cursorPos = start;
            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public final void afterTextChanged(Editable s) {
                removeTextChangedListener(this);
                // An edit that wraps past maxLineCount restores the previous text and cursor, with
                // the watcher detached so setText does not trigger it again.
                if (getLineCount() > maxLineCount) {
                    setText(textNumber);
                    setSelection(cursorPos);
                }

                addTextChangedListener(this);
            }
        });
    }

    @Override
    public final boolean onKeyPreIme(int keyCode, KeyEvent keyEvent) {
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP && imeBackListener != null) {
            this.getText().toString();
            clearFocus();
        }

        return super.onKeyPreIme(keyCode, keyEvent);
    }


    public void setOnEditTextImeBackListener(OnImeBackListener listener) {
        this.imeBackListener = listener;
    }

    public void setLineColor(int color) {
        linePaint.setColor(color);
    }

    public interface OnImeBackListener {}
}
