package com.pelsatia.publishermobile.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import com.pelsatia.publishermobile.MainActivity;

import java.io.File;

/**
 * This activity downloads a file and starts MainActivity with data set
 * correctly.
 */
public class DownloadActivity extends Activity {

	/**
	 * MainActivity is always started, whether or not the download worked. A failure is passed on
	 * as contentUnavailableUri, not as missing data.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// network downloads are only allowed over wifi
		final boolean allowNetwork = wifiConnected();
		// Android refuses network access on the main thread, so the download runs on its own.
		new Thread(new Runnable() {
			public void run() {
		File temp = DownloadHelper.downloadFile(getIntent().getData(),
				getContentResolver(), getCacheDir(), allowNetwork);
		// start main activity with new data
		Intent intent = new Intent(DownloadActivity.this, MainActivity.class);
		// CLEAR_TASK together with NEW_TASK replaces the current task. MainActivity starts fresh
		// with this data, and Back does not return here.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		if (temp != null)
			intent.setData(Uri.fromFile(temp));
		else
			intent.setData(DownloadHelper.contentUnavailableUri);
		startActivity(intent);
		finish();
			}
		}).start();
	}

	/**
	 * Checks whether wifi is connected
	 * 
	 * @return true if wifi connected, else false
	 */
	private boolean wifiConnected() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// getNetworkInfo returns null on devices without Wi-Fi.
		if (wifi == null) // if no NIC installed
			return false;
		if (wifi.getState() != NetworkInfo.State.CONNECTED)
			return false;
		return true;
	}

}
