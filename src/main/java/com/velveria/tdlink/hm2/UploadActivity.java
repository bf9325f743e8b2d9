/*
 * Hosts the upload fragment and acts as its UploadListener. onUploadStarted and onUploadFinished
 * track the upload in static flags, and the screen is kept awake while the activity is in front.
 * Finishing resets the upload service's state and hands control back to the main activity.
 */
package com.velveria.tdlink.hm2;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ui.UploadFragment;

import ui.UploadListener;

public class UploadActivity extends FragmentActivity implements UploadListener {
	/**
	 * Static, so it outlives recreation of the activity; onStart re-adds keep-screen-on while it
	 * is true.
	 */
	public static boolean uploadInProgress = false;
	/**
	 * True only between onResume and onStop.
	 */
	public static boolean visible = false;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cancels the same notification id that onUploadFinished cancels.
		visible = false;
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
				.cancel(78312013);

		android.content.Intent startIntent = getIntent();
		Bundle startBundle = startIntent.getExtras();

		if (startBundle != null) {
			// When started by the upload service with STATE equal to 10, the finish path runs at
			// once, opening the main activity and finishing this one.
			if (startBundle.getBoolean("START_BY_UPLOAD_SERVICE", false)) {
				int state = startBundle.getInt("STATE", 0);
				if (state == 10) {
					onUploadFinished();
				}
			}
		}

		setContentView(R.layout.fragment_stack);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// After recreation the fragment manager restores the tagged fragment, so it is reattached
		// instead of a second copy being added.
		Fragment uploadFragment = getSupportFragmentManager()
				.findFragmentByTag("FRAGMENT_UPLOAD_DIALOG");
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		if (uploadFragment == null) {
			uploadFragment = new UploadFragment();
			fragmentTransaction.add(R.id.fragment_stack,
					uploadFragment, "FRAGMENT_UPLOAD_DIALOG");
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		} else {
			fragmentTransaction.attach(uploadFragment);
		}

		fragmentTransaction.commit();
	}

	@Override
	public final void onStart() {
		if (uploadInProgress) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		super.onStart();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
	}

	@Override
	public final void onStop() {
		super.onStop();
		visible = false;

		// Lets the screen sleep again once the activity is no longer visible.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public final synchronized void onPause() {
		super.onPause();
	}

	@Override
	public final void onResume() {
		super.onResume();
		visible = true;
	}

	@Override
	public final void releaseKeepScreenOn() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public final void onUploadStarted() {
		uploadInProgress = true;
	}

	@Override
	public final void onUploadFinished() {
		uploadInProgress = false;
		// Resets the upload service's static state before returning to the main activity flagged
		// with BACK_FROM_UPLOAD_ACTIVITY.
		UploadRecordService.uploadState = 0;
		UploadRecordService.uploadMessage = "";
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
				.cancel(78312013);
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.putExtra("BACK_FROM_UPLOAD_ACTIVITY", true);
		startActivity(intent);
		finish();
	}

}
