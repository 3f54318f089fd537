/*
 * Drives SSMLib end to end under Robolectric. RemoteService is first installed as SSM version
 * 6.1.5, then the SSMLib singleton gets a listener and initialize starts the bind. The connection
 * only arrives through the main looper, so the test pumps it by hand until onSSMConnected fires.
 * Only after that are the API calls made and their results printed. syncMySsaid is checked by
 * reading the provider's table directly, and release ends the session.
 */
package com.weldano.ssm.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;

import com.weldano.ssm.lib.SSMLib;
import com.weldano.ssm.lib.SSMLibListener;
import com.weldano.ssm.lib.SSMLibProvider;
import com.weldano.ssm.remote.RemoteService;
import com.weldano.ssm.remoteprotocols.DeviceInfoResponse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SSMLib as an app uses it, on Robolectric's Android, with the SSM app's stand-in
 * (stubs/com/weldano/ssm/remote/RemoteService.java) installed as the device would hold it.
 * Run: mvn -q test -Dtest=SSMLibExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class SSMLibExample {
	/**
	 * Set by the listener on the main looper and read by the pumping loop. It is a field because
	 * the anonymous listener cannot assign a local variable.
	 */
	private boolean connected = false;

	@Test
	public void run() {
		Application app = RuntimeEnvironment.getApplication();
		RemoteService.install(app, "6.1.5");

		SSMLib ssm = SSMLib.getInstance(app);
		ssm.registerSSMListener(new SSMLibListener() {
			public void onSSMConnected() {
				connected = true;
				System.out.println("onSSMConnected, isRemote = " + ssm.isRemote());
			}

			public void onSSMInstalled() {
			}

			public void onSSMRemoved() {
			}

			public void onSSMResult(String key, Object value) {
				System.out.println("onSSMResult " + key + " = " + value);
			}
		});
		System.out.println("initialize = " + ssm.initialize());
		// Each runOneTask runs one queued main-looper task. Without it the bind callback never
		// runs and this loop never ends.
		while (!connected) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}

		System.out.println("checkSSMValidation = " + ssm.checkSSMValidation());
		System.out.println("setLoginStatus(1) = " + ssm.setLoginStatus(1));
		Map<Integer, Integer> control = new HashMap<Integer, Integer>();
		control.put(101, 1);
		control.put(103, 0);
		System.out.println("hWControl(" + control + ") = " + ssm.hWControl(control));
		for (Map.Entry<String, DeviceInfoResponse> item : ssm.getDeviceInfo(Arrays.asList("MODEL", "MANUFACTURER")).entrySet()) {
			System.out.println("getDeviceInfo " + item.getKey() + " = " + item.getValue().getValue());
		}
		System.out.println("setServerUrl(https://ssm.example.com/) = " + ssm.setServerUrl("https://ssm.example.com/"));
		System.out.println("getServerUrl = " + ssm.getServerUrl());

		ssm.syncMySsaid("9774d56d682e549c");
		// Reads every row of the table. The first is the _id 1 row SSMLibProvider creates with the
		// database, and syncMySsaid is expected to have filled its value_1.
		try (Cursor row = app.getContentResolver().query(SSMLibProvider.CONTENT_URI, new String[] { "key_1", "value_1" }, null, null, null)) {
			row.moveToFirst();
			System.out.println("syncMySsaid: SSMLibProvider " + row.getString(0) + " = " + row.getString(1));
		}
		ssm.release();
	}
}
