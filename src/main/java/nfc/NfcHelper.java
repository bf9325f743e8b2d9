/*
 * NFC access of one activity for the meter's tag (NfcV, M24LR memory). startReading() and
 * startWriting() route discovered tags to the activity by foreground dispatch (only possible while
 * it is resumed; the tags then arrive in onNewIntent), stopReading() ends that. handleIntent()
 * reads a discovered tag on a worker thread through NfcUtil.handleTagIntent: mode 1 reads the whole
 * 2048-byte memory for an import, a write mode (2 or more) reads the 48-byte settings header that
 * M24LRReadTask merges into the frame to be written. Results go to the import service through
 * listener.
 */
package nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.util.Log;

import app.nfc.m24lr.NfcUtil;

public final class NfcHelper {
    /** Bytes read for an import: the tag's whole memory (512 blocks). */
    public static final int MEMORY_SIZE = 2048;
    /** Bytes read before a settings write: the settings header (blocks 0-11). */
    public static final int SETTINGS_SIZE = 48;

    public final Activity activity;
    public final NfcAdapter adapter;
    public final NfcUtil.NfcResultCallback listener;
    public Tag tag;

    public NfcHelper(Activity activity, NfcUtil.NfcResultCallback listener) {
        this.activity = activity;
        this.listener = listener;
        this.adapter = NfcAdapter.getDefaultAdapter(activity);
    }

    public boolean isAvailable() {
        return adapter != null;
    }

    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    /** Sends the tags the phone discovers to this activity. */
    public void startReading() {
        enableDispatch();
    }

    /** Same dispatch for a settings write: the import service writes when the tag arrives. */
    public void startWriting() {
        enableDispatch();
    }

    /** Ends the foreground dispatch (before the activity pauses). */
    public void stopReading() {
        if (adapter == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    adapter.disableForegroundDispatch(activity);
                } catch (IllegalStateException e) {
                    // the activity is no longer resumed: the system has ended the dispatch
                }
            }
        });
    }

    /** Keeps the tag of the intent the activity got last. */
    public void onTagDiscovered() {
        Intent intent = activity.getIntent();
        if (intent != null) {
            Tag discovered = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (discovered != null) {
                tag = discovered;
            }
        }
    }

    /** Reads the tag of a discovered-tag intent: all of its memory (mode 1) or its settings header. */
    public void handleIntent(Intent intent, int mode) {
        if (intent == null) {
            return;
        }
        Tag discovered = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (discovered != null) {
            tag = discovered;
        }
        NfcUtil.handleTagIntent(activity, intent, mode == 1 ? MEMORY_SIZE : SETTINGS_SIZE, listener);
    }

    public void enableDispatch() {
        if (adapter == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IntentFilter[] filters = new IntentFilter[3];
                PendingIntent pendingIntent = NfcUtil.createForegroundDispatch(activity, filters);
                String[][] techLists = new String[][]{new String[]{NfcV.class.getName()}};
                try {
                    adapter.enableForegroundDispatch(activity, pendingIntent, filters, techLists);
                } catch (IllegalStateException e) {
                    Log.d("NfcHelper", "foreground dispatch needs a resumed activity");
                }
            }
        });
    }
}
