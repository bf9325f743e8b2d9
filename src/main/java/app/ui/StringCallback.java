/*
 * Callback that passes a single string value to its receiver.
 */
package app.ui;

public interface StringCallback {
     void onValue(String value);
}
