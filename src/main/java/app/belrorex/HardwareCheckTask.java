/*
 * Runs one second after a jack plug to check that the audio-jack meter answers. It acts only when
 * the activity's permissionStage is 2. It may first send the user to the notification-policy
 * access screen when the ringer is silent; otherwise it saves unsaved NFC settings, switches to
 * the home tab, shows a check dialog and registers a CheckSource on the AudioLink. Success comes
 * through onReady or an already active link, which posts PluggedTask to set ready; failing that, a
 * 10-second timeout reports hardware not found.
 */
package app.belrorex;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;

import java.util.ArrayList;

import audio.AudioLink;
import chart.ChartController;
import app.ui.NfcSettingFragment;
import app.ui.PagerFragment;
import app.database.UiUtils;

public final class HardwareCheckTask implements Runnable {
    public final PlugListener listener;

    public HardwareCheckTask(PlugListener listener) {
        this.listener = listener;
    }

    // Callback registered on the audio link while the hardware check runs
    public final class CheckSource implements AudioLink.ReadyCallback {
        /**
         * PluggedTask reaches the PlugListener and controller through this reference.
         */
        public final HardwareCheckTask task = HardwareCheckTask.this;

        // The link became active: the meter answered, so the measurement can start
        @Override
        public final void onReady() {
            // Clearing the slot lets a later check register its own callback, since run only
            // registers when the slot is null.
            listener.controller.monitor.callback = null;
            // PluggedTask reads fragments and starts the MeterManager, so it is posted to the UI
            // thread.
            listener.controller.activity.runOnUiThread(new PluggedTask(this));
        }
    }

    @Override
    public final void run() {
        BelroRexController controller = this.listener.controller;
        MainActivity activity = controller.activity;
        // In stage 2, a silent ringer needs notification-policy access. Without that access, the
        // system settings screen opens and this run ends without checking or cancelling anything.
        if (activity.permissionStage == 2) {
            Object systemService = activity.getSystemService(Context.AUDIO_SERVICE);
            boolean allowed = false;
            boolean soundAllowed = ((AudioManager) systemService).getRingerMode() != AudioManager.RINGER_MODE_SILENT;
            if (!soundAllowed) {
                systemService = activity.getSystemService(Context.NOTIFICATION_SERVICE);
                if (!((NotificationManager) systemService).isNotificationPolicyAccessGranted()) {
                    Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
                    activity.startActivity(intent);
                } else {
                    allowed = true;
                }
            } else {
                allowed = true;
            }
            if (!allowed) {
                return;
            }
        }
        BelroRexController outerCtrl = this.listener.controller;
        int stage = outerCtrl.activity.permissionStage;
        // Any stage other than 2 leaves this task doing nothing at all.
        if (stage == 2) {
            AudioLink audioLink = outerCtrl.monitor;
            if (audioLink != null) {
                MainActivity act = outerCtrl.activity;
                // On the settings tab, unsaved NFC setting edits are saved before the tab is
                // switched away below.
                String tabTag = act.tabHost.getCurrentTabTag();
                boolean onSettings = tabTag.equals("TAB_SETTING");
                if (onSettings) {
                    FragmentManager fm = act.getSupportFragmentManager();
                    Object settingFragment = fm.findFragmentByTag("h2");
                    if (settingFragment != null) {
                        Fragment fragment = (Fragment) settingFragment;
                        FragmentManager childFm = fragment.getChildFragmentManager();
                        if (childFm != null) {
                            Object nfcFragment = childFm.findFragmentByTag("k1");
                            if (nfcFragment != null) {
                                NfcSettingFragment nfc = (NfcSettingFragment) nfcFragment;
                                boolean hasChanges = nfc.hasUnsavedChanges();
                                if (hasChanges) {
                                    nfc.saveChanges();
                                }
                            }
                        }
                    }
                }

                String tabTag2 = act.tabHost.getCurrentTabTag();
                boolean onHome = tabTag2.equals("TAB_HOME");
                // Leaving another tab also closes the shared chart dialog, drops its listener and
                // clears the static controller reference, so no chart state survives the switch to
                // home.
                if (!onHome) {
                    TabHost tabHost = act.tabHost;
                    if (tabHost != null) {
                        tabHost.setCurrentTabByTag("TAB_HOME");
                    }
                    ChartController pager = PagerFragment.sharedController;
                    if (pager != null) {
                        synchronized (pager) {
                            pager.dialog.dismiss();
                            if (pager.listener != null) {
                                pager.listener = null;
                            }
                        }
                    }
                    PagerFragment.sharedController = null;
                }

                // The check dialog is shown only when no dialog is open, so an existing message
                // stays on screen instead.
                if (outerCtrl.dialog == null) {
                    String title = act.getString(R.string.confirm);
                    String msg = act.getString(R.string.check_hardware);
                    Dialog dialog = UiUtils.showConfirmDialog(act, title, msg, null);
                    outerCtrl.dialog = dialog;
                }

                AudioLink link = outerCtrl.monitor;
                CheckSource callback = new CheckSource();
                boolean registered = false;
                Object currentCb = link.callback;
                // A callback left by an earlier check is not replaced; in that case this run only
                // arms a new timeout.
                if (currentCb == null) {
                    link.callback = callback;
                    if (!link.playing) {
                        // listen to the jack during the check (the link only watched the plug so far)
                        link.start();
                    }
                    // An already active link means success at once. PluggedTask is posted only
                    // while the jack is still marked plugged, the callback is removed again, and
                    // no timeout is armed.
                    boolean isActive = link.active;
                    if (isActive) {
                        boolean isPlugged = BelroRexController.plugged;
                        if (isPlugged) {
                            PluggedTask pluggedTask = new PluggedTask(callback);
                            activity.runOnUiThread(pluggedTask);
                        }
                        link.callback = null;
                        registered = true;
                    }
                }

                if (!registered) {
                    // Setting checkActive arms the timeout; PlugListener.onUnplugged clears it, so
                    // an unplug within the 10 seconds silences the failure report.
                    outerCtrl.checkActive = true;
                    Handler handler = new Handler();
                    Runnable checkTimeout = new Runnable() {
                        @Override
                        public final void run() {
                            BelroRexController ctrl = HardwareCheckTask.this.listener.controller;
                            boolean active = ctrl.checkActive;
                            // The flag is cleared before reporting, so one arming reports at most
                            // once.
                            if (active) {
                                ctrl.checkActive = false;
                                boolean readyOk = ctrl.ready;
                                // PluggedTask sets ready. If it is still false after 10 seconds,
                                // the meter is treated as absent and plugged is cleared.
                                if (!readyOk) {
                                    BelroRexController.plugged = false;
                                    Dialog existing = ctrl.dialog;
                                    PlugListener parent = HardwareCheckTask.this.listener;
                                    BelroRexController pctrl = parent.controller;
                                    if (existing != null) {
                                        existing.dismiss();
                                        pctrl.dialog = null;
                                    }

                                    AudioLink mon = pctrl.monitor;
                                    ArrayList counts = mon.getCounts();
                                    MainActivity host = pctrl.activity;
                                    String title = host.getString(R.string.hardware_not_found);
                                    // Entries are read as miss, err, noise, volume but printed
                                    // volume first; for counts [3, 1, 0, 12] the detail reads
                                    // volume=12, err=01, miss=03, noise=00. Any other size shows
                                    // the hardware_not_found text as the detail.
                                    int size = counts.size();
                                    String detail;
                                    if (size == 4) {
                                        Object missCount = counts.get(0);
                                        Object errCount = counts.get(1);
                                        Object noiseCount = counts.get(2);
                                        Object vol = counts.get(3);
                                        String fmt = "volume=%02d, err=%02d, miss=%02d, noise=%02d";
                                        detail = String.format(fmt, vol, errCount, missCount, noiseCount);
                                    } else {
                                        detail = title;
                                    }

                                    MainActivity act2 = pctrl.activity;
                                    String msg2 = act2.getString(R.string.hardware_not_found);
                                    DismissCallback cb = new DismissCallback(pctrl);
                                    // When the user dismisses it, DismissCallback closes the
                                    // stored dialog and clears the field.
                                    Dialog newDialog = UiUtils.showConfirmDialog(act2, msg2, detail, cb);
                                    pctrl.dialog = newDialog;
                                    // Removes any still-queued run of the plug-triggered check
                                    // from the controller's handler.
                                    pctrl.handler.removeCallbacks(pctrl.timeoutTask);
                                }
                            }
                        }
                    };
                    // 10000 ms, so the meter has ten seconds after this run to answer.
                    long delay = 10000L;
                    handler.postDelayed(checkTimeout, delay);
                }
            }

            controller = this.listener.controller;
            Handler handler2 = controller.handler;
            Runnable timeout = controller.timeoutTask;
            // onPlugged posts its task as timeoutTask; this drops any queued run of that stored
            // task, while the current run goes on to its end.
            handler2.removeCallbacks(timeout);
        }
    }
}
