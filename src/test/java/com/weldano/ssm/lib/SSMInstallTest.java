/*
 * Tests SSM installation against an SSMServer that serves a temporary file holding the bytes SSM
 * APK. Three flows are covered: asking for the download URL from a reachable and an unreachable
 * server, following startSSMInstaller from dialog to installer intent to cleanup, and a failed
 * download. Worker threads post their results back to the main looper, so each test pumps it with
 * until.
 */
package com.weldano.ssm.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.weldano.ssm.server.SSMServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Installing SSM from the SSM server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SSMInstallTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final TestListener heard = new TestListener();
	private SSMServer server;

	@Before
	public void setUp() throws Exception {
		Path apk = temp.newFile("ssm.apk").toPath();
		Files.write(apk, "SSM APK".getBytes("UTF-8"));
		server = new SSMServer(apk);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** An address where nothing answers. */
	private static String deadUrl() throws Exception {
		// Port 0 picks a free loopback port. The socket closes when the try block ends, so nothing
		// listens at the returned address and connections are refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return "http://127.0.0.1:" + socket.getLocalPort();
		}
	}

	/** Runs the main looper until done holds, for at most 20 s. */
	private static void until(BooleanSupplier done) throws Exception {
		// 2000 rounds of idle plus a 10 ms sleep give the 20 s limit. The sleep lets worker
		// threads progress between passes.
		for (int i = 0; !done.getAsBoolean(); i++) {
			if (i == 2000) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private Bundle askDownloadUrl(String serverUrl) throws Exception {
		// A one-slot array, because the anonymous Handler cannot assign a local. Since the handler
		// uses the main looper, until's idle delivers its message.
		Bundle[] answer = new Bundle[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				answer[0] = msg.getData();
			}
		};
		heard.fresh(app).requestDownloadSSMUrl(handler, serverUrl, 1, "01012345678");
		until(() -> answer[0] != null);
		return answer[0];
	}

	@Test
	public void downloadUrlComesFromTheServer() throws Exception {
		Bundle answer = askDownloadUrl(server.url());
		// A reachable server answers with its base plus /ssm.apk and result 0. An unreachable one
		// gives an empty url and result -1.
		assertEquals(server.url() + "/ssm.apk", answer.getString("url"));
		assertEquals(0, answer.getInt("result"));

		answer = askDownloadUrl(deadUrl());
		assertEquals("", answer.getString("url"));
		assertEquals(-1, answer.getInt("result"));
	}

	@Test
	public void installerDownloadsOpensThePlatformInstallerAndCleansUp() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		heard.fresh(app).startSSMInstaller(activity, server.url() + "/ssm.apk", "SSM", "Downloading SSM", false);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("SSM", shadowOf(dialog).getTitle().toString());
		assertEquals("Downloading SSM", shadowOf(dialog).getMessage().toString());

		// The dialog is dismissed before the installer starts, so it must be closed by the time
		// the activity appears.
		until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertFalse(dialog.isShowing());
		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
		assertEquals("content", installer.getData().getScheme());
		// Reading through the content resolver reaches SSMLibProvider.openFile, which shows the
		// URI maps back to the downloaded bytes.
		try (InputStream in = app.getContentResolver().openInputStream(installer.getData())) {
			assertEquals("SSM APK", new String(in.readAllBytes(), "UTF-8"));
		}
		File apk = new File(installer.getData().getPath());

		// Announcing the SSM package as added should reach the listener once and delete the
		// downloaded APK.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.weldano.ssm")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, heard.installed);
		assertFalse(apk.exists());
	}

	@Test
	public void failedDownloadTellsListeners() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		heard.fresh(app).startSSMInstaller(activity, deadUrl() + "/ssm.apk", "SSM", "Downloading SSM", false);
		// A failed download is reported through onSSMConnected, and no installer is started.
		until(() -> heard.connected > 0);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
