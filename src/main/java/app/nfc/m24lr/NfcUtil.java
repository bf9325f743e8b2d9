/*
 * Helpers for an activity that reads NFC tags. createForegroundDispatch builds the PendingIntent
 * and fills the caller's filter array, isNfcDisabled checks the adapter state, and handleTagIntent
 * takes a discovered-tag intent, keeps only tags that list NfcV, and starts M24LRReadTask on a new
 * thread with the caller's callback. pingTag stands apart: it classifies a Tag and then opens and
 * closes one technology to see whether the tag can still be reached. Every method is static and no
 * state is kept between calls.
 */
package app.nfc.m24lr;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.util.Log;

import com.velveria.tdlink.hm2.ImportMeterRecordService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public final class NfcUtil {
    /**
     * The import screen's side of an NFC read or write; handleTagIntent passes it unchanged to the
     * read task, and the tasks reach the import service through getService.
     */
    public interface NfcResultCallback {
        void onReceiveMessage(String message);

        void onFinish();

        void onTimeout(int code);

        void onAckReceived(String message);

        ImportMeterRecordService getService();
    }

    /**
     * Serves as the zero PendingIntent flag value, as filter index 0 and as the exclusive lower
     * bound for blockCount.
     */
    public static final int NONE = 0;

    public static PendingIntent createForegroundDispatch(Activity callerActivity, IntentFilter[] filters) {

        // With SINGLE_TOP, a discovered tag is delivered to the activity instance already on top
        // instead of starting a new one.
        final Intent intent = new Intent(callerActivity, callerActivity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // From Android 12 (S) on, a mutability flag must be given: mutable, so that the system can
        // add the tag extras; older versions get no flags.
        PendingIntent pendingIntent = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                ? PendingIntent.getActivity(callerActivity, 0, intent, PendingIntent.FLAG_MUTABLE)
                : PendingIntent.getActivity(callerActivity, 0, intent, NONE);

        final IntentFilter ndefDetected = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        final IntentFilter tagDetected = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        final IntentFilter techDetected = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);

        try {
            // Only the NDEF filter gets a MIME type, so NDEF dispatch matches text/plain records
            // only, while the tag and tech filters match any tag.
            ndefDetected.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
        }

        // The caller's array is filled in place and must hold at least three slots, in the order
        // NDEF, tag, tech.
        filters[NONE] = ndefDetected;
        filters[1] = tagDetected;
        filters[2] = techDetected;

        return pendingIntent;
    }

    public static boolean isNfcDisabled(Activity activityContext) {
        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activityContext);

        if (nfcAdapter == null) {
            // A device with no adapter reports false here, so "not disabled" does not mean NFC is
            // available.
            return false;
        }
        return nfcAdapter.isEnabled() == false;
    }

    // Works out the tag type, then checks whether the matching technology can be connected.
    public static boolean pingTag(Tag tag) {
        // The type codes are local to this call; only T4T_NFCA and NFCV pick their own probe, and
        // every other outcome, including none, falls through to the Ndef or NdefFormatable probe
        // at the end.
        Tag mTag = tag;
        Ndef ndef = null;
        int NF_TYPE = NONE;
        int NF_TYPE_T1T = 2;
        int NF_TYPE_T2T = 3;
        int NF_TYPE_T3T = 4;
        int NF_TYPE_T4T_NFCA = 5;
        int NF_TYPE_T4T_NFCB = 6;
        int NF_TYPE_NFCA = 7;
        int NF_TYPE_NFCB = 8;
        int NF_TYPE_NFCF = 9;
        int NF_TYPE_NFCV = 10;
        List techList = null;
        ndef = Ndef.get(mTag);
        techList = Arrays.asList(mTag.getTechList());
        // With NDEF, Ndef.getType decides; type 4 is refined by NfcA versus NfcB, and an
        // unrecognised type falls back to checking for NfcV.
        if (ndef != null) {
            if (((Ndef) ndef).getType().equals("org.nfcforum.ndef.type1")) {
                NF_TYPE = NF_TYPE_T1T;
            } else if (((Ndef) ndef).getType().equals("org.nfcforum.ndef.type2")) {
                NF_TYPE = NF_TYPE_T2T;
            } else if (((Ndef) ndef).getType().equals("org.nfcforum.ndef.type3")) {
                NF_TYPE = NF_TYPE_T3T;
            } else if (((Ndef) ndef).getType().equals("org.nfcforum.ndef.type4")) {
                if (techList.contains(NfcA.class.getName())) {
                    NF_TYPE = NF_TYPE_T4T_NFCA;
                } else if (techList.contains(NfcB.class.getName())) {
                    NF_TYPE = NF_TYPE_T4T_NFCB;
                }
            } else if (techList.contains(NfcV.class.getName())) {
                NF_TYPE = NF_TYPE_NFCV;
            }
        } else {
            // Without NDEF, IsoDep support marks a type 4 tag; otherwise the first of NfcA, NfcB,
            // NfcF, NfcV in that order wins.
            IsoDep mIsoDep = IsoDep.get(mTag);
            if (mIsoDep == null) {
                if (techList.contains(NfcA.class.getName())) {
                    NF_TYPE = NF_TYPE_NFCA;
                } else if (techList.contains(NfcB.class.getName())) {
                    NF_TYPE = NF_TYPE_NFCB;
                } else if (techList.contains(NfcF.class.getName())) {
                    NF_TYPE = NF_TYPE_NFCF;
                } else if (techList.contains(NfcV.class.getName())) {
                    NF_TYPE = NF_TYPE_NFCV;
                }
            } else if (techList.contains(NfcA.class.getName())) {
                NF_TYPE = NF_TYPE_T4T_NFCA;
            } else if (techList.contains(NfcB.class.getName())) {
                NF_TYPE = NF_TYPE_T4T_NFCB;
            }
        }
        // Trace: an NDEF type 2 tag gets code 3, skips this and the NfcV probe, and is pinged
        // through ndef below; a non-NDEF IsoDep tag over NfcA gets code 5 and is pinged here.
        if (NF_TYPE == NF_TYPE_T4T_NFCA) {
            IsoDep isoDep = IsoDep.get(mTag);
            if (isoDep != null) {
                try {
                    // Closing first releases any connection this object still holds, so connect
                    // starts from a closed state; the handle is closed again on both outcomes.
                    isoDep.close();
                    isoDep.connect();
                    if (isoDep.isConnected()) {
                        isoDep.close();
                        return true;
                    } else {
                        isoDep.close();
                        return false;
                    }
                } catch (IOException e) {
                    // An I/O failure, such as the tag leaving the field, counts as unreachable.
                    Log.d("h", "IOException while Tag Ping !");
                    return false;
                }
            }
        }

        if (NF_TYPE == NF_TYPE_NFCV) {
            NfcV nfcV = NfcV.get(mTag);
            if (nfcV != null) {
                try {
                    nfcV.close();
                    nfcV.connect();
                    if (nfcV.isConnected()) {
                        nfcV.close();
                        return true;
                    } else {
                        nfcV.close();
                        return false;
                    }
                } catch (IOException e) {
                    Log.d("h", "IOException while Tag Ping !");
                    return false;
                }
            }
        }

        // A tag with no Ndef is probed through NdefFormatable; if neither technology applies, it
        // is reported unreachable.
        if (ndef == null) {
            NdefFormatable ndefFormatable = NdefFormatable.get(mTag);
            if (ndefFormatable != null) {
                try {
                    ndefFormatable.close();
                    ndefFormatable.connect();
                    if (ndefFormatable.isConnected()) {
                        ndefFormatable.close();
                        return true;
                    } else {
                        ndefFormatable.close();
                        return false;
                    }
                } catch (IOException e) {
                    Log.d("h", "IOException while Tag Ping !");
                    return false;
                }
            }
            return false;
        } else {
            // Reached by every NDEF tag not already probed above, e.g. type 1 to 3, or type 4 over
            // NfcB.
            try {
                ndef.close();
                ndef.connect();
                if (ndef.isConnected()) {
                    ndef.close();
                    return true;
                } else {
                    ndef.close();
                    return false;
                }
            } catch (IOException e) {
                Log.d("h", "IOException while Tag Ping !");
                return false;
            }
        }

    }

    public static void handleTagIntent(Activity activity, Intent intent, int blockCount, NfcResultCallback resultCallback) {

        String action = intent.getAction();

        // NDEF_DISCOVERED intents are not handled here, even though createForegroundDispatch
        // registers that filter.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {

            byte[] tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag == null) {
                return;
            }

            String[] techList = tag.getTechList();
            boolean supportedTag = false;

            String nfcVClassName = NfcV.class.getName();
            // The tag is accepted only if its tech list names NfcV.
            for (String class_string : techList) {
                if (nfcVClassName.equals(class_string)) {
                    supportedTag = true;
                    break;
                }
            }

            // blockCount must be positive; otherwise no read is started.
            if (supportedTag && blockCount > NONE) {
                String threadName = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss").format(new Date());

                // The read runs off the UI thread, so the callback is reached from that thread;
                // priority 2 is below the normal priority of 5.
                Thread m24LRThread = new Thread(new M24LRReadTask(activity, tag, blockCount, resultCallback));
                m24LRThread.setPriority(2);

                m24LRThread.start();
            }
        }
    }
}
