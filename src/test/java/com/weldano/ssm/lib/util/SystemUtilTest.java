/*
 * Checks SystemUtil's version, package, device, preference and file helpers under Robolectric.
 * Packages go into Robolectric's package manager through install. Its ssm helper re-installs
 * com.weldano.ssm with a new versionName, so one test walks the same package through several
 * versions. Build values come from ShadowBuild, and started activities and killed processes are
 * read back from Robolectric shadows. Files live in a TemporaryFolder that the rule removes after
 * each test.
 */
package com.weldano.ssm.lib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class SystemUtilTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();

	/** Puts a package into Robolectric's package manager, as Android holds an installed one. */
	public static void install(Application app, String name, String versionName) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.versionName = versionName;
		// A later call with the same package name replaces the earlier one. The version tests rely
		// on this: 4.0 followed by 3.9 reads as 3.9.
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private void ssm(String versionName) {
		install(app, "com.weldano.ssm", versionName);
	}

	@Test
	public void noSsmPassesNoVersionRule() {
		// With no SSM installed, every version rule is false and checkInstalledSSM gives an empty
		// string.
		assertFalse(SystemUtil.isInstalled(app, "com.weldano.ssm"));
		assertFalse(SystemUtil.isInstalledSSM4(app));
		assertFalse(SystemUtil.isSsmNeedSvt(app));
		assertFalse(SystemUtil.isOverVersionSSM(app, "1"));
		assertEquals("", SystemUtil.checkInstalledSSM(app));
	}

	@Test
	public void ssm4IsMajorFourOrMore() {
		ssm("4.0");
		assertTrue(SystemUtil.isInstalled(app, "com.weldano.ssm"));
		assertTrue(SystemUtil.isInstalledSSM4(app));
		ssm("3.9");
		assertFalse(SystemUtil.isInstalledSSM4(app));
		// A versionName of "v5", and a null one, give false rather than throwing.
		ssm("v5");
		assertFalse(SystemUtil.isInstalledSSM4(app));
		ssm(null);
		assertFalse(SystemUtil.isInstalledSSM4(app));
	}

	@Test
	public void svtIsNeededByOldMinorsOfThreeFourAndFive() {
		// For 5.1 the boundary lies between minors 38 and 64; for major 4 it lies between 2387 and
		// 2388. 3.5 needs SVT, while 4.0-complete and 6.1 do not.
		ssm("5.1.38");
		assertTrue(SystemUtil.isSsmNeedSvt(app));
		ssm("5.1.64");
		assertFalse(SystemUtil.isSsmNeedSvt(app));
		ssm("4.2387");
		assertTrue(SystemUtil.isSsmNeedSvt(app));
		ssm("4.2388");
		assertFalse(SystemUtil.isSsmNeedSvt(app));
		ssm("3.5");
		assertTrue(SystemUtil.isSsmNeedSvt(app));
		ssm("4.0-complete");
		assertFalse(SystemUtil.isSsmNeedSvt(app));
		ssm("6.1");
		assertFalse(SystemUtil.isSsmNeedSvt(app));
	}

	@Test
	public void overVersionComparesMajorFiveMinorsStrictly() {
		// 5.1.522 is the first version tested that supports the server URL. It does not yet
		// support SSAID, which 5.2015 does.
		ssm("5.1.522");
		assertTrue(SystemUtil.isSupportGetSeverUrl(app));
		assertFalse(SystemUtil.isSupportSsaid(app));
		ssm("5.1.521");
		assertFalse(SystemUtil.isSupportGetSeverUrl(app));
		ssm("5.2015");
		assertTrue(SystemUtil.isSupportSsaid(app));
		// A non-numeric threshold gives false.
		assertFalse(SystemUtil.isOverVersionSSM(app, "abc"));
		ssm("4.9999");
		// Below major 5 the result differs by major: 4.9999 is not over "1", while 3.0 is.
		assertFalse(SystemUtil.isOverVersionSSM(app, "1"));
		ssm("3.0");
		assertTrue(SystemUtil.isOverVersionSSM(app, "1"));
		ssm("6.1");
		// 6.1, and X.1 with a non-numeric major, count as over even a threshold of 9999.
		assertTrue(SystemUtil.isOverVersionSSM(app, "9999"));
		ssm("X.1");
		assertTrue(SystemUtil.isOverVersionSSM(app, "9999"));
	}

	@Test
	public void checkInstalledSsmTakesTheFirstInOrder() {
		install(app, "com.weldano.ssmwatcher", "1.0");
		// Where more than one is installed, com.weldano.ssm_go wins over com.weldano.ssm, which
		// wins over com.weldano.ssmwatcher.
		assertEquals("com.weldano.ssmwatcher", SystemUtil.checkInstalledSSM(app));
		ssm("5.1");
		assertEquals("com.weldano.ssm", SystemUtil.checkInstalledSSM(app));
		install(app, "com.weldano.ssm_go", "2.0");
		assertEquals("com.weldano.ssm_go", SystemUtil.checkInstalledSSM(app));
	}

	@Test
	public void manufacturersTypeNeedsTheMatchingBrand() {
		// Robolectric's default Build values map to 0.
		assertEquals(0, SystemUtil.getManufacturersType());
		ShadowBuild.setManufacturer("samsung");
		ShadowBuild.setBrand("samsung");
		assertEquals(1, SystemUtil.getManufacturersType());
		ShadowBuild.setBrand("google");
		// Manufacturer samsung with brand google falls back to 0.
		assertEquals(0, SystemUtil.getManufacturersType());
		ShadowBuild.setManufacturer("LGE");
		ShadowBuild.setBrand("lge");
		// Manufacturer LGE matches brand lge despite the different case.
		assertEquals(2, SystemUtil.getManufacturersType());
		ShadowBuild.setManufacturer("pantech");
		// Manufacturer pantech gives 3 even though the brand is still lge.
		assertEquals(3, SystemUtil.getManufacturersType());
	}

	@Test
	public void forwardUninstallerOpensThePlatformUninstaller() {
		// A null package name starts no activity.
		SystemUtil.forwardUninstaller(app, null);
		assertNull(shadowOf(app).getNextStartedActivity());
		SystemUtil.forwardUninstaller(app, "com.weldano.ssmwatcher");
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, started.getAction());
		// The delete intent carries a package: URI naming the package to remove.
		assertEquals(Uri.parse("package:com.weldano.ssmwatcher"), started.getData());
	}

	@Test
	public void ssmPreferencesKeepAValue() {
		// Before any set, the given default comes back.
		assertEquals("none", SystemUtil.getSSMPreferences(app, SystemUtil.KEY_URL, "none"));
		SystemUtil.setSSMPreferences(app, SystemUtil.KEY_URL, "https://ssm.example.com");
		assertEquals("https://ssm.example.com", SystemUtil.getSSMPreferences(app, SystemUtil.KEY_URL, "none"));
	}

	@Test
	public void deleteDirRemovesATreeAndCopyDuplicatesAFile() throws Exception {
		File dir = temp.newFolder("a");
		File source = new File(dir, "source.bin");
		// The byte 0xff checks that a value above 127 survives the copy unchanged.
		Files.write(source.toPath(), new byte[] { 1, 2, 3, (byte) 0xff });
		// The target's parent folders are made here, before the copy.
		new File(dir, "b/c").mkdirs();
		File copy = new File(dir, "b/c/copy.bin");
		SystemUtil.copy(source, copy);
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));

		// deleteDir gives 1 for an existing tree with nested folders and files, and 0 once the
		// path no longer exists.
		assertEquals(1, SystemUtil.deleteDir(dir.getPath()));
		assertFalse(dir.exists());
		assertEquals(0, SystemUtil.deleteDir(dir.getPath()));
	}

	@Test
	public void selfStopKillsItsOwnProcess() {
		SystemUtil.selfStop();
		// ShadowProcess records the kill rather than ending the test JVM, so the own pid can be
		// checked afterwards.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
