/*
 * Wraps a bound AIDL connection to the SSM core service so the host app can call remote functions
 * through one process-wide object, and reports outcomes to registered listeners. getInstance
 * stores the application context and creates the single instance; initialize checks that a current
 * core package is installed, starts the bind and registers a package-removal receiver. Most remote
 * calls check the binder, call it, and on a retryable failure store the request in savedApiList
 * with a try count, then either rebind or retry. onServiceConnected replays stored requests
 * through runApi, and sendResultAndRemove posts final results to listeners through returnHandler.
 * Other helpers cover downloading the core installer, root detection and syncing an SSAID value
 * through a content provider.
 */
package com.weldano.ssm.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.URLUtil;

import com.weldano.ssm.data.SSMApiData;
import com.weldano.ssm.data.SSMResultData;
import com.weldano.ssm.lib.constants.SSMProtocolParam;
import com.weldano.ssm.lib.net.NetworkConnector;
import com.weldano.ssm.lib.net.RequestQueue;
import com.weldano.ssm.lib.security.SecureVolatileTokenJNI;
import com.weldano.ssm.lib.util.ApplicationManager;
import com.weldano.ssm.lib.util.SystemUtil;
import com.weldano.ssm.remoteprotocols.DeviceInfoResponse;
import com.weldano.ssm.remoteprotocols.ResultCode;
import com.weldano.ssm.remoteprotocols.SSMAIDL;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/***********************************************************
 * SSMLib 
 * 
 * SSMLib 객체를 얻어서 사용, Singleton pattern
 * 리스너를 통해 상태, SSM 결과값 Notify
 ***********************************************************/
@SuppressLint("SdCardPath")
public class SSMLib implements ServiceConnection, ResultCode, SSMProtocolParam{
	private static final String TAG = "SSMLib";
	
	/**
	 * Volatile so the double-checked locking in getInstance never hands another thread a partly
	 * built instance.
	 */
	private static volatile SSMLib uniqueInstance = null;
	/**
	 * Static and replaced on every getInstance call; every method that touches packages, receivers
	 * or the provider reads it, so nothing works until getInstance has run once.
	 */
	private static Context appContext = null;
	
	/**
	 * Proxy for the remote service, set in onServiceConnected and cleared on disconnect or unbind.
	 * Callers test both null and isBinderAlive because a non-null proxy can point at a dead
	 * process.
	 */
	private SSMAIDL ssmAidl = null;
	
	private ApplicationManager appManager = null;
	
	/**
	 * Set only after bindService accepts a request and cleared by onServiceConnected,
	 * onServiceDisconnected, unbindAIDL and rebindAIDL; the bind timeout message does not clear
	 * it.
	 */
	private boolean mDoingBind = false;
	
	/**
	 * What codes posted to libHandler. Its handleMessage does not branch on what, so both codes
	 * end in onSSMConnected callbacks.
	 */
	private static final int STATE_BINDED = 1;
	private static final int STATE_BIND_TIMEOUT = 2;
	
	/**
	 * Target package for the install intent on releases below API 23, where ACTION_VIEW is used
	 * instead of ACTION_INSTALL_PACKAGE.
	 */
	private static final String INSTALL_PKG_NAME = "com.android.packageinstaller";
	/**
	 * checkEngMode compares Build.TAGS to each entry with equals, so the whole tag string must
	 * match an entry exactly.
	 */
	private static final String[] ENGMODE_STRING = { "test-keys" };
	/**
	 * File paths whose existence alone makes checkRootingApk return true; the first hit stops the
	 * scan.
	 */
	private static final String[] ROOTING_APK = {
		"/system/app/SuperUser.apk",
		"/mnt/sdcard/system/app/SuperUser.apk",
		"/system/app/Superuser.apk",
		"/mnt/sdcard/system/app/Superuser.apk",
		"/system/app/su.apk",
		"/mnt/sdcard/system/app/su.apk",
		"/system/app/Spapasu.apk",
		"/mnt/sdcard/system/app/Spapasu.apk"
	};
	
	/**
	 * Paths checked by checkFolder with File.exists; any one present makes it return true.
	 */
	private static final String[] ROOTING_FOLDER = {
		"/system/bin/su",
		"/system/xbin/su",
		"/system/sbin/su",
		"/data/data/com.noshufou.android.su",
		"/mnt/sdcard/system/bin/su",
		"/mnt/sdcard/system/xbin/su",
		"/mnt/sdcard/data/data/com.noshufou.android.su",
		"/sbin/su",
		"/system/su",
		"/system/bin/.ext/.su",
		"/system/user/su-backup",
		"/system/xbin/mu"
	};
	
	/**
	 * Package names checked through PackageManager.getPackageInfo in checkPackage; any one found
	 * counts as a rooting sign.
	 */
	private static final String[] ROOTING_PACKAGE = {
		"com.flywithu.fakeroot",
	    "com.noshufou.android.su",
	    "eu.chainfire.supersu",
	    "com.kingoapp.apk",
	    "com.kingroot.kinguser"
	};
	
	/**
	 * Listeners to notify. Each notify loop iterates over a copy, so a callback that registers or
	 * unregisters does not break the loop that is running.
	 */
	private List<SSMLibListener> ssmListeners = null;
	
	/**
	 * 사용자가 호출한 요청 API 저장 
	 */
	private static final Map<String, SSMApiData> savedApiList = new HashMap<String, SSMApiData>();
	
	/**
	 * SSM V4 서비스가 연결되었을 때, 호출됨
	 */
	public void onServiceConnected(ComponentName className, IBinder service) {
        // Runs on the main thread when the bind succeeds. It clears the bind flag and wraps the
        // binder, then cancels the pending timeout before posting STATE_BINDED, so one bind yields
        // one connected notification instead of two.
        Log.d(TAG, "onServiceConnected()");
        mDoingBind = false;
        ssmAidl = SSMAIDL.Stub.asInterface(service);
        libHandler.removeMessages(STATE_BIND_TIMEOUT); // 메시지 큐 비우기
        libHandler.sendMessage(libHandler.obtainMessage(STATE_BINDED));
        // savedApiList is a static final map and never null; a non-empty map means earlier calls
        // failed or needed a rebind and are waiting for this connection to be replayed.
        if (savedApiList != null && savedApiList.size() > 0) {
        	runApi();
        }
    }

    /**
     * SSM V4 서비스가 해제되었을 때, 호출됨
     */
    public void onServiceDisconnected(ComponentName className) {
    	Log.d(TAG, "onServiceDisconnected()");
    	ssmAidl = null;
    	mDoingBind = false;
    	
    	// Rebinds at once. bindAIDL re-checks the installed packages and returns a code that is
    	// discarded here, so a removed core package only shows up as a failed bind.
    	bindAIDL();
    }
	
	/**
	 * Private so instances come only from getInstance.
	 */
	private SSMLib() {
		ssmListeners = new ArrayList<SSMLibListener>();
	}
	
	/**-------------------------------------------------------------------------------
	 * Library 인스턴스 생성 
	 * 
	 * @param context
	 * @return Unique Library instance (Singleton Pattern)
	 *-------------------------------------------------------------------------------**/
	@SuppressLint("NewApi")
	public static SSMLib getInstance(Context context) {
		// Uses the application context, so a caller passing an Activity is not held by this static
		// field.
		appContext = context.getApplicationContext();
		// The unsynchronized check skips locking once the instance exists; the second check inside
		// the lock stops two threads that both saw null from building two instances.
		if (uniqueInstance == null) { // To reduce synchronized statement in method
            synchronized (SSMLib.class) {
            	if (uniqueInstance == null) {
            		uniqueInstance = new SSMLib();
            	}
            }
        }
		return uniqueInstance;
	}
	
	
	/**-------------------------------------------------------------------------------
	 * SSM 결과를 받을 Listener 등록
	 * 
	 * @param listener
	 *-------------------------------------------------------------------------------**/
	synchronized public void registerSSMListener(SSMLibListener listener) {
		Log.d(TAG, "registerSSMListener");
		// The contains check uses equals, so registering the same listener twice has no effect.
		if (ssmListeners != null && !ssmListeners.contains(listener)) {
			ssmListeners.add(listener);
		}
	}
	
	/**-------------------------------------------------------------------------------
	 * 등록된 SSM 결과 Listener 해제
	 * 
	 * @param listener
	 *-------------------------------------------------------------------------------**/
	synchronized public void unRegisterSSMListener(SSMLibListener listener) {
		if (ssmListeners != null && ssmListeners.contains(listener)) {
			Log.d(TAG, "unRegisterSSMListener");
			ssmListeners.remove(listener);
		}
	}
	
	
	/**-------------------------------------------------------------------------------
	 *  OS4 이전 버전인지 리턴
	 * @return 이전 버전이면 true
	 *-------------------------------------------------------------------------------**/
	public boolean isOS4PreviousVersion() {
		Log.d(TAG, "ssmAidl isOS4PreviousVersion()");
		
		// Returns true only on API levels below 14 (Ice Cream Sandwich).
		boolean returnValue = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			returnValue = false;
		}
		
		return returnValue;
	}
	
	
	/**
	 * SSM Core service 바인딩
	 * SSM Core service 동작 상태 Monitor 설정
	 * @return 0: 성공, -4: SSM 미설치, -6: 구버전 SSM 설치됨, -1: 바인딩 실패
	 * */
	synchronized public int initialize() {
		// Checks run in a fixed order: missing package, then old package, then bind. A device with
		// both a current core and the old package therefore gets OLD_VERSION_INSTALLED and is not
		// bound.
		int result = OK;
		
		if (!isInstalledSSM()) {
			result = NOT_INSTALLED;
		} else if (isInstalledOldSSM()) {
			result = OLD_VERSION_INSTALLED;
		} else {
			// Binds and registers the removal receiver only when there is no live binder, so
			// calling initialize while already connected just returns OK.
			if (ssmAidl == null || (!ssmAidl.asBinder().isBinderAlive())) {
				// OK here only means bindService accepted the request. The proxy arrives later in
				// onServiceConnected, so ssmAidl is still null when initialize returns.
				result = bindAIDL();
				registerActionUninstallMonitor();
			}
		}
		
		Log.d(TAG, "initialize(), result : "+result);
		return result;
	}
	
	
	/**
	 * 등록된 리시버와 리스너 해제
	 * 메인 프로그램 stop 시, 꼭 call 함.
	 * */
	synchronized public void release() {
		Log.d(TAG, "release");
		// Each receiver is nulled after unregistering so a second release does not unregister it
		// again. The service binding itself is left in place.
		if (ssmInstallReceiver != null) {
			appContext.unregisterReceiver(ssmInstallReceiver);
			ssmInstallReceiver = null;
		}
		
		if (ssmUninstallReceiver != null) {
			appContext.unregisterReceiver(ssmUninstallReceiver);
			ssmUninstallReceiver = null;
		}
		
		if (ssmListeners != null) {
			Log.d(TAG, "clear ssmListeners start");
			ssmListeners.clear();
			Log.d(TAG, "clear ssmListeners end");
		}
	}
	
	
	
	private BroadcastReceiver ssmInstallReceiver = null;
	
	/**-------------------------------------------------------
	 * 최신 버전의 SSM Core가 없다면, 최신 버전의 SSM Core를 설치하도록 한다.
	 * 
	 * @param view SSM Core 다운로드 동안 보여줄 Progress dialog 구성을 위한 view
	 *--------------------------------------------------------------*/
	@SuppressWarnings("deprecation")
	synchronized public void startSSMInstaller(Activity view, String downloadUrl, String dialogTitle, String dialogMessage, boolean isSelfKill) {
		// A new ApplicationManager is created per call and reports through installHandler;
		// appManager keeps it so the install receiver can delete the downloaded file later.
		appManager = new ApplicationManager(view, installHandler);
		appManager.startDownloadAndInstall(downloadUrl, dialogTitle, dialogMessage);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		// Package broadcasts carry a package: URI. A filter with no data scheme would not match
		// them, so this scheme is required.
		filter.addDataScheme("package");
		if (ssmInstallReceiver == null) {
			ssmInstallReceiver = new SSMInstallReceiver();
		}
		// The receiver object is reused across calls but registered on every call.
		// SSMInstallReceiver unregisters it once the core package appears.
		appContext.registerReceiver(ssmInstallReceiver, filter);
	}
	
	/**
	 * Registers the same kind of package-scheme filter for ACTION_PACKAGE_REMOVED and reuses one
	 * SSMUninstallReceiver object.
	 */
	private void registerActionUninstallMonitor() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		if (ssmUninstallReceiver == null) {
			ssmUninstallReceiver = new SSMUninstallReceiver();
		}
		appContext.registerReceiver(ssmUninstallReceiver, filter);
	}
	
	
	/**-------------------------------------------------------
	 * 리소스 해제 후 앱을 종료한다.
	 *--------------------------------------------------------------*/
	@SuppressWarnings("deprecation")
	synchronized public void stopMyApp() {
		// Releases receivers and listeners before SystemUtil.selfStop runs, so no callback reaches
		// a stopping app.
		release();
		SystemUtil.selfStop();
	}
	
	
	/**---------------------------------------------------------
	 * SSM Core 앱을 실행한다.
	 *---------------------------------------------------------*/
	public void startSSM() {
		PackageManager manager = appContext.getPackageManager();
		Intent app = manager.getLaunchIntentForPackage("com.weldano.ssm");//Set pkg name
		// getLaunchIntentForPackage returns null when SSM is not installed or has no launcher
		// activity; then nothing is started. Errors from send are ignored.
		if (app == null) {
			return;
		}
		// Adds the launcher category to the launch intent before wrapping it.
		app.addCategory(Intent.CATEGORY_LAUNCHER);
		// FLAG_ONE_SHOT lets the pending intent be sent once; FLAG_IMMUTABLE stops later changes
		// to the wrapped intent.
		PendingIntent go = PendingIntent.getActivity(appContext, 0, app, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		try {
		    go.send();
		} catch (Exception e) {
		    //in case if pendingItent wil not response and throw exception
		}
	}
	
	
	/**---------------------------------------------------------
	 * SSM Core의 설치 여부 체크
	 * @return 설치되어있으면, true; 설치되지 않았다면, false
	 *---------------------------------------------------------*/
	public boolean isInstalledSSM() {
		// Returns true when either the current or the old core package is installed. It also
		// notifies every listener with onSSMConnected when the SSM4 check passes and a live binder
		// exists. Because of this, initialize and bindAIDL fire connected callbacks when called
		// while already bound.
		boolean isInstalled = SystemUtil.isInstalled(appContext, "com.weldano.ssm");
		boolean isInstalledOldplus = SystemUtil.isInstalled(appContext, "com.weldano.ssm_go");
		
		if (SystemUtil.isInstalledSSM4(appContext)) {
			if (ssmAidl != null && ssmAidl.asBinder().isBinderAlive()) {
				if (ssmListeners != null) {
					List<SSMLibListener> dumpList = new ArrayList<SSMLibListener>(ssmListeners);
					Log.d(TAG, "dumpList.size() : "+dumpList.size());
					for (SSMLibListener listener : dumpList) {
						listener.onSSMConnected();
					}
					Log.d(TAG, "isInstalledSSM ssmListeners end");
				}
			}
		}
		
		Log.i(TAG, "isInstalledSSM(), isInstalled:" + isInstalled);
		
		if (isInstalledOldplus || isInstalled) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns true when the old package is present, or when the current package is present but
	 * isInstalledSSM4 rejects it. For example, current package present and SSM4 true with the old
	 * package also present still yields true.
	 */
	public boolean isInstalledOldSSM() {
		boolean isInstalledOldplus = SystemUtil.isInstalled(appContext, "com.weldano.ssm_go");
		boolean isInstalled = SystemUtil.isInstalled(appContext, "com.weldano.ssm");
		
		// "com.weldano.ssm" counts as old only when isInstalledSSM4 says it is not SSM4.
		// "ssm_go" counts as old whenever it is present.
		if (isInstalled) {
			isInstalled = !SystemUtil.isInstalledSSM4(appContext);
		}

		Log.i(TAG, "isInstalledOldSSM(), isInstalled:" + (isInstalledOldplus || isInstalled));
		
		if (isInstalledOldplus || isInstalled) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same install checks as initialize, then an explicit bind. The result is OK when already
	 * bound, when bindService accepts the request, or ERROR_CONNECTION when bindService returns
	 * false or throws.
	 */
	private int bindAIDL() {
		Log.d(TAG, "bindAIDL");
		int result = OK;
		
		if (!isInstalledSSM()) {
			result = NOT_INSTALLED;
		} else if (isInstalledOldSSM()) {
        	result = OLD_VERSION_INSTALLED;
		} else {
			if (ssmAidl == null || (!ssmAidl.asBinder().isBinderAlive())) {
	            Intent intent = new Intent("com.weldano.ssm.remote");

				// Only when SystemUtil reports that the installed core needs it, the intent
				// carries a token generated for this package, plus the package name, expiry and
				// output length, as extras one to four.
				if (SystemUtil.isSsmNeedSvt(appContext)) {
					String authCode = SecureVolatileTokenJNI.generateSVT(appContext.getPackageName());
					
					intent.putExtra("extra1", SecureVolatileTokenJNI.expirationTimeMinutes);
					intent.putExtra("extra2", appContext.getPackageName());
					intent.putExtra("extra3", SecureVolatileTokenJNI.outputLen);
					intent.putExtra("extra4", authCode);
				}
				// Makes the intent explicit. Recent Android releases reject implicit intents in
				// bindService, and that exception is caught below and turned into
				// ERROR_CONNECTION.
				intent.setClassName("com.weldano.ssm", "com.weldano.ssm.remote.RemoteService");
				boolean isSuccess = false;
				try {
					// BIND_AUTO_CREATE starts the service if it is not running. True only means
					// the request was accepted; the connection is delivered later.
					isSuccess = appContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
					isSuccess = false;
				}
				if (isSuccess) {
					result = OK;
					
					mDoingBind = true;
					Log.d(TAG, "bindAIDL mDoingBind = true");
					// After 5000 ms libHandler notifies listeners with onSSMConnected even if no
					// connection came; onServiceConnected removes this message when the bind
					// completes in time.
					libHandler.sendMessageDelayed(libHandler.obtainMessage(STATE_BIND_TIMEOUT), 5000);
				} else {
					result = ERROR_CONNECTION;
				}
			} 
		}
		Log.d(TAG, "bindAIDL(), result : "+result);
		return result;
	}
	
	public void unbindAIDL() {
		Log.d(TAG, "unbindAIDL");
		// Unbinds only when the binder is alive. With a null or dead proxy nothing changes,
		// including mDoingBind.
		if (ssmAidl != null && ssmAidl.asBinder().isBinderAlive()) {
			appContext.unbindService(this);
			ssmAidl = null;
			mDoingBind = false;
		}
	}
	
	/**
	 * Used by every retry path on ERROR_CONNECTION. It drops a live binding first, so the next
	 * onServiceConnected is what replays the stored requests.
	 */
	public void rebindAIDL() {
		Log.d(TAG, "rebindAIDL");
		if (ssmAidl != null && ssmAidl.asBinder().isBinderAlive()) {
			appContext.unbindService(this);
			ssmAidl = null;
			mDoingBind = false;
		}
		bindAIDL();
	}
	
	
	/**
	 * Waits for the core package to be added after startSSMInstaller. On a match it unregisters
	 * itself, deletes the downloaded APK and notifies onSSMInstalled. Other packages are ignored
	 * and leave the receiver registered.
	 */
	public class SSMInstallReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			Log.d(TAG, "SSMInstallReceiver action : "+action);
			// Package broadcasts always carry a package: URI here because the filter requires that
			// scheme; the scheme-specific part is the bare package name.
			String packageName = intent.getData().getSchemeSpecificPart();
			if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
				if ("com.weldano.ssm".equals(packageName)) {
					if (ssmInstallReceiver != null) {
						context.unregisterReceiver(ssmInstallReceiver);
						ssmInstallReceiver = null;
					}
					if (appManager != null) {
						appManager.removeDownloadedFile();
					}
					if (ssmListeners != null) {
						List<SSMLibListener> dumpList = new ArrayList<SSMLibListener>(ssmListeners);
						Log.d(TAG, "dumpList.size() : "+dumpList.size());
						for (SSMLibListener listener : dumpList) {
							listener.onSSMInstalled();
						}
						Log.d(TAG, "isInstalledSSM ssmListeners end");
					}
				}
			}
		}
	}
	
	
	public boolean isBlinkServiceRunning(Context context) {
        // Walks the running-service list, up to Integer.MAX_VALUE entries, and returns true at the
        // first entry whose class name equals the given string.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        Iterator<ActivityManager.RunningServiceInfo> iter = services.iterator();
        ActivityManager.RunningServiceInfo service = null;
        while (iter.hasNext()) {
        	service = iter.next();
            if ("path.to.package.FlashBlinkService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

	
	private BroadcastReceiver ssmUninstallReceiver = null;
	
	/**
	 * Watches for removal of either core package and reports onSSMRemoved to listeners. It is
	 * registered by initialize and re-registered by requestRemoveSSM.
	 */
	public class SSMUninstallReceiver extends BroadcastReceiver {
		@Override
   		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			// getSchemeSpecificPart turns the package: URI into the removed package name, which is
			// compared exactly below.
			String packageName = intent.getData().getSchemeSpecificPart();

			if ( Intent.ACTION_PACKAGE_REMOVED.equals(action) ) {
				// Removing "ssm_go" keeps this receiver registered. Removing "com.weldano.ssm"
				// unregisters it. In both cases the watcher package's uninstaller is opened if
				// that package is present.
				if ( packageName.equals("com.weldano.ssm_go") ) {
					
					if (SystemUtil.isInstalled(context, "com.weldano.ssmwatcher")) { // forward watcher's uninstaller 
						SystemUtil.forwardUninstaller(appContext, "com.weldano.ssmwatcher");
					}
					if (ssmListeners != null) {
						List<SSMLibListener> dumpList = new ArrayList<SSMLibListener>(ssmListeners);
						Log.d(TAG, "dumpList.size() : "+dumpList.size());
						for (SSMLibListener listener : dumpList) {
							listener.onSSMRemoved();
						}
						Log.d(TAG, "SSMUninstallReceiver ssmListeners end");
					}
				} else if ( packageName.equals("com.weldano.ssm") ) {
					Log.d(TAG, "SSMUninstallReceiver : "+action);
					if (ssmUninstallReceiver != null) {
						context.unregisterReceiver(ssmUninstallReceiver);
						ssmUninstallReceiver = null;
					}
					if (ssmListeners != null) {
						List<SSMLibListener> dumpList = new ArrayList<SSMLibListener>(ssmListeners);
						Log.d(TAG, "dumpList.size() : "+dumpList.size());
						for (SSMLibListener listener : dumpList) {
							listener.onSSMRemoved();
						}
						Log.d(TAG, "SSMUninstallReceiver ssmListeners end");
					}
					
					if (SystemUtil.isInstalled(context, "com.weldano.ssmwatcher")) { // forward watcher's uninstaller 
						SystemUtil.forwardUninstaller(appContext, "com.weldano.ssmwatcher");
                    }
				}
			}
   		}
		
	}
	
	/**
	 * SSM Core의 remote service와 연결되어 있지 않은지 확인 
	 * @return 연결되어 있지 않으면 true
	 * */
	public boolean isRemote() {
		// Returns true when there is no usable connection, either because the proxy is null or
		// because its process has died.
		if (ssmAidl == null || (!ssmAidl.asBinder().isBinderAlive())) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Created with the no-argument Handler constructor, so it runs on the looper of the thread
	 * that built the instance. Any non-null message, whether the bind succeeded or timed out,
	 * results in onSSMConnected.
	 */
	private Handler libHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
        	if (msg == null) {
        		return;
        	}
        	Log.d(TAG, "libHandler message : "+msg.what);
        	if (ssmListeners != null) {
				List<SSMLibListener> dumpList = new ArrayList<SSMLibListener>(ssmListeners);
				Log.d(TAG, "dumpList.size() : "+dumpList.size());
				for (SSMLibListener listener : dumpList) {
					listener.onSSMConnected();
				}
				Log.d(TAG, "libHandler ssmListeners end");
			}
        }
    };
    
    /**
     * Receives status codes from ApplicationManager. Only ERROR is acted on, and it is reported to
     * listeners as onSSMConnected; every other code is only logged.
     */
    private Handler installHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
        	int result = msg.what;
        	Log.d(TAG, "installHandler message : "+msg.what);
        	if (ERROR == result) {
        		if (ssmListeners != null) {
        			List<SSMLibListener> dumpList = new ArrayList<SSMLibListener>(ssmListeners);
					Log.d(TAG, "dumpList.size() : "+dumpList.size());
					for (SSMLibListener listener : dumpList) {
						listener.onSSMConnected();
					}
					Log.d(TAG, "installHandler ssmListeners end");
        		}
        	}
        }
    };
    
    
    /**
     * Delivers results queued by sendResultAndRemove. Messages without a Bundle are dropped;
     * otherwise the SSMResultData under "value" is passed to each listener.
     */
    private Handler returnHandler = new Handler() {
        public void handleMessage(Message msg) {
        	
        	if (msg == null) {
        		return;
        	}
        	
        	Bundle bundle = msg.getData();
        	if (bundle == null) {
        		return;
        	}
        	
			SSMResultData data = bundle.getParcelable("value");
        	Log.d(TAG, "returnHandler message : "+msg.what);
        	if (ssmListeners != null) {
        		List<SSMLibListener> dumpList = new ArrayList<SSMLibListener>(ssmListeners);
				Log.d(TAG, "dumpList.size() : "+dumpList.size());
				for (SSMLibListener listener : dumpList) {
					// forceAppInstall results are a String[] of code and path, which produce two
					// callbacks. For example, {"3", "/sdcard/a.apk"} gives
					// onSSMResult("forceAppInstall", 3) and then
					// onSSMResult("forceAppInstallExtra", the array). A non-numeric first element
					// makes parseInt throw.
					if (data.getKey() != null && "forceAppInstall".equals(data.getKey())) {
						String[] values = (String[])data.getValue();
						
						Log.d(TAG, "returnHandler KEY_FORCE_APP_INSTALL_EXTRA : values[0] = "+Integer.parseInt(values[0]));
						Log.d(TAG, "returnHandler KEY_FORCE_APP_INSTALL_EXTRA : values[1] = "+values[1]);
						listener.onSSMResult("forceAppInstall", Integer.parseInt(values[0]));
						listener.onSSMResult("forceAppInstallExtra", values);
					} else {
						listener.onSSMResult(data.getKey(), data.getValue());
					}
					
				}
				Log.d(TAG, "returnHandler ssmListeners end");
			}
        }
    };
    
    /**
     * 저장된 요청의 재시도 횟수
     * @param key 요청하는 api의 key
     * @return 다음 시도 횟수
     */
    private int getTryCount(String key) {
    	// Returns 1 when nothing is stored, else the stored count plus one. Callers store the
    	// count on each failure, so three failures store 1, 2 and 3, and the fourth failure reads
    	// 4, which passes the limit of 3 and is reported.
    	int resultValue = 1;
    	if (savedApiList.containsKey(key)) {
    		SSMApiData data = savedApiList.get(key);
    		resultValue = data.getCntNumber() + 1;
    	}
    	return resultValue;
    }
    
    /**
     * 저장된 요청이 있으면 결과를 리스너에 전달하고, 요청을 제거
     * @param type 요청하는 api의 key
     * @param value 요청 결과 값
     */
    public void sendResultAndRemove(String type, Object value) {
    	// Posts a result only when the key is already stored, that is, when the request failed at
    	// least once. A call that succeeds on its first try returns its value directly and never
    	// reaches the listeners.
    	if (savedApiList.containsKey(type)) {
			Bundle bundle = new Bundle();
            SSMResultData data = new SSMResultData(type, value);
            
            // For forceAppInstall the value must be the String[] of code and path built by
            // forceAppInstall, because returnHandler casts it back to that type.
            if (type.equals("forceAppInstall")) {
            	String[] valueExtra = (String[])value;
            	data = new SSMResultData(type, valueExtra);
            }

			bundle.putParcelable("value", data);
			Message message = returnHandler.obtainMessage();
			message.setData(bundle);
			returnHandler.sendMessage(message);
		}
        // Removes the key whether or not anything was posted, which ends the retry chain for that
        // request.
        savedApiList.remove(type);
    }
    
    synchronized public int checkSSMValidation() {
		
    	Log.d(TAG, "ssmAidl checkSSMValidation()");
    	// ERROR_CONNECTION stays the result when the packages pass the checks but no live binder
    	// exists.
    	int result = ERROR_CONNECTION;
    	
    	if (!SystemUtil.isInstalled(appContext, "com.weldano.ssm") 
    			&& !SystemUtil.isInstalled(appContext, "com.weldano.ssm_go")) {
    		result = NOT_INSTALLED;
    	} else if (isInstalledOldSSM()) {
    		result = OLD_VERSION_INSTALLED;
    	} else {
    		if (ssmAidl != null && ssmAidl.asBinder().isBinderAlive()) {
    			try {
    				result = ssmAidl.checkSSMValidation();
    			} catch (RemoteException re) {
    				Log.e(TAG, "ssmAidl onClick() - RemoteException !! ");
    				re.printStackTrace();
    				result = ERROR;
    			} catch (Exception e) {
    				Log.e(TAG, "ssmAidl onClick() - Exception !! ");
    				e.printStackTrace();
    				result = ERROR;
    			}
    		}
    	}
    	
    	int tryCnt = getTryCount("checkSSMValidation");
    
    	// ERROR, FAILED and ERROR_CONNECTION are retried up to three times. A connection error
    	// stores the request and rebinds, so the caller gets ERROR_CONNECTION now and the real
    	// result later through listeners once onServiceConnected replays it. Other errors retry at
    	// once by recursion.
    	if ((result == ERROR) || (result == FAILED)  || (result == ERROR_CONNECTION)) { // 접속 실패, 파라미터 오류, 연결 오류(재실행 가능)
    		if (tryCnt > 3) {
            	sendResultAndRemove("checkSSMValidation", result);
            } else {
            	SSMApiData data = new SSMApiData(tryCnt, "");
            	savedApiList.put("checkSSMValidation", data);
            	
            	if (result == ERROR_CONNECTION) {
            		rebindAIDL();
    			} else {
    				// The method is synchronized, and the lock is reentrant for the same thread,
    				// so this recursive call does not deadlock. Each level stores a higher count
    				// until the limit ends the chain.
    				result = checkSSMValidation();
    			}
            } 
        } else {
            sendResultAndRemove("checkSSMValidation", result);
        }
        Log.d(TAG, "checkSSMValidation(), result:" + result);
        return result;
	}
	
	
	
    synchronized public int checkV3Validation()
    {
    	// Same store, retry and report pattern as checkSSMValidation, but without the package
    	// checks, so an uninstalled core simply gives ERROR_CONNECTION.
    	Log.d(TAG, "ssmAidl checkV3Validation()");

		int result = ERROR_CONNECTION;
		if (ssmAidl != null && ssmAidl.asBinder().isBinderAlive()) {
			try {
				result = ssmAidl.checkV3Validation();
			} catch (RemoteException re) {
				Log.e(TAG, "ssmAidl onClick() - RemoteException !! ");
				re.printStackTrace();
				result = ERROR;
			} catch (Exception e) {
				Log.e(TAG, "ssmAidl onClick() - Exception !! ");
				e.printStackTrace();
				result = ERROR;
			}
		}
		
		if ((result == ERROR) || (result == FAILED)  || (result == ERROR_CONNECTION)) { // 접속 실패, 파라미터 오류, 연결 오류(재실행 가능)
			int tryCnt = getTryCount("checkV3Validation");
			if (tryCnt > 3) {
				sendResultAndRemove("checkV3Validation", result);
			} else {
				SSMApiData data = new SSMApiData(tryCnt, "");
		        savedApiList.put("checkV3Validation", data);
		        
		        if (result == ERROR_CONNECTION) {
					rebindAIDL();
				} else {
					result = checkV3Validation();
				}
			}
		} else {
			sendResultAndRemove("checkV3Validation", result);
		}

		Log.d(TAG, "checkV3Validation(), result:" + result);

		return result;
	}
    
    synchronized public int setLoginStatus(int loginStatus)
	{
    	// Sends this app's package name with the status. The status is stored with the try count
    	// so runApi can replay it unchanged after a rebind.
    	Log.d(TAG, "ssmAidl setLoginStatus()");

		int result = ERROR_CONNECTION;
		if (ssmAidl != null && ssmAidl.asBinder().isBinderAlive()) {
			try {
				result = ssmAidl.setLoginStatus(appContext.getPackageName(), loginStatus);
			} catch (RemoteException re) {
				Log.e(TAG, "ssmAidl onClick() - RemoteException !! ");
				re.printStackTrace();
				result = ERROR;
			} catch (Exception e) {
				Log.e(TAG, "ssmAidl onClick() - Exception !! ");
				e.printStackTrace();
				result = ERROR;
			}
		}
		
		if ((result == ERROR) || (result == FAILED)  || (result == ERROR_CONNECTION)) { // 접속 실패, 파라미터 오류, 연결 오류(재실행 가능)
			int tryCnt = getTryCount("setLoginStatus");
			if (tryCnt > 3) {
				sendResultAndRemove("setLoginStatus", result);
			} else {
				SSMApiData data = new SSMApiData(tryCnt, loginStatus);
				savedApiList.put("setLoginStatus", data);
				
				if (result == ERROR_CONNECTION) {
					rebindAIDL();
				} else {
					result = setLoginStatus(loginStatus);
				}
			}
		} else {
			sendResultAndRemove("setLoginStatus", result);
		}

		Log.d(TAG, "setLoginStatus(), result:" + result);

		return result;
	}
    
    synchronized public Map<Integer, Integer> hWControl(Map<Integer, Integer> controlItemMap)
	{
    	// Returns the map from the remote call, or an empty map when the call never happened. Any
    	// return from the remote counts as OK, so only a missing binder or an exception leads to a
    	// retry.
    	Log.d(TAG, "ssmAidl hWControl()");

		int resultCode = ERROR_CONNECTION;
		Map<Integer, Integer> result  = new HashMap<Integer, Integer>();
		if (ssmAidl != null && ssmAidl.asBinder().isBinderAlive()) {
			try {
				Iterator<Integer> iter = controlItemMap.keySet().iterator();
				Map<String, Integer> hwTypeMap = new HashMap<String, Integer>();
				Map<String, Integer> ctlTypeMap = new HashMap<String, Integer>();
				String hwType = "";
				int hwCode = 0;
				String ctlType = "";
				int ctlCode = 0;
				
				// Splits each entry into two string-keyed maps. For example, {101 → 5} becomes
				// hwTypeMap {"hwType1" → 101} and ctlTypeMap {"ctlType1" → 5}. Codes outside
				// 101–109 all map to the key "", so the last one of them overwrites the earlier
				// ones.
				while ( iter.hasNext() ) {
					hwCode = iter.next();
					hwType = getHWCtlType(hwCode, true);
					ctlType = getHWCtlType(hwCode, false);
					hwTypeMap.put(hwType, hwCode);
					// Unboxes the map value. A null value throws here and is caught below as
					// ERROR.
					ctlCode = controlItemMap.get(hwCode);
					ctlTypeMap.put(ctlType, ctlCode);
				}
				
				// Always sent empty to the remote call.
				Map<String, String> exceptionAppMap = new HashMap<String, String>();
				
				result = ssmAidl.hWControl(hwTypeMap, ctlTypeMap, exceptionAppMap, appContext.getPackageName());
				resultCode = OK;
			} catch (RemoteException re) {
				Log.e(TAG, "ssmAidl onClick() - RemoteException !! ");
				re.printStackTrace();
				resultCode = ERROR;
			} catch (Exception e) {
				Log.e(TAG, "ssmAidl onClick() - Exception !! ");
				e.printStackTrace();
				resultCode = ERROR;
			}
		}
		
		if ((resultCode == ERROR) || (resultCode == FAILED)  || (resultCode == ERROR_CONNECTION)) { // 접속 실패, 파라미터 오류, 연결 오류(재실행 가능)
			int tryCnt = getTryCount("hWControl");
			if (tryCnt > 3) {
				// When the limit is reached, listeners get the map as it stood, which is empty if
				// the remote call never returned.
				sendResultAndRemove("hWControl", result);
			} else {
				SSMApiData data = new SSMApiData(tryCnt, controlItemMap);
				savedApiList.put("hWControl", data);
				
				if (resultCode == ERROR_CONNECTION) {
					rebindAIDL();
				} else {
					result = hWControl(controlItemMap);
				}
			}
		} else {
			sendResultAndRemove("hWControl", result);
		}
		
		Log.d(TAG, "hWControl(), result:" + result);

		return result;
	}
	
	/**
	 * Maps codes 101 to 109 to numbered key names, with the hwType or ctlType prefix chosen by the
	 * flag. Any other code returns an empty string.
	 */
	private String getHWCtlType(int hwCode, boolean isHWType) {
		String type = "";
		
		switch (hwCode) {
			case 101: {
				type = isHWType ? "hwType1" : "ctlType1";
			} break;
			
			case 102: {
				type = isHWType ? "hwType2" : "ctlType2";
			} break;
			
			case 103: {
				type = isHWType ? "hwType3" : "ctlType3";
			} break;
			
			case 104: {
				type = isHWType ? "hwType4" : "ctlType4";
			} break;
			
			case 105: {
				type = isHWType ? "hwType5" : "ctlType5";
			} break;
			
			case 106: {
				type = isHWType ? "hwType6" : "ctlType6";
			} break;
			
			case 107: {
				type = isHWType ? "hwType7" : "ctlType7";
			} break;
			
			case 108: {
				type = isHWType ? "hwType8" : "ctlType8";
			} break;
			
			case 109: {
				type = isHWType ? "hwType9" : "ctlType9";
			} break;
		}
		
		return type;
	}
	
	synchronized public int forceAppInstall(String apkPath)
	{
		Log.d(TAG, "ssmAidl forceAppInstall()");
		
		// Same pattern as the other calls, but it allows up to five stored attempts (tryCnt above
		// 5) before reporting. It reports a String[] of the code and the APK path instead of a
		// bare int.
		int result = ERROR_CONNECTION;
		
		if (ssmAidl != null && ssmAidl.asBinder().isBinderAlive()) {
			try {
				result = ssmAidl.forceAppInstall(apkPath);
			} catch (RemoteException re) {
				Log.e(TAG, "ssmAidl onClick() - RemoteException !! ");
				re.printStackTrace();
				result = ERROR;
			} catch (Exception e) {
				Log.e(TAG, "ssmAidl onClick() - Exception !! ");
				e.printStackTrace();
				result = ERROR;
			}
		}
		
		// Built before the retry decision so every reporting branch sends the same code and path
		// pair that returnHandler expects.
		String[] results = new String[2];
		results[0] = String.valueOf(result);
		results[1] = apkPath;
		
		if ((result == ERROR) || (result == FAILED)  || (result == ERROR_CONNECTION)) {
			int tryCnt = getTryCount("forceAppInstall");
		  
			Log.d(TAG, "ssmAidl forceAppInstall() : tryCnt : "+tryCnt);
			if (tryCnt > 5) {
				sendResultAndRemove("forceAppInstall", results);
			} else {
				SSMApiData data = new SSMApiData(tryCnt, apkPath);
				savedApiList.put("forceAppInstall", data);
				
				if (result == ERROR_CONNECTION) { // time out
	        		rebindAIDL();
	        	} else if (result == OK) { // success
	        		sendResultAndRemove("forceAppInstall", results);
	        	} else {
	    			result = forceAppInstall(apkPath);
	    		}
			}
		} else {
			sendResultAndRemove("forceAppInstall", results);
		}

		Log.d(TAG, "forceAppInstall(), result:" + result);
		
		return result;
	}
	
	/**
	 * api, internal 설치, 엔터프라이즈 설치 결정
	 * @param context
	 * @param apkPath
	 * @param activityRequestCode
	 */
	synchronized public int appInstall(Context context, String apkPath, int activityRequestCode)
	{
		// Only ERROR_CONNECTION is stored and retried, up to three times. If the remote install
		// returns FAILED, it starts the system installer through installApplication with request
		// code 0 and reports OK, so any later install outcome is not seen here.
		Log.d(TAG, "ssmAidl appInstall()");
		
		int result = ERROR_CONNECTION;
		
		if (ssmAidl != null && ssmAidl.asBinder().isBinderAlive()) {
			try {
				result = ssmAidl.forceAppInstall(apkPath);
				Log.d(TAG, "ssmAidl result : "+result);
				if (result == FAILED) {
					Log.d(TAG, "ssmAidl try enterprise install : ");
					installApplication(context, apkPath, 0);
					result = OK;
				}
			} catch (RemoteException re) {
				Log.e(TAG, "ssmAidl onClick() - RemoteException !! ");
				re.printStackTrace();
				result = ERROR;
			} catch (Exception e) {
				Log.e(TAG, "ssmAidl onClick() - Exception !! ");
				e.printStackTrace();
				result = ERROR;
			}
		}

		if (result == ERROR_CONNECTION) { // time out
			int tryCnt = getTryCount("appInstall");
			if (tryCnt > 3) {
				sendResultAndRemove("appInstall", result);
			} else {
				SSMApiData data = new SSMApiData(tryCnt, apkPath);
				savedApiList.put("appInstall", data);
				rebindAIDL();
			}
		} else {
			sendResultAndRemove("appInstall", result);
		}

		Log.d(TAG, "appInstall(), result:" + result);
		
		return result;
	}
	
	private void installApplication(Context a_oContext, String a_sFilePath, int a_nActivityRequestCode)
	{
		Log.d(TAG,"[applicationInstall] -> a_sFilePath = " + a_sFilePath);
		Log.d(TAG,"[applicationInstall] -> a_nActivityResultCode = " + a_nActivityRequestCode);
		
		// A missing file ends the call silently, without starting the installer and without a
		// result for the caller.
		File apkFile = new File(a_sFilePath);
        if (!apkFile.exists()) {
        	Log.d(TAG,"[applicationInstall] -> Not exists File");
        	return ;
        }
        
        Intent oIntent = null;
        // API 23 and up use ACTION_INSTALL_PACKAGE. Older releases use ACTION_VIEW aimed at the
        // package installer app.
        if(Build.VERSION.SDK_INT >= 23){
        	oIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        } else {
        	oIntent = new Intent(Intent.ACTION_VIEW);
        	oIntent.setPackage(INSTALL_PKG_NAME);
        }
    	// The APK goes out as a provider URI with a read grant, so the installer can open it
    	// without direct file access.
    	oIntent.setDataAndType(SSMLibProvider.getFileUri(apkFile), "application/vnd.android.package-archive");
    	oIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    	if (a_oContext instanceof Activity) {
    		Activity activity = (Activity)a_oContext;
    		if(a_nActivityRequestCode > 0) {
    			// These flag constants are separate bits, so adding them gives the same value as
    			// OR-ing them.
    			oIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP + Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    			activity.startActivityForResult(oIntent, a_nActivityRequestCode);
    		} else {
    			oIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP + Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    			activity.startActivity(oIntent);
    		}
    	} else {
    		// A non-Activity context needs FLAG_ACTIVITY_NEW_TASK; without it startActivity
    		// throws.
    		oIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP + Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    		a_oContext.startActivity(oIntent);
    	}
	}
	
	
	synchronized public Map<String, DeviceInfoResponse> getDeviceInfo(List<String> param)
	{
		Log.d(TAG, "ssmAidl getDeviceInfo()");

		// Unlike the other calls, exceptions here become FAILED rather than ERROR. Both are still
		// retried by direct recursion, and the result falls back to an empty map.
		int resultCode = ERROR_CONNECTION;
		Map<String, DeviceInfoResponse> resultValue = new HashMap<String, DeviceInfoResponse>();
		if (ssmAidl != null && ssmAidl.asBinder().isBinderAlive()) {
			try {
				resultValue = ssmAidl.getDeviceInfo(param);
				resultCode = OK;
			} catch (RemoteException re) {
				Log.e(TAG, "getDeviceInfo onClick() - RemoteException !! ");
				re.printStackTrace();
				resultCode = FAILED;
			} catch (Exception e) {
				Log.e(TAG, "getDeviceInfo onClick() - Exception !! ");
				e.printStackTrace();
				resultCode = FAILED;
			}
		}
		
		if ((resultCode == ERROR) || (resultCode == FAILED)  || (resultCode == ERROR_CONNECTION)) { // 접속 실패, 파라미터 오류, 연결 오류(재실행 가능)
			int tryCnt = getTryCount("getDeviceInfo");
			if (tryCnt > 3) {
				sendResultAndRemove("getDeviceInfo", resultValue);
			} else {
				SSMApiData data = new SSMApiData(tryCnt, param);
				savedApiList.put("getDeviceInfo", data);
				
				if (resultCode == ERROR_CONNECTION) {
					rebindAIDL();
				} else {
					resultValue = getDeviceInfo(param);
				}
			} 
		} else {
			sendResultAndRemove("getDeviceInfo", resultValue);
		}

		Log.d(TAG, "getDeviceInfo(), result : "+resultValue.size());

		return resultValue;
	}
	
	
	synchronized public int sendBroadcast(Intent intent)
	{
		Log.d(TAG, "ssmAidl sendBroadcast()");

		// An intent that is null, has no action or has an empty action is rejected locally as
		// FAILED. It is still retried, and the retry goes through runApi, which also replays every
		// other stored request in priority order.
		int result = ERROR_CONNECTION;
		
		if (ssmAidl != null && ssmAidl.asBinder().isBinderAlive()) {
			try {
				if (intent != null && intent.getAction() != null && !intent.getAction().equals("")) {
					result = ssmAidl.sendBroadcast(intent);
				} else {
					result = FAILED;
				}
			} catch (RemoteException re) {
				Log.e(TAG, "ssmAidl onClick() - RemoteException !! ");
				re.printStackTrace();
				result = ERROR;
			} catch (Exception e) {
				Log.e(TAG, "ssmAidl onClick() - Exception !! ");
				e.printStackTrace();
				result = ERROR;
			}
		}

		if ((result == ERROR) || (result == FAILED)  || (result == ERROR_CONNECTION)) { // 접속 실패, 파라미터 오류, 연결 오류(재실행 가능)
			int tryCnt = getTryCount("sendBroadcast");
			if (tryCnt > 3) {
				sendResultAndRemove("sendBroadcast", result);
			} else {
				SSMApiData data = new SSMApiData(tryCnt, intent);
				savedApiList.put("sendBroadcast", data);
				
				if (result == ERROR_CONNECTION) {
					rebindAIDL();
				} else {
					// runApi calls this method again with the stored intent, so a bad intent fails
					// on each pass until the fourth count reports FAILED to listeners.
					runApi();
				}
			}
		} else {
			sendResultAndRemove("sendBroadcast", result);
		}

		Log.d(TAG, "sendBroadcast(), result:" + result);

		return result;
	}
	
	
	synchronized public int setServerUrl(String packageName, String url) {
		// The packageName argument is not used; the call is passed to the single-argument form.
		return setServerUrl(url);
	}
	
	synchronized public int setServerUrl(String url) {
		Log.d(TAG, "ssmAidl setServerUrl() : url = "+url);

		// There is no retry or storage here, so a failure goes only to the caller. Null or empty
		// gives FAILED, a string that URLUtil rejects gives ERROR_PARAM, and null is sent as the
		// remote package argument.
		int result = ERROR_CONNECTION;
		
		if (ssmAidl != null && ssmAidl.asBinder().isBinderAlive()) {
			try {
				if (url != null && url.length() > 0) {
					if (URLUtil.isValidUrl(url)) {
						result = ssmAidl.setServerUrl(null, url);
					} else {
						result = ERROR_PARAM;
					}
				} else {
					result = FAILED;
				}
			} catch (RemoteException re) {
				Log.e(TAG, "ssmAidl onClick() - RemoteException !! ");
				re.printStackTrace();
				result = ERROR;
			} catch (Exception e) {
				Log.e(TAG, "ssmAidl onClick() - Exception !! ");
				e.printStackTrace();
				result = ERROR;
			}
		}

		Log.d(TAG, "setServerUrl(), result:" + result);

		return result;
	}
	
	@SuppressWarnings("deprecation")
	synchronized public String getServerUrl() {
		Log.d(TAG, "ssmAidl getServerUrl()");

		// Returns an empty string when not bound, when SystemUtil reports the installed core lacks
		// this call, or when the remote call throws.
		String result = "";
		
		if (ssmAidl != null && ssmAidl.asBinder().isBinderAlive()) {
			if (!SystemUtil.isSupportGetSeverUrl(appContext)) {
				Log.w(TAG, "ssm not support getServerUrl");
				return result;
			}
			try {
				result = ssmAidl.getServerUrl();
			} catch (Exception e) {
				Log.e(TAG, "ssmAidl - Exception !! ");
				e.printStackTrace();
				result = "";
			}
		}

		Log.d(TAG, "getServerUrl(), result:" + result);

		return result;
	}
	
	@SuppressWarnings("deprecation")
	synchronized public int setSsmSsaid(String ssaid) {
		Log.d(TAG, "ssmAidl setSsmSsaid() : ssaid = "+ssaid);

		// An unsupported core returns FAILED before any input check. An unbound service returns
		// ERROR_CONNECTION, and null or empty input gives FAILED.
		int result = ERROR_CONNECTION;
		
		if (ssmAidl != null && ssmAidl.asBinder().isBinderAlive()) {
			if (!SystemUtil.isSupportSsaid(appContext)) {
				Log.w(TAG, "ssm not support setSsmSsaid");
				return FAILED;
			}
			try {
				if (ssaid != null && ssaid.length() > 0) {
					result = ssmAidl.setSsmSsaid(ssaid);
				} else {
					result = FAILED;
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = ERROR;
			}
		}

		Log.d(TAG, "setSsmSsaid(), result:" + result);

		return result;
	}
	
	@SuppressWarnings("deprecation")
	synchronized public String getSSMSsaid() {
		// Returns an empty string when not bound, when the call is unsupported or when the remote
		// call throws; nothing is logged on the unsupported path except a warning.
		String result = "";
		
		if (ssmAidl != null && ssmAidl.asBinder().isBinderAlive()) {
			if (!SystemUtil.isSupportSsaid(appContext)) {
				Log.w(TAG, "ssm not support getSSMSsaid");
				return result;
			}
			try {
				result = ssmAidl.getSSMSsaid();
			} catch (Exception e) {
				e.printStackTrace();
				result = "";
			}
		}

		Log.d(TAG, "getSSMSsaid(), result:" + result);

		return result;
	}
	
	
	public void requestDownloadSSMUrl(final Handler handler, final String serverUrl, final int type, final String value) {
		// The work runs on a new thread, and the request is handed to the shared RequestQueue as a
		// map holding the url, the JSON body and the listener. The listener is also set as the
		// queue's default, and it posts the outcome to the caller's handler.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				String url = NetworkConnector.makeUrl(serverUrl, "/agent/getSSMDownloadUrl.do");
				Log.d(TAG, "requestPreset url = "+url);
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap.put("url", url);
				
				JSONObject param = new JSONObject();
				try {
					param.put("valueType", type);
					param.put("value", value);
					param.put("manufacturersType", SystemUtil.getManufacturersType());
					param.put("deviceModelNm", android.os.Build.MODEL);
					param.put("osVersion", android.os.Build.VERSION.RELEASE);
				} catch (JSONException e) {
					Log.d(TAG, e.toString());
				}
				
				NetworkConnector.OnResponseListener onResponseListener = new OnGetUrlResponseListener(handler);
				
				hashMap.put("jsondata", param);
				hashMap.put("listener", onResponseListener);
				
				RequestQueue requestQueue = RequestQueue.getInstance(appContext);
				requestQueue.setDefaultListener(onResponseListener);
				requestQueue.offer(hashMap);
			}
		});
		thread.start();
	}
	
	/**
	 * Turns the server reply into a message on the caller's handler. The Bundle holds "url" and
	 * "result", and what keeps its default value.
	 */
	public class OnGetUrlResponseListener implements NetworkConnector.OnResponseListener, ResultCode {
		Handler uiHandler = null;
		public OnGetUrlResponseListener(Handler handler) {
			uiHandler = handler;
		}
		
		@Override
		public void onComplete(Context a_oContext, String sResponseData)
		{
			Log.d(TAG,"onComplete sResponseData = "+sResponseData);
			
			String url = "";
			int resultCode = ERROR_CONNECTION;
			// Empty or unparsable replies leave url as "" and result as ERROR_CONNECTION. If "url"
			// parses but "result" is missing, the parsed url is kept while resultCode stays
			// ERROR_CONNECTION.
			if (sResponseData != null && sResponseData.length() > 0) {
				JSONTokener tokener = new JSONTokener(sResponseData);
				JSONObject jObj;
				try {
					jObj = new JSONObject(tokener);
					url = jObj.getString("url");
					resultCode = jObj.getInt("result");
				} catch (JSONException e) {
					Log.d(TAG,"onComplete e = "+e.toString());
				} catch (Exception ee) {
					Log.d(TAG,"onComplete ee = "+ee.toString());
				}
			}
			
			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			bundle.putInt("result", resultCode);
			
			Message message = uiHandler.obtainMessage();
			message.setData(bundle);
			uiHandler.sendMessage(message);
		}
	}
	
	synchronized public Map<Integer, Integer> setHWState(Map<Integer, Integer> controlItemMap)
	{
    	// Same mapping and retry pattern as hWControl, without the exception-app map, and stored
    	// under its own key.
    	Log.d(TAG, "ssmAidl hWControl()");

		int resultCode = ERROR_CONNECTION;
		Map<Integer, Integer> result  = new HashMap<Integer, Integer>();
		if (ssmAidl != null && ssmAidl.asBinder().isBinderAlive()) {
			try {
				Iterator<Integer> iter = controlItemMap.keySet().iterator();
				Map<String, Integer> hwTypeMap = new HashMap<String, Integer>();
				Map<String, Integer> ctlTypeMap = new HashMap<String, Integer>();
				String hwType = "";
				int hwCode = 0;
				String ctlType = "";
				int ctlCode = 0;
				
				while ( iter.hasNext() ) {
					hwCode = iter.next();
					hwType = getHWCtlType(hwCode, true);
					ctlType = getHWCtlType(hwCode, false);
					hwTypeMap.put(hwType, hwCode);
					ctlCode = controlItemMap.get(hwCode);
					ctlTypeMap.put(ctlType, ctlCode);
				}
				
				result = ssmAidl.setHWState(hwTypeMap, ctlTypeMap, appContext.getPackageName());
				resultCode = OK;
			} catch (RemoteException re) {
				Log.e(TAG, "ssmAidl onClick() - RemoteException !! ");
				re.printStackTrace();
				resultCode = ERROR;
			} catch (Exception e) {
				Log.e(TAG, "ssmAidl onClick() - Exception !! ");
				e.printStackTrace();
				resultCode = ERROR;
			}
		}
		
		if ((resultCode == ERROR) || (resultCode == FAILED)  || (resultCode == ERROR_CONNECTION)) { // 접속 실패, 파라미터 오류, 연결 오류(재실행 가능)
			int tryCnt = getTryCount("setHWState");
			if (tryCnt > 3) {
				sendResultAndRemove("setHWState", result);
			} else {
				SSMApiData data = new SSMApiData(tryCnt, controlItemMap);
				savedApiList.put("setHWState", data);
				
				if (resultCode == ERROR_CONNECTION) {
					rebindAIDL();
				} else {
					result = setHWState(controlItemMap);
				}
			}
		} else {
			sendResultAndRemove("setHWState", result);
		}
		
		Log.d(TAG, "hWControl(), result:" + result);

		return result;
	}
	
	synchronized public void requestRemoveSSM() {
		// No value is returned; outcomes reach the caller only through listeners, and only after a
		// failure. With neither core package installed, it does nothing.
		Log.d(TAG, "ssmAidl requestRemoveSSM()");
		
		// When an old package is present, the remote call is skipped. The removal receiver is
		// re-registered and the system uninstaller is opened for the package name SystemUtil
		// finds; an empty name means nothing happens.
		if (isInstalledSSM() && isInstalledOldSSM()) {
			String packageName = SystemUtil.checkInstalledSSM(appContext);
			if (packageName.length() > 0) {
				if (ssmUninstallReceiver != null) {
					// Unregistering first and then registering again leaves exactly one
					// registration of the removal receiver.
					appContext.unregisterReceiver(ssmUninstallReceiver);
					ssmUninstallReceiver = null;
				}
				registerActionUninstallMonitor();
				
				SystemUtil.forwardUninstaller(appContext, packageName);
			}
		} else if (isInstalledSSM()) {
			int resultCode = ERROR_CONNECTION;
			if (ssmAidl != null && ssmAidl.asBinder().isBinderAlive()) {
				try {
					resultCode = ssmAidl.requestRemoveSSM(appContext.getPackageName());
				} catch (RemoteException re) {
					Log.e(TAG, "ssmAidl onClick() - RemoteException !! ");
					re.printStackTrace();
					resultCode = ERROR;
				} catch (Exception e) {
					Log.e(TAG, "ssmAidl onClick() - Exception !! ");
					e.printStackTrace();
					resultCode = ERROR;
				}
			}
			
			// Retry follows the usual limit of three. A non-connection failure replays through
			// runApi, which includes this request and anything else still stored.
			if ((resultCode == ERROR) || (resultCode == FAILED)  || (resultCode == ERROR_CONNECTION)) { // 접속 실패, 파라미터 오류, 연결 오류(재실행 가능)
				int tryCnt = getTryCount("requestRemoveSSM");
				if (tryCnt > 3) {
					sendResultAndRemove("requestRemoveSSM", resultCode);
				} else {
					SSMApiData data = new SSMApiData(tryCnt, "");
					savedApiList.put("requestRemoveSSM", data);
					
					if (resultCode == ERROR_CONNECTION) {
						rebindAIDL();
					} else {
						runApi();
					}
				}
			} else {
				sendResultAndRemove("requestRemoveSSM", resultCode);
			}
		}
	}
	
	/**
	 * Replays every stored request in a fixed priority order. Each method stores a new count or
	 * removes its own entry, so a key stays only while that request still needs retries. Stored
	 * parameters are cast back to the types their methods saved.
	 */
	private void runApi() {
		Log.d(TAG, "runApi");
		if (!savedApiList.isEmpty()) {
        	if (savedApiList.containsKey("checkSSMValidation")) { // 동시 호출일 경우 우선순위대로 처리
        		Log.d(TAG, "runApi KEY_CHECK_SSM_VALIDATION");
        		checkSSMValidation();
        	}
        	
        	if (savedApiList.containsKey("checkV3Validation")) {
        		Log.d(TAG, "runApi KEY_CHECK_V3_VALIDATION");
				checkV3Validation();
        	}
        	
        	if (savedApiList.containsKey("setLoginStatus")) {
        		Log.d(TAG, "runApi KEY_SET_LOGIN_STATUS");
        		// The cast to Integer is wrapped so a stored value of the wrong type is logged and
        		// skipped instead of stopping the other replays.
        		try {
        			SSMApiData data = savedApiList.get("setLoginStatus");
        			setLoginStatus((Integer)data.getApiParameters());
				} catch (Exception e) {
					Log.d(TAG, "runApi KEY_SET_LOGIN_STATUS "+e.toString());
				}
        	}
        	
        	if (savedApiList.containsKey("hWControl")) {
        		Log.d(TAG, "runApi KEY_HW_CONTROL");
        		SSMApiData data = savedApiList.get("hWControl");
				hWControl((Map<Integer, Integer>)data.getApiParameters());
        	}
        	
        	if (savedApiList.containsKey("forceAppInstall")) {
        		Log.d(TAG, "runApi KEY_FORCE_APP_INSTALL");
        		SSMApiData data = savedApiList.get("forceAppInstall");
				forceAppInstall((String)data.getApiParameters());
        	}
        	
        	if (savedApiList.containsKey("getDeviceInfo")) {
        		Log.d(TAG, "runApi KEY_GET_DEVICE_INFO");
        		SSMApiData data = savedApiList.get("getDeviceInfo");
				getDeviceInfo((List<String>)data.getApiParameters());
        	}
        	
        	if (savedApiList.containsKey("sendBroadcast")) {
        		Log.d(TAG, "runApi KEY_SEND_BROADCAST");
        		SSMApiData data = savedApiList.get("sendBroadcast");
				sendBroadcast((Intent)data.getApiParameters());
        	}
        	
        	if (savedApiList.containsKey("setServerUrl")) {
        		Log.d(TAG, "runApi KEY_SET_SERVER_URL");
        		SSMApiData data = savedApiList.get("setServerUrl");
				String[] info = (String[]) data.getApiParameters();
				// Expects a stored String[] with the package name first and the url second.
				setServerUrl(info[0], info[1]);
        	}
        	
        	if (savedApiList.containsKey("requestRemoveSSM")) {
        		Log.d(TAG, "runApi KEY_REQUEST_REMOVE_SSM");
				requestRemoveSSM();
        	}
        	
        	if (savedApiList.containsKey("setHWState")) {
        		Log.d(TAG, "runApi KEY_SET_HW_STATE");
        		SSMApiData data = savedApiList.get("setHWState");
				setHWState((Map<Integer, Integer>)data.getApiParameters());
        	}
        }
	}
	
	/**
	 * 바인딩이 진행 중인지 확인
	 * @return 바인딩 중이면 true; 바인딩 중이 아니면 false
	 * */
	public boolean doingBind() {
		Log.d(TAG, "doingBind = "+mDoingBind);
		return mDoingBind;
	}
	
	/**
	 * rooting 검사 
	 * @return true:rooting, false:unrooting
	 */
	public boolean isDeviceRooted() {
		// Short-circuits in this order: build tags, then APK paths, then su paths, then packages.
		// The first check that finds a sign makes the result true.
		if (!checkEngMode() && !checkRootingApk() && !checkFolder() && !checkPackage(appContext)) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * 앱 강제 정지 대상 설정
	 * @param enabled 설정 여부
	 * @param packageName 패키지명
	 * @param startClassName 시작해야하는 클래스명
	 */
	public int setForceStopBlack(boolean enabled, String packageName, String startClassName) {
		Log.d(TAG, "ssmAidl setForceStopBlack()");
		
		// Maps enabled to 1 and disabled to 2 for the remote call. There is no retry or storage,
		// and ERROR_CONNECTION is returned when not bound.
		int result = ERROR_CONNECTION;
		
		if (ssmAidl != null && ssmAidl.asBinder().isBinderAlive()) {
			try {
				if (enabled) {
					result = ssmAidl.setForceStopBlack(1, packageName, startClassName);
				} else {
					result = ssmAidl.setForceStopBlack(2, packageName, startClassName);
				}
			} catch (RemoteException re) {
				Log.e(TAG, "ssmAidl onClick() - RemoteException !! ");
				re.printStackTrace();
				result = ERROR;
			} catch (Exception e) {
				Log.e(TAG, "ssmAidl onClick() - Exception !! ");
				e.printStackTrace();
				result = ERROR;
			}
		}
		
		Log.d(TAG, "setForceStopBlack(), result:" + result);
		return result;
	}
	
	public int isForceStopBlack(String packageName) {
		Log.d(TAG, "ssmAidl isForceStopBlack()");
		
		// Returns whatever the remote call returns, or ERROR_CONNECTION or ERROR. Nothing is
		// stored for a retry.
		int result = ERROR_CONNECTION;
		
		if (ssmAidl != null && ssmAidl.asBinder().isBinderAlive()) {
			try {
				result = ssmAidl.isForceStopBlack(packageName);
			} catch (RemoteException re) {
				Log.e(TAG, "ssmAidl onClick() - RemoteException !! ");
				re.printStackTrace();
				result = ERROR;
			} catch (Exception e) {
				Log.e(TAG, "ssmAidl onClick() - Exception !! ");
				e.printStackTrace();
				result = ERROR;
			}
		}
		
		Log.d(TAG, "isForceStopBlack(), result:" + result);
		return result;
	}
	
	public int setUninstallBlackList(boolean enabled, String packageName) {
		Log.d(TAG, "ssmAidl setUninstallBlackList()");
		
		// The mapping is the reverse of setForceStopBlack: enabled sends 2 and disabled sends 1.
		// There is no retry.
		int result = ERROR_CONNECTION;
		
		if (ssmAidl != null && ssmAidl.asBinder().isBinderAlive()) {
			try {
				if (enabled) {
					result = ssmAidl.setUninstallBlackList(2, packageName);
				} else {
					result = ssmAidl.setUninstallBlackList(1, packageName);
				}
			} catch (RemoteException re) {
				Log.e(TAG, "ssmAidl onClick() - RemoteException !! ");
				re.printStackTrace();
				result = ERROR;
			} catch (Exception e) {
				Log.e(TAG, "ssmAidl onClick() - Exception !! ");
				e.printStackTrace();
				result = ERROR;
			}
		}
		
		Log.d(TAG, "setUninstallBlackList(), result:" + result);
		return result;
	}
	
	public int isUninstallBlackList(String packageName) {
		Log.d(TAG, "ssmAidl isUninstallBlackList()");
		
		// A plain pass-through; nothing is stored for retry or reported to listeners.
		int result = ERROR_CONNECTION;
		
		if (ssmAidl != null && ssmAidl.asBinder().isBinderAlive()) {
			try {
				result = ssmAidl.isUninstallBlackList(packageName);
			} catch (RemoteException re) {
				Log.e(TAG, "ssmAidl onClick() - RemoteException !! ");
				re.printStackTrace();
				result = ERROR;
			} catch (Exception e) {
				Log.e(TAG, "ssmAidl onClick() - Exception !! ");
				e.printStackTrace();
				result = ERROR;
			}
		}
		
		Log.d(TAG, "isUninstallBlackList(), result:" + result);
		return result;
	}
	
	public int requestFactoryReset(int level) {
		Log.d(TAG, "ssmAidl requestFactoryReset : "+level);
		
		// Levels are checked only once a binder is live. Unbound, any level returns
		// ERROR_CONNECTION. Bound, only 0 or 1 reach the remote call and any other level gives
		// ERROR_PARAM without a call.
		int result = ERROR_CONNECTION;
		
		if (ssmAidl != null && ssmAidl.asBinder().isBinderAlive()) {
			if (level == 1 || level == 0) {
				try {
					result = ssmAidl.requestFactoryReset(level);
				} catch (RemoteException re) {
					Log.e(TAG, "ssmAidl requestFactoryReset - RemoteException !! ");
					result = ERROR;
				} catch (Exception e) {
					Log.e(TAG, "ssmAidl requestFactoryReset - Exception !! ");
					e.printStackTrace();
					result = ERROR;
				}
			} else {
				result = ERROR_PARAM;
			}
		}
		
		Log.d(TAG, "requestFactoryReset(), result:" + result);
		return result;
	}
	
	private boolean checkEngMode() {
		boolean bIsRoot = false;
		String sBuildTags = Build.TAGS;
		
		// A null or empty tag string counts as not rooted. A combined string such as
		// "test-keys,dev" does not equal the entry and so does not match.
		if (sBuildTags != null && sBuildTags.length() > 0) {
			for (String sEngMode : ENGMODE_STRING) {
				Log.d(TAG,"[checkEngMode] -> sEngMode = "+sEngMode);
				if (sBuildTags.equals(sEngMode)) {
					bIsRoot = true;
					break;
				}
			}
		}
		
		Log.d(TAG,"[checkEngMode] -> bIsRoot = "+bIsRoot);
		return bIsRoot;
	}
	
	private boolean checkRootingApk() {
		boolean bIsRoot = false;
		
		for (String sRootingApk : ROOTING_APK) {
			Log.d(TAG,"[checkRootingApk] -> sRootingApk = "+sRootingApk);
			// Only existence is tested, so a file or a directory at any listed path counts.
			File oFile = new File(sRootingApk);
			if (oFile != null && oFile.exists()) {
				bIsRoot = true;
				break;
			}
		}
		
		Log.d(TAG,"[checkRootingApk] -> bIsRoot = "+bIsRoot);
		return bIsRoot;
	}
	
	private boolean checkFolder() {
		boolean bIsRoot = false;
		
		for (String sFolder : ROOTING_FOLDER) {
			Log.d(TAG,"[checkFolder] -> sFolder = "+sFolder);
			File oFile = new File(sFolder);
			if (oFile != null && oFile.exists()) {
				bIsRoot = true;
				break;
			}
		}
		
		Log.d(TAG,"[checkFolder] -> bIsRoot = "+bIsRoot);
		return bIsRoot;
	}
	
	private boolean checkPackage(Context a_oContext) {
		boolean bIsRoot = false;
		
		for (String sPackage : ROOTING_PACKAGE) {
			try {
				Log.d(TAG,"[checkPackage] -> sPackage = "+sPackage);
				// A missing package makes getPackageInfo throw NameNotFoundException, which is
				// logged before the loop moves to the next name.
				PackageInfo oInfo = a_oContext.getPackageManager().getPackageInfo(sPackage, 0);
				if (oInfo != null) {
					bIsRoot = true;
					break;
				}
			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
		}
		Log.d(TAG,"[checkPackage] -> bIsRoot = "+bIsRoot);
		
		return bIsRoot;
	}
	
	public void syncMySsaid(String ssaid) {
		// A null argument returns at once. Otherwise the provider is written only when the new
		// value differs from the stored one, ignoring case, so "ABC" and "abc" cause no write.
		if (ssaid == null) return;
		
		String savedSsaid = getSsaidFromProvider(appContext);
		Log.d(TAG, "[syncMySsaid] savedSsaid = "+savedSsaid);
		if (!ssaid.equalsIgnoreCase(savedSsaid)) {
			boolean result = updateSsaidToProvider(appContext, ssaid);
			Log.d(TAG, "[syncMySsaid] updateSsaidToProvider result = "+result);
		}
	}
	
	private String getSsaidFromProvider(Context context) {
		if (context == null) return "";
		
		String ssaid = "";
		
		// Reads column value_1 of the row with _id 1. If several rows come back, the last one
		// wins.
		String[] projection = new String[] { "value_1" };
		String selection =  "_id=?";
		String[] selectionArgs = new String[] { "1" };
		
		Cursor cursor = null;
		try {
			ContentResolver cr = context.getContentResolver();
			cursor = cr.query(SSMLibProvider.CONTENT_URI, projection, selection, selectionArgs, null);
			// A null cursor or no rows leaves the empty string. The finally block closes the
			// cursor even when reading throws; exceptions from the query itself are not caught and
			// reach the caller.
			if (cursor != null) {
				while (cursor.moveToNext()) {
					ssaid = cursor.getString(0);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return ssaid;
	}
	
	private boolean updateSsaidToProvider(Context context, String ssaid) {
		if (context == null) return false;
		
		boolean result = false;
		
		ContentValues values = new ContentValues();
		values.put("key_1", "ssmlib_ssaid");
		values.put("value_1", ssaid);
		
		try {
			ContentResolver cr = context.getContentResolver();
			// No selection is passed, so the provider decides which rows are updated. A count of
			// zero, for example when no row exists yet, returns false, and no insert is attempted.
			int ret = cr.update(SSMLibProvider.CONTENT_URI, values, null, null);
			if (ret > 0) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
}
