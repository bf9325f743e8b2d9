/*
 * Runs the meter-record import screen. onStart reads the launch arguments, registers
 * ImportStatusReceiver for the import service's status actions, and binds
 * ImportMeterRecordService; the connection callback copies the import settings into the service
 * and starts its ImportThread. For NFC modes it also creates an NfcHelper whose callbacks turn NFC
 * events into broadcasts sent from the service, so Bluetooth and NFC progress both come back
 * through the same receiver. The receiver sorts each action into flags that decide whether the
 * status text shows, whether the record count changes, whether an alert opens and whether the
 * import ends. State shared with the service and host activity lives in static fields such as
 * ImportMeterRecordService.bound, importing, lastError and lastErrorCode, and
 * ImportActivity.importFinished.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.DialogFragment;
import app.bluetooth.BluetoothConnection;
import app.belrorex.ProCheckLogger;
import com.velveria.tdlink.hm2.ImportActivity;
import com.velveria.tdlink.hm2.ImportMeterRecordService;
import com.velveria.tdlink.hm2.R;
import nfc.NfcHelper;
import app.nfc.m24lr.NfcUtil;
import ui.ImportCallbacks;
import app.database.UiUtils;

import java.io.IOException;

/**
 * Non-cancelable import screen whose host activity must implement ImportCallbacks; its public
 * fields are read and written directly by the nested connection, NFC callback and receiver objects
 * and by the static showFinishAnimation.
 */
public final class ImportRecordFragment extends BaseFragment {

    /**
     * Listen-mode flag from the START_IMPORT_BY_LISTEN_MODE argument; it is handed to the service
     * as pending2.
     */
    public boolean startByListen;
    /**
     * Non-null only while registered; unregisterStatusReceiver nulls it so later calls from
     * onStop, startImport or onServiceDisconnected skip the unregister.
     */
    public ImportStatusReceiver statusReceiver;
    /**
     * Installed on rootLayout in onCreateView; it returns true, marking the key handled, for every
     * key except HOME and POWER.
     */
    public final KeyFilter keyListener = new KeyFilter();
    public ImportCallbacks callbacks;
    /**
     * Refreshed from callbacks.getImportState() on each startImport; with nfcMode 0, a bind is
     * only requested when this is non-null.
     */
    public BluetoothConnection session;
    /**
     * MAC from the METER_MAC_ADDRESS argument, passed to the service as meterId.
     */
    public String meterMacAddress;
    public boolean bleMode;
    /**
     * Set in onServiceConnected; unbindImportService acts only when this is non-null and the
     * static bound flag is set.
     */
    public ImportMeterRecordService importService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setCancelable(false);
        this.nfcWriter = ProCheckLogger.getInstance(this.requireActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time when the host activity does not implement ImportCallbacks,
        // rethrowing the cast failure with a message naming the activity and the required
        // interface.
        try {
            this.callbacks = (ImportCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + ImportCallbacks.class.getName());
        }
    }

    /**
     * Stops the spinner, hides the status text and opens a non-cancelable alert whose OK button
     * calls finishImport, so showing it ends the import; onStop dismisses it by the
     * FRAGMENT_ALERT_DIALOG tag.
     */
    public void showMessageDialog(String message) {
        this.callbacks.clearKeepScreen();
        this.importCircle.clearAnimation();
        this.processDescription.setVisibility(View.INVISIBLE);
        ImportRecordFragment.ImportMessageDialog dialog = new ImportRecordFragment.ImportMessageDialog();
        // The text travels in arguments, not a field, so the dialog reads it back in its onCreate
        // even after the fragment is recreated.
        Bundle args = new Bundle();
        args.putString("MESSAGE", message);
        dialog.setArguments(args);
        dialog.show(this.getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
    }

    /**
     * Releases the binding through the application context that bindImportService used. Only the
     * static flag is cleared; importService keeps its last value, so the flag alone stops a repeat
     * unbind.
     */
    public void unbindImportService() {
        if (ImportMeterRecordService.bound && this.importService != null) {
            this.requireActivity().getApplicationContext().unbindService(this.importConnection);
            ImportMeterRecordService.bound = false;
        }
    }

    public void unregisterStatusReceiver() {
        if (this.statusReceiver != null) {
            this.requireActivity().unregisterReceiver(this.statusReceiver);
            this.statusReceiver = null;
        }
    }

    /**
     * NFC settings read from arguments in onStart and copied into the service when it connects.
     */
    public boolean nfcClockSync;
    public Intent nfcIntent;

    /**
     * When the service is already bound, only restarts reading on the existing NFC helper, if
     * there is one; otherwise it binds with BIND_AUTO_CREATE, and the result arrives later on the
     * main thread through importConnection rather than on return.
     */
    public void bindImportService() {
        if (ImportMeterRecordService.bound && this.importService != null) {
            if (this.nfcHelper != null) {
                this.nfcHelper.startReading();
            }
        } else {
            Intent intent = new Intent(this.requireActivity(), ImportMeterRecordService.class);
            // Binding on the application context ties it to the process rather than the activity
            // instance; unbindImportService must use the same context.
            this.requireActivity().getApplicationContext().bindService(intent, this.importConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Stores the launch parameters in fields that onServiceConnected later copies into the
     * service, then either reports a stored service error or starts binding.
     */
    public void startImport(String macAddress, boolean ListenMode, boolean isBleMode, int nfcMode, byte[] nfcPayload, Intent nfcIntent, boolean nfcClockSync) {
        this.session = this.callbacks.getImportState();

        this.meterMacAddress = macAddress;
        this.startByListen = ListenMode;
        this.bleMode = isBleMode;
        this.nfcMode = nfcMode;
        this.nfcPayload = nfcPayload;
        this.nfcIntent = nfcIntent;
        this.nfcClockSync = nfcClockSync;

        // lastErrorCode is static on the service and outlives a single import; the codes 19 and 14
        // make the screen show the stored lastError text instead of starting.
        int status = ImportMeterRecordService.lastErrorCode;
        if (status == 19 || status == 14) {
            // unbindImportService clears bound only when importService is set; the check below
            // handles bound still being true without a service reference, resetting both flags and
            // dropping the receiver so no later status reaches this screen.
            this.unbindImportService();
            this.showMessageDialog(ImportMeterRecordService.lastError);
            if (ImportMeterRecordService.bound) {
                ImportMeterRecordService.bound = false;
                ImportActivity.importFinished = false;
                this.unregisterStatusReceiver();
            }
        } else {
            this.importCircle.startAnimation(AnimationUtils.loadAnimation(this.requireActivity(), R.anim.rotate_selft));
            // && binds tighter than ||, so any nonzero nfcMode binds, while the Bluetooth path
            // needs both a session and a non-empty MAC. Example: nfcMode 0, session present, MAC
            // "" gives no bind, and the circle keeps spinning.
            if (this.nfcMode != 0 || this.session != null && !TextUtils.isEmpty(this.meterMacAddress)) {
                this.bindImportService();
            }
        }
    }

    public final ServiceConnection importConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast relies on the service running in this process and returning its
            // LocalBinder.
            ImportMeterRecordService service = ((ImportMeterRecordService.LocalBinder) binder).getService();
            ImportRecordFragment.this.importService = service;
            ImportMeterRecordService.bound = true;
            // Gives the service a reference to this connection object.
            service.serviceConnection = this;

            // A non-null importer means an earlier connection already set up NFC on this service,
            // so the settings are not overwritten and no new thread is started.
            NfcHelper serviceNfcHelper = service.importer;
            if (serviceNfcHelper == null) {
                // Hand the import settings over to the service
                service.deviceManager = ImportRecordFragment.this.session;
                service.meterId = ImportRecordFragment.this.meterMacAddress;
                // Listen mode goes to pending2 and BLE mode to pending; reading and bound2 are
                // reset to false for this run.
                service.pending2 = ImportRecordFragment.this.startByListen;
                service.pending = ImportRecordFragment.this.bleMode;
                service.nfcMode = ImportRecordFragment.this.nfcMode;
                service.reading = false;
                service.bound2 = false;
                service.buffer = ImportRecordFragment.this.nfcPayload;
                service.intent = ImportRecordFragment.this.nfcIntent;
                service.nfcClockSync = ImportRecordFragment.this.nfcClockSync;

                // importService was assigned above, so nfcCallback already has a service to send
                // its broadcasts from when the helper is created.
                if (service.nfcMode != 0) {
                    /* Start NFC Action */
                    ImportRecordFragment.this.nfcHelper = new NfcHelper(ImportRecordFragment.this.requireActivity(), ImportRecordFragment.this.nfcCallback);
                    if (ImportRecordFragment.this.nfcHelper.isEnabled()) {
                        ImportRecordFragment.this.importService.importer = ImportRecordFragment.this.nfcHelper;
                        // Only mode 2 starts writing here; other nonzero modes get the helper
                        // created and registered with the service without a start call on this
                        // path.
                        if (ImportRecordFragment.this.nfcMode == 2) {
                            ImportRecordFragment.this.nfcHelper.startWriting(); //NFC Writing
                        }
                    } else {
                        // With NFC switched off the binding is released at once; because that
                        // clears bound, the thread start below is skipped.
                        ImportRecordFragment.this.unbindImportService();
                        ImportRecordFragment.this.showMessageDialog(ImportRecordFragment.this.getString(R.string.nfc_disable));
                    }
                }

                /* Start Import Process */
                ImportMeterRecordService runningService = ImportRecordFragment.this.importService;
                // The static importing flag prevents a second ImportThread while one runs, and
                // bound is false after the NFC-disabled branch.
                if (!ImportMeterRecordService.importing && ImportMeterRecordService.bound) {
                    runningService.importThread = runningService.new ImportThread();
                    // Priority 1 is Thread.MIN_PRIORITY, the lowest Java thread priority.
                    runningService.importThread.setPriority(1);
                    runningService.importThread.start();
                }
            } else {
                // The service already runs an NFC session; reuse its helper
                ImportRecordFragment.this.nfcHelper = serviceNfcHelper;
            }
            // Reached after both branches, including the one where NFC was disabled and the
            // service unbound.
            ImportRecordFragment.this.callbacks.markImportFinished();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Android calls this when the connection is lost, for example when the service process
            // dies, not after unbindService; resetting the flags lets the next startImport bind
            // again.
            ImportMeterRecordService.bound = false;
            ImportActivity.importFinished = false;
            ImportRecordFragment.this.unregisterStatusReceiver();
        }
    };
    /**
     * 0 takes the Bluetooth path; any other value creates an NfcHelper, 2 also starts a write, and
     * the receiver turns 2 into 3 after a read timeout.
     */
    public int nfcMode;
    /**
     * Payload from NFC_PAYLOAD; given to the service as buffer and echoed as buf in NFC_READ
     * broadcasts.
     */
    public byte[] nfcPayload;

    @Override
    public void onStart() {
        super.onStart();
        // getArguments() must be non-null; a missing key yields null, false or 0 for its field.
        this.meterMacAddress = this.getArguments().getString("METER_MAC_ADDRESS");
        this.startByListen = this.getArguments().getBoolean("START_IMPORT_BY_LISTEN_MODE");
        this.bleMode = this.getArguments().getBoolean("BLE_MODE");
        this.nfcMode = this.getArguments().getInt("NFC_MODE");
        this.nfcPayload = this.getArguments().getByteArray("NFC_PAYLOAD");
        this.nfcIntent = (Intent) this.getArguments().getParcelable("NFC_INTENT");
        this.nfcClockSync = this.getArguments().getBoolean("NFC_CLOCK_SYNC");
        // When the host reports that the Bluetooth stack failed, no receiver is registered and no
        // bind happens; only the confirmation message is shown.
        boolean isFailedToTurnOnBluetooth = this.getArguments().getBoolean("BLUETOOTH_STACK_FAIL");
        if (!isFailedToTurnOnBluetooth) {
            // Created and registered before startImport so it is in place before the service can
            // send any status.
            this.statusReceiver = new ImportRecordFragment.ImportStatusReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.velveria.tdlink.hm2.READY_START_IMPORT");
            filter.addAction("com.velveria.tdlink.hm2.NEED_TO_PAIR_DEVICE");
            filter.addAction("com.velveria.tdlink.hm2.UNKNOWN_EXCEPTION");
            filter.addAction("com.velveria.tdlink.hm2.NEED_TO_SELECT_ONE_METER_TO_IMPORT");
            filter.addAction("com.velveria.tdlink.hm2.CONNECTED_METER_NOT_CORRECT");
            filter.addAction("com.velveria.tdlink.hm2.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE");
            filter.addAction("com.velveria.tdlink.hm2.EXCEED_RETRY_TIMES");
            filter.addAction("com.velveria.tdlink.hm2.NOT_SUPPORT_METER");
            filter.addAction("com.velveria.tdlink.hm2.CONNECTING_METER");
            filter.addAction("com.velveria.tdlink.hm2.CONNECT_METER_SUCCESS");
            filter.addAction("com.velveria.tdlink.hm2.NFC_LISTEN");
            filter.addAction("com.velveria.tdlink.hm2.NFC_READ");
            filter.addAction("com.velveria.tdlink.hm2.NFC_WRITE");
            filter.addAction("com.velveria.tdlink.hm2.IMPORTING");
            filter.addAction("com.velveria.tdlink.hm2.IMPORT_SUCCESSFUL");
            filter.addAction("com.velveria.tdlink.hm2.NO_RECORD_TO_IMPORT");
            filter.addAction("com.velveria.tdlink.hm2.COMMUICATION_TIMEOUT");
            filter.addAction("com.velveria.tdlink.hm2.NOT_SUPPORT_BLUETOOTH");
            filter.addAction("com.velveria.tdlink.hm2.FINISH_IMPORT");
            filter.addAction("com.velveria.tdlink.hm2.BT_NOT_ENABLED_EXCEPTION");
            filter.addAction("com.velveria.tdlink.hm2.RESPONSE_ERRCODE");
            filter.addAction("com.velveria.tdlink.hm2.RESPONSE_COUNT_TOTALCOUNT");
            filter.addAction("com.velveria.tdlink.hm2.INTENT_RESPONSE_QC_COUNT");
            filter.addAction("com.velveria.tdlink.hm2.INTENT_RESPONSE_COUNTS");
            filter.addAction("com.velveria.tdlink.hm2.INTENT_RESPONSE_FAIL");
            // The overload taking export flags exists only from API 33 (TIRAMISU), where
            // RECEIVER_EXPORTED is passed explicitly; older versions use the four-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // 33
                // The permission argument limits delivery to senders holding TDLINK_PERMISSION,
                // the same permission the service's sendBroadcast calls in nfcCallback name.
                this.requireActivity().registerReceiver(this.statusReceiver, filter, "com.velveria.permission.TDLINK_PERMISSION", null, Context.RECEIVER_EXPORTED);
            } else { // < 33
                this.requireActivity().registerReceiver(this.statusReceiver, filter, "com.velveria.permission.TDLINK_PERMISSION", null);
            }

            this.startImport(this.meterMacAddress, this.startByListen, this.bleMode,  this.nfcMode, this.nfcPayload, this.nfcIntent, this.nfcClockSync);
        } else {
            this.showMessageDialog(this.getString(R.string.import_failed_confirm_bluetooth_turned_on));
        }

        // The NFC finish panel starts hidden; showFinishAnimation reveals it after a write
        // finishes.
        this.nfcFinishLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onStop() {
        // Dismisses any open alert, stops the spinner and unregisters the receiver; the service
        // binding is not released here, so the next onStart finds bound set and bindImportService
        // reuses it.
        super.onStop();
        UiUtils.dismissDialogFragment(this.getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
        this.importCircle.clearAnimation();
        this.unregisterStatusReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view the receiver and showFinishAnimation touch is looked up here; onStart runs
        // after this, which startImport needs for importCircle.
        View rootview = inflater.inflate(R.layout.import_record, container, false);
        this.rootLayout = (RelativeLayout) rootview.findViewById(R.id.root_layout);
        this.importCircle = (ImageView) rootview.findViewById(R.id.import_circle);
        this.processDescription = (TextView) rootview.findViewById(R.id.process_description);
        this.okButton = (Button) rootview.findViewById(R.id.btn_ok);
        this.timeoutLayout = (LinearLayout) rootview.findViewById(R.id.ll_timeout);
        this.tryButton = (Button) rootview.findViewById(R.id.btn_try);
        this.backButton = (Button) rootview.findViewById(R.id.btn_back);
        this.nfcFinishLayout = (RelativeLayout) rootview.findViewById(R.id.rl_nfcsettingfinish);
        this.finishFlipper = (ViewFlipper) rootview.findViewById(R.id.vf_nfc_setting_finish_ani);
        this.okButton.setOnClickListener(new PanelOpenClickListener(this));
        this.tryButton.setOnClickListener(new PanelCloseClickListener(this));
        this.backButton.setOnClickListener(new ExtraPanelClickListener(this));
        this.countText = (TextView) rootview.findViewById(R.id.tv_count);
        this.recordsText = (TextView) rootview.findViewById(R.id.tv_records);
        // The counter starts empty until an INTENT_RESPONSE_COUNTS broadcast arrives.
        this.countText.setText("");
        this.recordsText.setText("");
        // rootLayout has to hold focus, also in touch mode, for keyListener to receive key events.
        this.rootLayout.setFocusableInTouchMode(true);
        this.rootLayout.requestFocus();
        this.processDescription.setVisibility(ViewGroup.VISIBLE);
        // Shows the service's last stored message straight away, before any broadcast arrives.
        this.processDescription.setText(ImportMeterRecordService.lastError);
        this.rootLayout.setOnKeyListener(this.keyListener);
        return rootview;
    }

    /**
     * Non-cancelable alert whose only button ends the import through the host's ImportCallbacks;
     * its text comes from the MESSAGE argument set by showMessageDialog.
     */
    public static final class ImportMessageDialog extends DialogFragment {
        public String message;
        public ImportCallbacks callbacks;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.requireActivity());
            // Both the builder and the fragment are set non-cancelable, leaving the OK button as
            // the only way to close it.
            builder.setTitle(R.string.import_title).setMessage(this.message).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ImportRecordFragment.ImportMessageDialog.this.callbacks.finishImport();
                }
            });
            return builder.create();
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            try {
                this.callbacks = (ImportCallbacks) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement " + ImportCallbacks.class.getName());
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // onCreate runs before onCreateDialog, so message is set when the builder reads it.
            this.message = this.getArguments().getString("MESSAGE");
            this.setCancelable(false);
        }
    }

    public NfcHelper nfcHelper;
    public ViewFlipper finishFlipper;
    public RelativeLayout nfcFinishLayout;
    public ImageView importCircle;
    public ProCheckLogger nfcWriter;
    public RelativeLayout rootLayout;
    public TextView processDescription;
    public Button okButton;
    public LinearLayout timeoutLayout;
    public Button tryButton;
    public Button backButton;
    public TextView countText;
    public TextView recordsText;

    /**
     * Static helper used by the receiver. With startAnimation true it cycles the flipper every
     * 1500 ms with slide animations and reveals the NFC finish panel; the OK button is shown
     * either way. Example: an NFC import_successful message passes false and only shows OK.
     */
    public static void showFinishAnimation(ImportRecordFragment fragment, boolean startAnimation) {
        if (startAnimation) {
            fragment.finishFlipper.setAutoStart(true);
            fragment.finishFlipper.setFlipInterval(1500);
            fragment.finishFlipper.setInAnimation(AnimationUtils.loadAnimation(fragment.requireActivity(), R.anim.slide_in_right));
            fragment.finishFlipper.setOutAnimation(AnimationUtils.loadAnimation(fragment.requireActivity(), R.anim.slide_in_left));
            fragment.finishFlipper.startFlipping();
            fragment.nfcFinishLayout.setVisibility(View.VISIBLE);
        }

        fragment.okButton.setVisibility(View.VISIBLE);
    }

    /**
     * Turns NFC events into broadcasts sent from the import service with TDLINK_PERMISSION, so
     * they come back through ImportStatusReceiver like the service's own status; each method needs
     * importService non-null.
     */
    public final NfcUtil.NfcResultCallback nfcCallback = new NfcUtil.NfcResultCallback() {
        public ImportMeterRecordService getService() {
            return ImportRecordFragment.this.importService;
        }

        public void onReceiveMessage(String message) {
            Intent intent = new Intent("com.velveria.tdlink.hm2.NFC_READ");
            Bundle bundle = new Bundle();
            bundle.putString("IMPORT_MESSAGE", message);
            // The payload is sent back as buf next to the message.
            bundle.putByteArray("buf", ImportRecordFragment.this.nfcPayload);
            intent.putExtras(bundle);
            ImportRecordFragment.this.importService.sendBroadcast(intent, "com.velveria.permission.TDLINK_PERMISSION");
        }

        // The message is the nfc_write_finish string, which the receiver compares by text to start
        // the finish animation.
        public void onFinish() {
            Intent intent = new Intent("com.velveria.tdlink.hm2.NFC_WRITE");
            Bundle bundle = new Bundle();
            bundle.putString("IMPORT_MESSAGE", ImportRecordFragment.this.getString(R.string.nfc_write_finish));
            intent.putExtras(bundle);
            ImportRecordFragment.this.importService.sendBroadcast(intent, "com.velveria.permission.TDLINK_PERMISSION");
        }

        public void onTimeout(int timeout) {
            // The numeric code is turned into text by ProCheckLogger and sent as NFC_READ, the
            // same action as a normal read message.
            String errorMessage = ProCheckLogger.getErrorLogDescription(timeout);
            Intent intent1 = new Intent("com.velveria.tdlink.hm2.NFC_READ");
            Bundle bundle = new Bundle();
            bundle.putString("IMPORT_MESSAGE", errorMessage);
            intent1.putExtras(bundle);
            ImportRecordFragment.this.importService.sendBroadcast(intent1, "com.velveria.permission.TDLINK_PERMISSION");
        }

        public void onAckReceived(String action) {

            Intent intent = new Intent("com.velveria.tdlink.hm2.NFC_READ");
            Bundle bundle = new Bundle();
            // Every acknowledgement sends the same fixed nfc_ack text as an NFC_READ message.
            bundle.putString("IMPORT_MESSAGE", ImportRecordFragment.this.getString(R.string.nfc_ack));
            intent.putExtras(bundle);
            ImportRecordFragment.this.importService.sendBroadcast(intent, "com.velveria.permission.TDLINK_PERMISSION");
        }
    };

    /**
     * Inner class so it can reach the fragment's views and fields; registered in onStart and
     * unregistered through unregisterStatusReceiver.
     */
    public final class ImportStatusReceiver extends BroadcastReceiver {
        // Updates the UI with the import status sent by the service
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action must carry extras; the count and NFC finish paths also call equals on
            // IMPORT_MESSAGE, so those broadcasts need it set.
            String bundle_msg = intent.getExtras().getString("IMPORT_MESSAGE");
            ImportRecordFragment fragment = ImportRecordFragment.this;
            // Broadcasts arriving while the fragment is not added are ignored, since getString and
            // its views are then not usable.
            if (fragment.isAdded()) {
                boolean rec_msg_A = false;        // show the process description
                boolean rec_msg_mode6 = false;    // show the imported record count
                boolean rec_msg_B = false;        // show the message in a dialog
                boolean rec_finishImport = false; // import is over

                // Communication failures release the binding; on the NFC path they end the import
                // through the finish logic, otherwise the message shows as text and in a dialog.
                if (!action.equals(new String("com.velveria.tdlink.hm2.EXCEED_RETRY_TIMES")) && !action.equals(new String("com.velveria.tdlink.hm2.COMMUICATION_TIMEOUT"))
                        && !action.equals(new String("com.velveria.tdlink.hm2.UNKNOWN_EXCEPTION")) && !action.equals(new String("com.velveria.tdlink.hm2.BT_NOT_ENABLED_EXCEPTION"))) {
                    // Pairing and meter-selection problems show the text and a dialog but keep the
                    // binding.
                    if (!action.equals(new String("com.velveria.tdlink.hm2.NEED_TO_PAIR_DEVICE")) && !action.equals(new String("com.velveria.tdlink.hm2.NEED_TO_SELECT_ONE_METER_TO_IMPORT"))
                            && !action.equals(new String("com.velveria.tdlink.hm2.CONNECTED_METER_NOT_CORRECT")) && !action.equals(new String("com.velveria.tdlink.hm2.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE"))
                            && !action.equals(new String("com.velveria.tdlink.hm2.NOT_SUPPORT_METER"))) {
                        // No records: the message is appended to the log file, the binding
                        // released and the import ended; a log write failure only goes to logcat.
                        if (action.equals(new String("com.velveria.tdlink.hm2.NO_RECORD_TO_IMPORT"))) {
                            try {
                                ProCheckLogger.writeLog(new String[]{bundle_msg});
                            } catch (IOException e) {
                                Log.e("0911", "xxx=" + e.getMessage());
                            }

                            fragment.unbindImportService();
                            if (ImportMeterRecordService.bound) {
                                fragment.unbindImportService();
                            }
                            rec_msg_A = true;
                            rec_finishImport = true;
                        } else if (action.equals(new String("com.velveria.tdlink.hm2.IMPORT_SUCCESSFUL"))) {
                            // With an NFC helper the success text is set but hidden; without one
                            // it shows. This action does not end the import.
                            rec_msg_A = fragment.nfcHelper == null;
                        } else if (action.equals(new String("com.velveria.tdlink.hm2.NOT_SUPPORT_BLUETOOTH"))) {
                            rec_msg_A = true;
                            rec_msg_B = true;
                        } else if (!action.equals(new String("com.velveria.tdlink.hm2.READY_START_IMPORT")) && !action.equals(new String("com.velveria.tdlink.hm2.CONNECTING_METER")) && !action.equals(new String("com.velveria.tdlink.hm2.CONNECT_METER_SUCCESS"))
                                && !action.equals(new String("com.velveria.tdlink.hm2.NFC_LISTEN")) && !action.equals(new String("com.velveria.tdlink.hm2.NFC_READ")) && !action.equals(new String("com.velveria.tdlink.hm2.NFC_WRITE"))) {
                            if (!action.equals(new String("com.velveria.tdlink.hm2.IMPORTING"))) {
                                // Error, failure and total-count responses go to logcat and the
                                // log file and leave the status text hidden.
                                if (action.equals(new String("com.velveria.tdlink.hm2.RESPONSE_ERRCODE"))) {
                                    Log.e("0911", "xxx=" + bundle_msg);
                                    try {
                                        ProCheckLogger.writeLog(new String[]{bundle_msg});
                                    } catch (IOException e) {
                                        Log.e("0911", "xxx=" + e.getMessage());
                                    }
                                } else if (action.equals(new String("com.velveria.tdlink.hm2.INTENT_RESPONSE_FAIL"))) {
                                    Log.e("0911", "xxx=" + bundle_msg);
                                    try {
                                        ProCheckLogger.writeLog(new String[]{bundle_msg});
                                    } catch (IOException e) {
                                        Log.e("0911", "xxx=" + e.getMessage());
                                    }
                                } else if (action.equals(new String("com.velveria.tdlink.hm2.RESPONSE_COUNT_TOTALCOUNT")) || action.equals(new String("com.velveria.tdlink.hm2.INTENT_RESPONSE_QC_COUNT"))) {
                                    Log.e("0911", "xxx=" + bundle_msg);
                                    try {
                                        ProCheckLogger.writeLog(new String[]{bundle_msg});
                                    } catch (IOException e) {
                                        Log.e("0911", "xxx=" + e.getMessage());
                                    }
                                } else if (action.equals(new String("com.velveria.tdlink.hm2.INTENT_RESPONSE_COUNTS"))) {
                                    // Counts only update the record counter; the status text is
                                    // hidden.
                                    rec_msg_mode6 = true;
                                } else if (action.equals(new String("com.velveria.tdlink.hm2.FINISH_IMPORT"))) {
                                    // Normal end: release the binding, show the final text and
                                    // finish.
                                    fragment.unbindImportService();
                                    rec_msg_A = true;
                                    rec_finishImport = true;
                                }
                            }
                        } else {
                            rec_msg_A = true;
                        }
                    } else {
                        rec_msg_A = true;
                        rec_msg_B = true;
                    }
                } else {
                    if (fragment.nfcHelper != null) {
                        fragment.unbindImportService();
                        rec_finishImport = true;
                    } else {
                        fragment.unbindImportService();
                        rec_msg_A = true;
                        rec_msg_B = true;
                    }
                }

                // The text is set even when it is then hidden, so it is already current if a later
                // action shows it.
                fragment.processDescription.setText(bundle_msg);
                if (rec_msg_A) {
                    if (fragment.processDescription.getVisibility() != View.VISIBLE) {
                        fragment.processDescription.setVisibility(View.VISIBLE);
                    }
                } else if (fragment.processDescription.getVisibility() != View.INVISIBLE) {
                    fragment.processDescription.setVisibility(View.INVISIBLE);
                }

                if (rec_msg_mode6) {
                    fragment.countText.setText(bundle_msg);
                    // Singular or plural is chosen from the text itself: "0" and "1" use
                    // importing_record, anything else, such as "12", uses importing_records.
                    if (!bundle_msg.equals("0") && !bundle_msg.equals("1")) {
                        fragment.recordsText.setText(fragment.getString(R.string.importing_records));
                    } else {
                        fragment.recordsText.setText(fragment.getString(R.string.importing_record));
                    }
                }

                // Without NFC the host's finishImport ends the screen at once; with NFC the
                // outcome stays on this screen behind the OK button or the timeout panel.
                if (rec_finishImport) {
                    if (fragment.nfcHelper != null) {
                        int NfcMsgMode = 0;
                        // Outcomes are recognised by comparing the message with localized resource
                        // strings, so the text must match them exactly. Example: nfc_write_finish
                        // gives mode 1 with the flipper, import_successful gives mode 1 with only
                        // OK, nfc_read_timeout gives mode 2, anything else mode 0.
                        if (!bundle_msg.equals(fragment.getString(R.string.import_successful)) && !bundle_msg.equals(fragment.getString(R.string.nfc_write_finish))) {
                            if (bundle_msg.equals(fragment.getString(R.string.nfc_read_timeout))) {
                                NfcMsgMode = 2;
                                // A read timeout shows the timeout panel instead of the OK button,
                                // tags backButton with "0" and turns a mode 2 request into mode 3.
                                fragment.timeoutLayout.setVisibility(View.VISIBLE);
                                fragment.backButton.setTag("0");
                                if (fragment.nfcMode == 2) {
                                    fragment.nfcMode = 3;
                                }
                            } else {
                                NfcMsgMode = 0;
                            }
                        } else {
                            showFinishAnimation(fragment, bundle_msg.equals(fragment.getString(R.string.nfc_write_finish)));
                            NfcMsgMode = 1;
                        }

                        // Only mode 0 reaches this call, which shows just the OK button.
                        if (NfcMsgMode <= 0) {
                            showFinishAnimation(fragment, false);
                        }
                    } else {
                        fragment.callbacks.finishImport();
                    }
                    // Ending actions stop here, before the dialog step.
                    return;
                }

                // Reached only by non-ending actions that asked for a dialog.
                if (rec_msg_B) {
                    fragment.showMessageDialog(bundle_msg);
                }
            }
        }
    }
}
