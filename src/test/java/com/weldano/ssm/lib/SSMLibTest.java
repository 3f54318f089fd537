/*
 * Exercises SSMLib on a Robolectric application with no SSM service bound. Each test starts from
 * the SSMLib that TestListener.fresh builds. Install state is driven by adding packages to
 * Robolectric's package manager through SystemUtilTest.install. Rooting is driven by the Build
 * tags set with ShadowBuild. The saved SSAID is read back through SSMLibProvider's content URI.
 */
package com.weldano.ssm.lib;

import static com.weldano.ssm.lib.util.SystemUtilTest.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** SSMLib calls that need no SSM service. */
@RunWith(RobolectricTestRunner.class)
public class SSMLibTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private SSMLib ssm;

	@Before
	public void setUp() throws Exception {
		// fresh clears SSMLib's static instance and saved API list, so this test does not get an
		// SSMLib built earlier for another Application.
		ssm = new TestListener().fresh(app);
	}

	@Test
	public void installStateTellsCurrentSsmFromOld() {
		// With no package installed, all three checks report false.
		assertFalse(ssm.isInstalledSSM());
		assertFalse(ssm.isInstalledOldSSM());
		assertFalse(ssm.isOS4PreviousVersion());
		install(app, "com.weldano.ssm", "5.1.38");
		assertTrue(ssm.isInstalledSSM());
		assertFalse(ssm.isInstalledOldSSM());
		// Installing the same package name again with versionName 3.0 replaces 5.1.38, and the
		// package then counts as the old SSM.
		install(app, "com.weldano.ssm", "3.0");
		assertTrue(ssm.isInstalledOldSSM());
		shadowOf(app.getPackageManager()).removePackage("com.weldano.ssm");
		// With com.weldano.ssm removed, com.weldano.ssm_go at 2.0 counts as both installed and
		// old.
		install(app, "com.weldano.ssm_go", "2.0");
		assertTrue(ssm.isInstalledSSM());
		assertTrue(ssm.isInstalledOldSSM());
	}

	private String savedSsaid() {
		// Reads row _id 1 and joins its key_1 and value_1 columns as "key=value". It expects that
		// row to exist, and try-with-resources closes the cursor.
		try (Cursor row = app.getContentResolver().query(SSMLibProvider.CONTENT_URI, null, "_id=?", new String[] { "1" }, null)) {
			row.moveToFirst();
			return row.getString(row.getColumnIndex("key_1")) + "=" + row.getString(row.getColumnIndex("value_1"));
		}
	}

	@Test
	public void syncMySsaidWritesOnlyAChangedSsaid() {
		// Before any sync, the row already holds the key ssmlib_ssaid with an empty value.
		assertEquals("ssmlib_ssaid=", savedSsaid());
		ssm.syncMySsaid("9774d56d682e549c");
		assertEquals("ssmlib_ssaid=9774d56d682e549c", savedSsaid());
		// Neither the upper-case spelling of the saved value nor null changes the row.
		ssm.syncMySsaid("9774D56D682E549C");
		ssm.syncMySsaid(null);
		assertEquals("ssmlib_ssaid=9774d56d682e549c", savedSsaid());
		ssm.syncMySsaid("0123456789abcdef");
		assertEquals("ssmlib_ssaid=0123456789abcdef", savedSsaid());
	}

	@Test
	public void rootedByTestKeysOrARootPackage() {
		assertFalse(ssm.isDeviceRooted());
		// test-keys next to release-keys does not count as rooted; test-keys alone does.
		ShadowBuild.setTags("release-keys,test-keys");
		assertFalse(ssm.isDeviceRooted());
		ShadowBuild.setTags("test-keys");
		assertTrue(ssm.isDeviceRooted());
		ShadowBuild.setTags("release-keys");
		// With release-keys only, an installed eu.chainfire.supersu package is enough for rooted.
		install(app, "eu.chainfire.supersu", "2.82");
		assertTrue(ssm.isDeviceRooted());
	}

	@Test
	public void blinkServiceRunningIsFoundAmongRunningServices() {
		ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName("com.example", "com.example.OtherService");
		shadowOf(manager).setServices(Collections.singletonList(info));
		// A running com.example.OtherService does not count; path.to.package.FlashBlinkService
		// does.
		assertFalse(ssm.isBlinkServiceRunning(app));
		info.service = new ComponentName("path.to.package", "path.to.package.FlashBlinkService");
		assertTrue(ssm.isBlinkServiceRunning(app));
	}
}
