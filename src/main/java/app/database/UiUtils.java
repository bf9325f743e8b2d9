package app.database;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velveria.tdlink.hm2.R;

import app.belrorex.DismissOnlyCallback;
import java.util.HashMap;
import ui.DialogCallback;

/**
 * User Interface helper class
 */
public final class UiUtils {

  /**
   * Returns the given choice if it lies between 1 and 6, otherwise 0
   */
  public static int sanitizeChoice(int i) {
    switch (i) {
      case 1 -> i = 1;
      case 2 -> i = 2;
      case 3 -> i = 3;
      case 4 -> i = 4;
      case 5 -> i = 5;
      case 6 -> i = 6;
      default -> i = 0;
    }
    return i;
  }

  /**
   * Gets the height of the specified Paint object
   *
   * @param paint - the Paint object whose height is to be determined
   * @return - the height of the Paint object in pixels
   */
  public static float getTextHeight(Paint paint) {
    Paint.FontMetrics fontMetrics = paint.getFontMetrics();
    return fontMetrics.descent - fontMetrics.ascent;
  }

  /**
   * Converts a dimension to its equivalent measure in pixels
   *
   * @param value   - the dimension's numeric value
   * @param unit    - unit of dimension (e.g. SCP, DIP)
   * @param context - reference required to access resources
   * @return - the dimension's value in pixels
   */
  public static float toPixels(float value, int unit, Context context) {
    return TypedValue.applyDimension(unit, value, context.getResources().getDisplayMetrics());
  }

  /**
   * Dismisses a DialogFragment found by its tag
   *
   * @param fManager - manager responsible for fragments within the activity
   * @param tag      - tag representing the identity of the DialogFragment
   */
  public static void dismissDialogFragment(FragmentManager fManager, String tag) {
    DialogFragment fragment = (DialogFragment) fManager.findFragmentByTag(tag);

    if (fragment != null) {
      fragment.dismissAllowingStateLoss();
      fManager.executePendingTransactions();
    }
  }

  /**
   * Retrieves the size of the screen in pixels
   *
   * @param context - reference required to access resources
   * @return - width and height of active screen
   */
  @SuppressLint("NewApi")
  public static HashMap<String, Integer> getScreenSize(Context context) {
    Point size = new Point();
    WindowManager wManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));

    wManager.getDefaultDisplay().getSize(size);

    int screenWidth  = size.x;
    int screenHeight = size.y;

    HashMap<String, Integer> dimensions = new HashMap<>();

    dimensions.put("SCREEN_HEIGHT", screenHeight);
    dimensions.put("SCREEN_WIDTH" , screenWidth);

    return dimensions;
  }

  /**
   * Manage visibility of the system soft keyboard
   *
   * @param context - reference required to access resources
   * @param view    - reference required to manage window token
   * @param action  - wanted keyboard visibility (VISIBLE shows it, INVISIBLE or GONE hides it)
   */
  public static void handleSoftInput(FragmentActivity context, View view, int action) {
    InputMethodManager imManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

    switch (action) {
      case View.VISIBLE:
        imManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        break;

      case View.INVISIBLE:
      case View.GONE:
        imManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        break;
    }
  }
  public static void handleSoftInput(FragmentActivity context, EditText view, int action) {
    InputMethodManager imManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

    switch (action) {
      case View.VISIBLE:
        imManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        break;

      case View.INVISIBLE:
      case View.GONE:
        imManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        break;
    }
  }

  /**
   * Show message dialog
   *
   * @param context - reference required to access resources
   * @param message - message to show in message dialog
   **/
  public static void showMessageDialog(FragmentActivity context, String message) {
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

    dialogBuilder.setTitle(R.string.setting_home_meter)
      .setMessage(message)
      .setPositiveButton(R.string.yes, new ForwardingClickListener());

    dialogBuilder.setCancelable(true)
      .show();
  }

  /**
   * Handles display of a custom confirm dialog
   *
   * @param context  - container activity for dialog
   * @param title    - title text of dialog (optional)
   * @param message  - message of dialog
   * @param listener - callback function to execute with click event
   * @return - the newly created custom dialog instance
   */
  public static Dialog showConfirmDialog(FragmentActivity context, String title, String message, DialogCallback listener) {
    final Dialog    dialog    = new Dialog(context, R.style.CustomDialog);

    // inflate the dialog layout
    dialog.setContentView(R.layout.confirm_dialog);

    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    dialog.setCancelable(false);

    final TextView  tvTitle   = dialog.findViewById(R.id.tv_title);
    final TextView  tvMessage = dialog.findViewById(R.id.tv_content);
    final Button    btnAccept = dialog.findViewById(R.id.btn_confirm);

    if (!TextUtils.isEmpty(title)) {
      // set optional dialog title
      tvTitle.setText(title);
    }

    // set dialog message
    tvMessage.setText(message);
    
    // allow user alert dialog to be visible
    dialog.show();

    if (listener != null) {
      // the button runs the callback and dismisses the dialog
      btnAccept.setOnClickListener(new DismissDialogListener(listener, dialog));
    }
    else {
      // only inform the user without requiring any action, no button required
      btnAccept.setVisibility(View.INVISIBLE);
    }

    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }

  /**
   * Show an information dialog.
   *
   * @param context - reference required to access resources
   * @param message - message to be displayed
   */
  public static void showInfoDialog(FragmentActivity context, String message) {
    String dialogTitle = context.getString(R.string.app_name);
    showConfirmDialog(context, dialogTitle, message, new DismissOnlyCallback());
  }
}
