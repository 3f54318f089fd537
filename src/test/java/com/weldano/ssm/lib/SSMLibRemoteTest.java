/*
 * Tests SSMLib against RemoteService installed as the SSM package at chosen versions, with heard
 * counting listener events. connect installs, initializes and idles the main looper so the bind
 * completes. Most tests then call one method and check three things: the return code, what
 * RemoteService recorded, and any result later delivered to onSSMResult. The codes seen here are 0
 * for success, -1 with no connection, -2 for refused input, -4 with no SSM, -6 for version 3.0 and
 * -9 for an out-of-range value.
 */
package com.weldano.ssm.lib;

import static com.weldano.ssm.lib.util.SystemUtilTest.install;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Process;

import com.weldano.ssm.lib.security.SecureVolatileTokenJNI;
import com.weldano.ssm.remote.RemoteService;
import com.weldano.ssm.remoteprotocols.DeviceInfoResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** SSMLib calls through the SSM app's stand-in, bound as the example binds it. */
@RunWith(RobolectricTestRunner.class)
public class SSMLibRemoteTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final TestListener heard = new TestListener();
	private SSMLib ssm;

	/**
	 * Runs every task now due on the main looper, where bind callbacks and retried results arrive.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The stand-in of the given version installed, and SSMLib connected to it. */
	private RemoteService connect(String versionName) throws Exception {
		RemoteService ssmApp = RemoteService.install(app, versionName);
		ssm = heard.fresh(app);
		assertEquals(0, ssm.initialize());
		idle();
		return ssmApp;
	}

	@Test
	public void initializeBindsSsmAndListenersHearIt() throws Exception {
		RemoteService.install(app, "6.1");
		ssm = heard.fresh(app);
		assertEquals(0, ssm.initialize());
		// Until the looper runs, the bind is pending and both doingBind and isRemote are true.
		// Once the connection is delivered, both turn false and the listener hears it once.
		assertTrue(ssm.doingBind());
		assertTrue(ssm.isRemote());
		Intent bind = shadowOf(app).getNextStartedService();
		assertEquals("com.weldano.ssm.remote", bind.getAction());
		assertEquals(new ComponentName("com.weldano.ssm", "com.weldano.ssm.remote.RemoteService"), bind.getComponent());
		// Version 6.1 binds with no extras, unlike 5.1.38 below.
		assertNull(bind.getExtras());
		idle();
		assertEquals(1, heard.connected);
		assertFalse(ssm.doingBind());
		assertFalse(ssm.isRemote());

		ssm.unRegisterSSMListener(heard);
		// A second initialize while bound returns 0 without a new bind, and the unregistered
		// listener hears nothing.
		assertEquals(0, ssm.initialize());
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(1, heard.connected);
	}

	@Test
	public void ssmThatNeedsSvtGetsTheTokenWithTheBind() throws Exception {
		RemoteService.install(app, "5.1.38");
		ssm = heard.fresh(app);
		assertEquals(0, ssm.initialize());
		Intent bind = shadowOf(app).getNextStartedService();
		// The four extras are the token's window minutes, the package name, the token length and
		// the token itself. All must match SecureVolatileTokenJNI.
		assertEquals(SecureVolatileTokenJNI.expirationTimeMinutes, bind.getIntExtra("extra1", 0));
		assertEquals(app.getPackageName(), bind.getStringExtra("extra2"));
		assertEquals(SecureVolatileTokenJNI.outputLen, bind.getIntExtra("extra3", 0));
		assertEquals(SecureVolatileTokenJNI.generateSVT(app.getPackageName()), bind.getStringExtra("extra4"));
		assertEquals(SecureVolatileTokenJNI.outputLen, bind.getStringExtra("extra4").length());
	}

	@Test
	public void initializeRefusesMissingOrOldSsm() throws Exception {
		ssm = heard.fresh(app);
		// -4 without SSM and -6 for version 3.0; neither case starts a bind.
		assertEquals(-4, ssm.initialize());
		RemoteService.install(app, "3.0");
		assertEquals(-6, ssm.initialize());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void bindWithoutAnswerEndsInConnectedAfterFiveSeconds() throws Exception {
		RemoteService.install(app, "6.1");
		// getApplicationContext returns the wrapper itself so SSMLib keeps this context.
		// bindService claims success but never calls back.
		Context silent = new ContextWrapper(app) {
			@Override
			public Context getApplicationContext() {
				return this;
			}

			@Override
			public boolean bindService(Intent service, ServiceConnection connection, int flags) {
				return true;
			}
		};
		ssm = heard.fresh(silent);
		assertEquals(0, ssm.initialize());
		// Nothing is heard at 4999 ms. One more millisecond reaches the 5 s timeout, which reports
		// connected while isRemote stays true.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
		assertEquals(0, heard.connected);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(1, heard.connected);
		assertTrue(ssm.isRemote());
	}

	@Test
	public void callWhileUnboundIsStoredAndReplayedOnReconnect() throws Exception {
		connect("6.1");
		ssm.unbindAIDL();
		assertTrue(ssm.isRemote());
		// While unbound, the call returns -1 at once, is stored, and starts a bind. After idle it
		// is replayed, and its 0 arrives through onSSMResult under checkSSMValidation.
		assertEquals(-1, ssm.checkSSMValidation());
		assertTrue(ssm.doingBind());
		idle();
		assertFalse(ssm.isRemote());
		assertEquals(0, heard.results.get("checkSSMValidation"));
	}

	@Test
	public void lostOrRebuiltConnectionIsBoundAgain() throws Exception {
		connect("6.1");
		// A lost connection and an explicit rebind each bind again. Together with the first
		// connect, that makes three connected events.
		ssm.onServiceDisconnected(null);
		assertTrue(ssm.isRemote());
		assertTrue(ssm.doingBind());
		idle();
		assertFalse(ssm.isRemote());
		ssm.rebindAIDL();
		assertTrue(ssm.isRemote());
		assertTrue(ssm.doingBind());
		idle();
		assertFalse(ssm.isRemote());
		assertEquals(3, heard.connected);
	}

	@Test
	public void releaseDropsReceiversAndListenersAndStopMyAppEndsTheProcess() throws Exception {
		connect("6.1");
		int receivers = shadowOf(app).getRegisteredReceivers().size();
		ssm.release();
		// release drops one receiver and the listener, so the later rebind adds no connected
		// event.
		assertEquals(receivers - 1, shadowOf(app).getRegisteredReceivers().size());
		ssm.rebindAIDL();
		idle();
		assertEquals(1, heard.connected);
		ssm.stopMyApp();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void startSsmOpensItsLauncher() throws Exception {
		heard.fresh(app).startSSM();
		// Nothing is launched without SSM. Once SSM is installed, its MainActivity is started.
		assertNull(shadowOf(app).getNextStartedActivity());
		RemoteService.install(app, "6.1");
		heard.fresh(app).startSSM();
		assertEquals("com.weldano.ssm.MainActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void removedSsmTellsListenersAndForwardsTheWatcher() throws Exception {
		connect("6.1");
		// With the watcher package present, removal tells listeners, leaves SSM uninstalled, and
		// opens the platform uninstaller for the watcher.
		install(app, "com.weldano.ssmwatcher", "1.0");
		ssm.requestRemoveSSM();
		idle();
		assertEquals(1, heard.removed);
		assertFalse(ssm.isInstalledSSM());
		Intent uninstaller = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstaller.getAction());
		assertEquals(Uri.parse("package:com.weldano.ssmwatcher"), uninstaller.getData());
	}

	@Test
	public void removingAnOldSsmOpensThePlatformUninstaller() throws Exception {
		RemoteService.install(app, "3.0");
		// For version 3.0, the uninstaller is opened on the SSM package itself.
		heard.fresh(app).requestRemoveSSM();
		Intent uninstaller = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstaller.getAction());
		assertEquals(Uri.parse("package:com.weldano.ssm"), uninstaller.getData());
	}

	@Test
	public void validationIsAnsweredBySsm() throws Exception {
		assertEquals(-4, heard.fresh(app).checkSSMValidation());
		connect("6.1");
		assertEquals(0, ssm.checkSSMValidation());
		assertEquals(0, ssm.checkV3Validation());
	}

	@Test
	public void loginStatusReachesSsm() throws Exception {
		RemoteService ssmApp = connect("6.1");
		assertEquals(0, ssm.setLoginStatus(1));
		// RemoteService keeps the status under the calling app's package name.
		assertEquals(Integer.valueOf(1), ssmApp.loginStatus.get(app.getPackageName()));
	}

	@Test
	public void hwCodesTravelAsTypePairsAndBack() throws Exception {
		RemoteService ssmApp = connect("6.1");
		Map<Integer, Integer> control = new HashMap<Integer, Integer>();
		control.put(101, 1);
		control.put(109, 0);
		// Both calls answer with the map sent, and setHWState also leaves each state in
		// RemoteService.
		assertEquals(control, ssm.hWControl(control));
		control.put(105, 1);
		assertEquals(control, ssm.setHWState(control));
		assertEquals(Integer.valueOf(1), ssmApp.hwStates.get(105));
	}

	@Test
	public void hwControlGivesUpAfterThreeRetries() throws Exception {
		connect("6.1");
		Map<Integer, Integer> control = new HashMap<Integer, Integer>();
		// A null value gives an empty map at once. After idle, the retried call's empty result
		// reaches onSSMResult.
		control.put(101, null);
		assertTrue(ssm.hWControl(control).isEmpty());
		idle();
		assertEquals(Collections.emptyMap(), heard.results.get("hWControl"));
	}

	@Test
	public void appInstallFallsBackToThePlatformInstaller() throws Exception {
		connect("6.1");
		File apk = temp.newFile("app.apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
		}
		// A zip holding AndroidManifest.xml installs through SSM with no platform screen. A plain
		// text file sends appInstall to the platform installer, using a content URI with a read
		// grant.
		assertEquals(0, ssm.forceAppInstall(apk.getPath()));
		assertNull(shadowOf(app).getNextStartedActivity());

		File notApk = temp.newFile("notes.txt");
		Files.write(notApk.toPath(), "notes".getBytes("UTF-8"));
		assertEquals(0, ssm.appInstall(app, notApk.getPath(), 0));
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
		assertEquals("content", installer.getData().getScheme());
		assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		try (InputStream in = app.getContentResolver().openInputStream(installer.getData())) {
			assertEquals("notes", new String(in.readAllBytes(), "UTF-8"));
		}
	}

	@Test
	public void forceAppInstallReportsARefusalAfterFiveRetries() throws Exception {
		connect("6.1");
		// A missing file gives -2 now. After the retries, the listener gets -2, plus the code and
		// path as strings under forceAppInstallExtra.
		assertEquals(-2, ssm.forceAppInstall("/missing.apk"));
		idle();
		assertEquals(-2, heard.results.get("forceAppInstall"));
		assertArrayEquals(new String[] { "-2", "/missing.apk" }, (String[]) heard.results.get("forceAppInstallExtra"));
	}

	@Test
	public void deviceInfoAnswersEachKnownItem() throws Exception {
		connect("6.1");
		Map<String, DeviceInfoResponse> info = ssm.getDeviceInfo(Arrays.asList("MODEL", "NO_SUCH_ITEM"));
		assertEquals(Build.MODEL, info.get("MODEL").getValue());
		// Unknown item names are left out of the map rather than given an empty value.
		assertFalse(info.containsKey("NO_SUCH_ITEM"));
	}

	@Test
	public void broadcastGoesOutThroughSsmAndOneWithoutActionIsRefused() throws Exception {
		connect("6.1");
		assertEquals(0, ssm.sendBroadcast(new Intent("com.example.PING")));
		assertEquals("com.example.PING", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// An Intent with no action is refused with -2, and the refusal is also reported later
		// through onSSMResult.
		assertEquals(-2, ssm.sendBroadcast(new Intent()));
		idle();
		assertEquals(-2, heard.results.get("sendBroadcast"));
	}

	@Test
	public void serverUrlIsCheckedAndKeptBySsm() throws Exception {
		connect("6.1");
		// The URL is validated: text with a space gives -9, and an empty string gives -2. Once
		// unbound, setting gives -1 and reading gives an empty string.
		assertEquals(0, ssm.setServerUrl("com.example", "https://ssm.example.com"));
		assertEquals("https://ssm.example.com", ssm.getServerUrl());
		assertEquals(-9, ssm.setServerUrl("ssm example"));
		assertEquals(-2, ssm.setServerUrl(""));
		ssm.unbindAIDL();
		assertEquals(-1, ssm.setServerUrl("https://ssm.example.com"));
		assertEquals("", ssm.getServerUrl());
	}

	@Test
	public void ssaidIsKeptBySsm() throws Exception {
		connect("6.1");
		assertEquals(0, ssm.setSsmSsaid("9774d56d682e549c"));
		assertEquals("9774d56d682e549c", ssm.getSSMSsaid());
		// An empty SSAID is refused with -2.
		assertEquals(-2, ssm.setSsmSsaid(""));
	}

	@Test
	public void olderSsmGivesNoServerUrlOrSsaid() throws Exception {
		connect("5.1.100");
		// Version 5.1.100 accepts setServerUrl but keeps nothing, and refuses the SSAID with -2.
		assertEquals(0, ssm.setServerUrl("https://ssm.example.com"));
		assertEquals("", ssm.getServerUrl());
		assertEquals(-2, ssm.setSsmSsaid("9774d56d682e549c"));
		assertEquals("", ssm.getSSMSsaid());
	}

	@Test
	public void blackListsSwitchOnAndOff() throws Exception {
		connect("6.1");
		// The boolean turns each list entry on and off, and the matching is... check then answers
		// 1 or 0.
		assertEquals(0, ssm.setForceStopBlack(true, "com.example", "com.example.Main"));
		assertEquals(1, ssm.isForceStopBlack("com.example"));
		ssm.setForceStopBlack(false, "com.example", null);
		assertEquals(0, ssm.isForceStopBlack("com.example"));
		assertEquals(0, ssm.setUninstallBlackList(true, "com.example"));
		assertEquals(1, ssm.isUninstallBlackList("com.example"));
		ssm.setUninstallBlackList(false, "com.example");
		assertEquals(0, ssm.isUninstallBlackList("com.example"));
	}

	@Test
	public void factoryResetTakesLevelZeroOrOne() throws Exception {
		assertEquals(-1, heard.fresh(app).requestFactoryReset(1));
		RemoteService ssmApp = connect("6.1");
		// -1 without SSM. Level 2 is refused with -9 and leaves RemoteService's level at -1, while
		// level 1 gets through.
		assertEquals(-9, ssm.requestFactoryReset(2));
		assertEquals(-1, ssmApp.factoryResetLevel);
		assertEquals(0, ssm.requestFactoryReset(1));
		assertEquals(1, ssmApp.factoryResetLevel);
	}
}
