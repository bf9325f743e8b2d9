/*
 * Shows the progress of a record upload that runs in UploadRecordService, then its outcome in a
 * dialog. onStart registers UploadReceiver for the service's broadcasts. Unless the static service
 * state says the upload is over, it binds the service and spins importCircle; otherwise it unbinds
 * and shows the stored message at once. serviceConnection starts the service's upload thread when
 * none exists, and the receiver maps each broadcast action to changes of processText, a result
 * dialog, error logging or unbinding. The host Activity must implement UploadListener. It is told
 * when the upload starts, when the screen may sleep again and when the user closes the result
 * dialog.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.velveria.tdlink.hm2.R;
import com.velveria.tdlink.hm2.UploadActivity;
import com.velveria.tdlink.hm2.UploadRecordService;

import app.database.UiUtils;
import app.belrorex.ProCheckLogger;
import ui.ImportCallbacks;
import ui.UploadListener;

import java.io.IOException;

public final class UploadFragment extends BaseFragment {
    public ImageView importCircle;
    public RelativeLayout rootLayout;
    /**
     * The host Activity, set in onAttach; showResult and serviceConnection call it.
     */
    public UploadListener callback;
    public TextView processText;
    /**
     * Writes the error logs in UploadReceiver; it is obtained in onCreate.
     */
    public ProCheckLogger uploadHelper;
    public UploadRecordService uploadService;
    /**
     * Non-null only while registered. It is set to null after unregistering, so onStop and
     * onServiceDisconnected do not unregister the same receiver twice.
     */
    public UploadFragment.UploadReceiver uploadReceiver;
    public final UploadKeyListener keyListener = new UploadKeyListener();


    @Override
    public final void onStart() {
        super.onStart();
        // A new receiver on each start pairs with the unregister in onStop.
        uploadReceiver = new UploadFragment.UploadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velveria.tdlink.hm2.UPLOADING");
        filter.addAction("com.velveria.tdlink.hm2.ONE_RECORD_UPLOAD_DONE");
        filter.addAction("com.velveria.tdlink.hm2.UPLOAD_DONE");
        filter.addAction("com.velveria.tdlink.hm2.UPLOAD_FAIL");
        filter.addAction("com.velveria.tdlink.hm2.NO_RECORD_TO_UPLOAD");
        filter.addAction("com.velveria.tdlink.hm2.NO_INTERNET");
        filter.addAction("com.velveria.tdlink.hm2.UPLOAD_PARAMS_ERROR");
        filter.addAction("com.velveria.tdlink.hm2.UPLOAD_EXCEPTION");
        filter.addAction("com.velveria.tdlink.hm2.KEEP_SCREEN_ON");
        filter.addAction("com.velveria.tdlink.hm2.FINISH_UPLOAD");
        filter.addAction("com.velveria.tdlink.hm2.UPLOAD_FAIL_ERRCODE");
        filter.addAction("com.velveria.tdlink.hm2.CONNECT_FAIL");
        // From API 33 the export flag can be passed; RECEIVER_NOT_EXPORTED keeps other apps from
        // sending these internal actions to the receiver.
        if (Build.VERSION.SDK_INT >= 33) {
             this.requireActivity().registerReceiver(uploadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
             this.requireActivity().registerReceiver(uploadReceiver, filter);
        }

        // The upload counts as still running unless uploadState is 10 or uploadMessage equals the
        // success text. The static serviceBound flag prevents a second bind when a binding already
        // exists.
        if (UploadRecordService.uploadState != 10 && !this.getString(R.string.upload_message_upload_successful).equals(UploadRecordService.uploadMessage)) {
            if (!UploadRecordService.serviceBound) {
                Intent intent = new Intent(this.requireActivity(), UploadRecordService.class);
                // Binding through the application context ties the connection to the application
                // rather than the Activity; unbindUploadService uses the same context, as
                // unbinding requires.
                this.requireActivity().getApplicationContext().bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
            this.importCircle.startAnimation(AnimationUtils.loadAnimation(this.requireActivity(), R.anim.rotate_selft));
        } else {
            // The upload is over: any binding is released and the stored message is shown at once,
            // with no spinner.
            this.unbindUploadService();
            this.showResult(UploadRecordService.uploadMessage);
        }

    }

    @Override
    public final void onStop() {
        super.onStop();
        // The result dialog is dismissed by its tag; if the upload is still over, the next onStart
        // shows it again.
        UiUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
        this.importCircle.clearAnimation();
        if (uploadReceiver != null) {
            this.requireActivity().unregisterReceiver(uploadReceiver);
            uploadReceiver = null;
        }

    }

    /**
     * Binding callbacks. The connection is also handed to the service, which keeps a reference to
     * it.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            UploadRecordService boundService = ((UploadRecordService.LocalBinder) service).getService();
            UploadFragment uploadFragment = UploadFragment.this;
            uploadFragment.uploadService = boundService;
            UploadRecordService.serviceBound = true;
            boundService.connection = this;

            // A new UploadThread starts only when the service has none and no upload is running,
            // so binding again during an upload does not start a second one. onUploadStarted is
            // still called on every connection.
            if (boundService.uploadThread == null && !UploadRecordService.isUploading) {
                boundService.uploadThread = boundService.new UploadThread();
                boundService.uploadThread.start();
            }
            uploadFragment.callback.onUploadStarted();
        }

        // The framework calls this when the connection to the service is lost, not after
        // unbindService. The flags are reset so that the next onStart binds again, and the
        // receiver is removed here.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            UploadRecordService.serviceBound = false;
            UploadActivity.uploadInProgress = false;
            UploadFragment uploadFragment = UploadFragment.this;
            if (uploadFragment.uploadReceiver != null) {
                uploadFragment.requireActivity().unregisterReceiver(uploadFragment.uploadReceiver);
                uploadFragment.uploadReceiver = null;
            }
        }
    };

    /**
     * Ends the progress view. It lets the screen sleep, stops the spinner, hides processText and
     * shows an UploadErrorDialog with message under the tag that onStop dismisses. Success and
     * failure messages both come through here.
     */
    public final void showResult(String message) {
        this.callback.releaseKeepScreenOn();
        this.importCircle.clearAnimation();
        this.processText.setVisibility(View.INVISIBLE);
        UploadFragment.UploadErrorDialog uploadErrorDialog = new UploadFragment.UploadErrorDialog();
        Bundle bundle = new Bundle();
        bundle.putString("MESSAGE", message);
        uploadErrorDialog.setArguments(bundle);
        uploadErrorDialog.show(this.getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
    }

    /**
     * Unbinds only when the static flag says bound and this instance holds a service; unbinding a
     * connection that is not bound makes unbindService throw.
     */
    public final void unbindUploadService() {
        if (UploadRecordService.serviceBound && this.uploadService != null) {
            this.requireActivity().getApplicationContext().unbindService(this.serviceConnection);
            UploadRecordService.serviceBound = false;
        }

    }

    /**
     * Fails at attach time with a readable message when the host Activity does not implement
     * UploadListener.
     */
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            this.callback = (UploadListener) activity;
        } catch (ClassCastException e) {
           throw new ClassCastException(activity.toString() + " must implement " + UploadListener.class.getName());
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        this.uploadHelper = ProCheckLogger.getInstance(this.requireActivity());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.upload_record, container, false);
        this.rootLayout = (RelativeLayout) view.findViewById(R.id.root_layout);
        this.importCircle = (ImageView) view.findViewById(R.id.import_circle);
        this.processText = (TextView) view.findViewById(R.id.process_description);
        // Focus on the root layout lets keyListener receive key events. processText starts with
        // the service's last message, so a newly created view shows the current progress.
        this.rootLayout.setFocusableInTouchMode(true);
        this.rootLayout.requestFocus();
        this.processText.setVisibility(View.VISIBLE);
        this.processText.setText(UploadRecordService.uploadMessage);
        this.rootLayout.setOnKeyListener(this.keyListener);
        return view;
    }

    /**
     * Runs on the main thread for each registered action and turns the action into four flags that
     * are applied in a fixed order: visibility, text, dialog, log.
     */
    public final class UploadReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is expected to carry extras; message is null when UPLOAD_MESSAGE is
            // absent.
            String message = intent.getExtras().getString("UPLOAD_MESSAGE");
            // Broadcasts that arrive while the fragment is not added are ignored entirely.
            boolean active = UploadFragment.this.isAdded();
            boolean showProcess, updateMessage, showDialog, logError;
            // For example, UPLOAD_FAIL keeps processText visible, updates it and shows the dialog.
            // UPLOAD_FAIL_ERRCODE only unbinds and logs and leaves the text as it was. An unknown
            // action hides processText and updates its text.
            if (active) {
               if (action.equals("com.velveria.tdlink.hm2.UPLOADING") || action.equals("com.velveria.tdlink.hm2.ONE_RECORD_UPLOAD_DONE")) {
                  showProcess = true;
                  updateMessage = true;
                  showDialog = false;
                  logError = false;
               } else if (action.equals("com.velveria.tdlink.hm2.UPLOAD_DONE") || action.equals("com.velveria.tdlink.hm2.UPLOAD_FAIL")) {
                  showProcess = true;
                  updateMessage = true;
                  showDialog = true;
                  logError = false;
               } else if (action.equals("com.velveria.tdlink.hm2.NO_RECORD_TO_UPLOAD") || action.equals("com.velveria.tdlink.hm2.UPLOAD_PARAMS_ERROR")) {
                  showProcess = false;
                  updateMessage = true;
                  showDialog = true;
                  logError = false;
               } else if (action.equals("com.velveria.tdlink.hm2.UPLOAD_EXCEPTION")) {
                  showProcess = false;
                  updateMessage = true;
                  showDialog = true;
                  logError = true;
               } else if (action.equals("com.velveria.tdlink.hm2.NO_INTERNET")) {
                  showProcess = false;
                  updateMessage = true;
                  showDialog = true;
                  logError = false;
               } else if (action.equals("com.velveria.tdlink.hm2.KEEP_SCREEN_ON")) {
                  showProcess = false;
                  updateMessage = true;
                  showDialog = false;
                  logError = false;
               } else if (action.equals("com.velveria.tdlink.hm2.FINISH_UPLOAD")) {
                  // FINISH_UPLOAD releases the binding without opening a dialog.
                  UploadFragment.this.unbindUploadService();
                  showProcess = false;
                  updateMessage = true;
                  showDialog = false;
                  logError = false;
               } else if (action.equals("com.velveria.tdlink.hm2.UPLOAD_FAIL_ERRCODE")) {
                  UploadFragment.this.unbindUploadService();
                  showProcess = false;
                  updateMessage = false;
                  showDialog = false;
                  logError = true;
               } else if (action.equals("com.velveria.tdlink.hm2.CONNECT_FAIL")) {
                  showProcess = false;
                  updateMessage = true;
                  showDialog = true;
                  logError = false;
               } else {
                  showProcess = false;
                  updateMessage = true;
                  showDialog = false;
                  logError = false;
               }

               // Visibility is changed only when it differs from the current value.
               if (showProcess) {
                    if (UploadFragment.this.processText.getVisibility() != View.VISIBLE) {
                        UploadFragment.this.processText.setVisibility(View.VISIBLE);
                    }
                } else if(UploadFragment.this.processText.getVisibility() != View.INVISIBLE) {
                        UploadFragment.this.processText.setVisibility(View.INVISIBLE);
                    }

                if (updateMessage) {
                    UploadFragment.this.processText.setText(message);
                }
                if (showDialog) {
                    UploadFragment.this.showResult(message);
                }
                // A message that contains the no-mapping text loses its first CRLF and one
                // trailing double CRLF before logging, e.g. "\r\nX\r\n\r\n" becomes "X". Only an
                // IOException from writeLog is caught.
                if (logError) {
                    try {
                        if (message.contains(context.getResources().getString(R.string.upload_message_no_mapping_result))) {
                            message = message.replaceFirst("\r\n", "");
                            if (message.substring(message.length() - 4, message.length()).equals("\r\n\r\n")) {
                                message = message.substring(0, message.length() - 4);
                            }
                        }

                        ProCheckLogger logger = UploadFragment.this.uploadHelper;
                        logger.writeLog(new String[]{message});
                    } catch (IOException e) {
                                e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * Modal result dialog. onCreate reads message from the MESSAGE argument before onCreateDialog
     * uses it, and OK calls the Activity's onUploadFinished. Both the fragment and the dialog are
     * not cancelable, so OK is the only way to close it.
     */
    public static final class UploadErrorDialog extends DialogFragment {
        public String message;

        public UploadListener callback;

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setTitle(R.string.data_upload).setMessage(this.message).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int id) {
                    UploadFragment.UploadErrorDialog.this.callback.onUploadFinished();
                }
            });
            return builder.create();
        }

        @Override
        public final void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                this.callback = (UploadListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement " + ImportCallbacks.class.getName());
            }
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.message = this.requireArguments().getString("MESSAGE");
            setCancelable(false);
        }
    }
}
