/*
 * STAND-IN for the SSM app (package com.weldano.ssm), which these machines lack. It is not the
 * SSM app: its RemoteService answers each SSMAIDL call plainly from what it is given and what it
 * holds (forceAppInstall: 0 for an APK file, -2 otherwise), and install() puts com.weldano.ssm,
 * with a launcher activity, into Robolectric's package manager and hands this service's binder
 * to SSMLib's bindService, as the device would.
 */
package com.weldano.ssm.remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import com.weldano.ssm.remoteprotocols.DeviceInfoResponse;
import com.weldano.ssm.remoteprotocols.SSMAIDL;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

public class RemoteService extends Service {
	public static final String PACKAGE = "com.weldano.ssm";

	/** What SSM holds, per calling package where a call names one. */
	public final Map<String, Integer> loginStatus = new HashMap<String, Integer>();
	public final Map<Integer, Integer> hwStates = new HashMap<Integer, Integer>();
	private final Map<String, String> forceStopBlack = new HashMap<String, String>();
	private final Set<String> uninstallBlack = new HashSet<String>();
	public int factoryResetLevel = -1;
	private String serverUrl = "";
	private String ssaid = "";

	/**
	 * Installs com.weldano.ssm with the given versionName and a launcher activity, and makes
	 * bindService to it connect to a new RemoteService.
	 */
	public static RemoteService install(Application app, String versionName) {
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.versionName = versionName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
		packageManager.installPackage(info);
		ComponentName launcher = new ComponentName(PACKAGE, PACKAGE + ".MainActivity");
		packageManager.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packageManager.addIntentFilterForActivity(launcher, filter);

		RemoteService service = Robolectric.setupService(RemoteService.class);
		ShadowApplication shadowApp = shadowOf(app);
		shadowApp.setComponentNameAndServiceForBindService(
				new ComponentName(PACKAGE, RemoteService.class.getName()), service.onBind(null));
		// On a device, unbindService does not call onServiceDisconnected.
		shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
		return service;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private Map<Integer, Integer> control(Map hwTypeMap, Map ctlTypeMap) {
		Map<Integer, Integer> result = new HashMap<Integer, Integer>();
		for (Object hwType : hwTypeMap.keySet()) {
			Integer code = (Integer) hwTypeMap.get(hwType);
			Integer state = (Integer) ctlTypeMap.get(((String) hwType).replace("hwType", "ctlType"));
			hwStates.put(code, state);
			result.put(code, state);
		}
		return result;
	}

	private final SSMAIDL.Stub binder = new SSMAIDL.Stub() {
		public int checkSSMValidation() {
			return 0;
		}

		public int checkV3Validation() {
			return 0;
		}

		public int setLoginStatus(String packageName, int status) {
			loginStatus.put(packageName, status);
			return 0;
		}

		public Map hWControl(Map hwTypeMap, Map ctlTypeMap, Map exceptionAppMap, String packageName) {
			return control(hwTypeMap, ctlTypeMap);
		}

		public Map setHWState(Map hwTypeMap, Map ctlTypeMap, String packageName) {
			return control(hwTypeMap, ctlTypeMap);
		}

		public int forceAppInstall(String apkPath) {
			// SSM installs an APK itself; what is not one (or is missing) it refuses with -2.
			try (ZipFile apk = new ZipFile(apkPath)) {
				return apk.getEntry("AndroidManifest.xml") != null ? 0 : -2;
			} catch (IOException e) {
				return -2;
			}
		}

		public Map getDeviceInfo(List<String> param) {
			Map<String, DeviceInfoResponse> info = new HashMap<String, DeviceInfoResponse>();
			for (String name : param) {
				try {
					info.put(name, new DeviceInfoResponse(String.valueOf(Build.class.getField(name).get(null))));
				} catch (ReflectiveOperationException e) {
					// Not a field of android.os.Build: no answer for it.
				}
			}
			return info;
		}

		public int sendBroadcast(Intent intent) {
			RemoteService.this.sendBroadcast(intent);
			return 0;
		}

		public int setServerUrl(String packageName, String url) {
			serverUrl = url;
			return 0;
		}

		public String getServerUrl() {
			return serverUrl;
		}

		public int setSsmSsaid(String value) {
			ssaid = value;
			return 0;
		}

		public String getSSMSsaid() {
			return ssaid;
		}

		public int requestRemoveSSM(String packageName) {
			// SSM removes itself; the platform then announces the removal.
			shadowOf(getPackageManager()).deletePackage(PACKAGE);
			RemoteService.this.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", PACKAGE, null)));
			return 0;
		}

		public int setForceStopBlack(int type, String packageName, String startClassName) {
			if (type == 1) {
				forceStopBlack.put(packageName, startClassName);
			} else {
				forceStopBlack.remove(packageName);
			}
			return 0;
		}

		public int isForceStopBlack(String packageName) {
			return forceStopBlack.containsKey(packageName) ? 1 : 0;
		}

		public int setUninstallBlackList(int type, String packageName) {
			if (type == 2) {
				uninstallBlack.add(packageName);
			} else {
				uninstallBlack.remove(packageName);
			}
			return 0;
		}

		public int isUninstallBlackList(String packageName) {
			return uninstallBlack.contains(packageName) ? 1 : 0;
		}

		public int requestFactoryReset(int level) {
			factoryResetLevel = level;
			return 0;
		}
	};
}
