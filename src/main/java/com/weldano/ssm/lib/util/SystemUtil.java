package com.weldano.ssm.lib.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * System Util
 *
 *
 */
public class SystemUtil {
	/**
	 * UTIL LOG TAG
	 */
	private static final String TAG = "SSMLIB";
	
	/**
	 * Sentinel string for callers that return a String and need to signal failure.
	 */
	public static final String ERROR = "ERROR";

	public static final String KEY_URL = "KEY_URL";
	public static final String KEY_MAC = "KEY_MAC";

	public static final String MANUFACTURER_SAMSUNG = "samsung";
	public static final String MANUFACTURER_PANTECH = "PANTECH";
	public static final String MANUFACTURER_LG = "LGE";

	/**
	 * 패키지명의 application의 설치 여부를 체크
	 *
	 * @param context
	 *            Context 정보
	 * @param pkg
	 *            package name
	 * @return 설치되어 있는지 여부 true : 설치, false : 미설치
	 */
	public static boolean isInstalled(Context context, String pkg) {
		boolean rtn = false;

		PackageManager pm = context.getPackageManager();
		PackageInfo pi = null;

		try {
			pi = pm.getPackageInfo(pkg, 0);
			if (pi != null) {
				rtn = true;
			}
		} catch (NameNotFoundException nnfe) {
		} catch (Exception e) {
		}

		return rtn;
	}

	/**
	 * Apk의 AndroidManifest 파일에 설정된 versionName을 이용하여 SSM 4.0
	 * 이상 여부를 판단한다.
	 *
	 * @param context
	 *            Context 정보
	 * @return 설치되어 있는지 여부 true : 설치 true, 미설치,false
	 */
	public static boolean isInstalledSSM4(Context context) {
		// False when the package is missing, has no versionName, or its first character is not a
		// digit.
		boolean rtn = false;

		PackageManager pm = context.getPackageManager();
		PackageInfo pi = null;
		
		try {
			pi = pm.getPackageInfo("com.weldano.ssm", 0);
			if (pi != null && pi.versionName != null && pi.versionName.length() > 0) {
				// version 4.0 이상 여부를 체크한다.
				if(Integer.parseInt(String.valueOf(pi.versionName.charAt(0))) > 3) {
					rtn=true;
				}
			}
		} catch (NameNotFoundException nnfe) {
		} catch (Exception e) {
		}

		return rtn;
	}

	/**
	 * Apk의 AndroidManifest 파일에 설정된 versionName을 이용하여 SSM의
	 * SVT 필요 여부를 판단한다.
	 *
	 * @param context
	 *            Context 정보
	 * @return SVT 필요 여부 true : 필요, false : 불필요
	 */
	public static boolean isSsmNeedSvt(Context context) {
		boolean rtn = false;

		PackageManager pm = context.getPackageManager();
		PackageInfo pi = null;

		try {
			pi = pm.getPackageInfo("com.weldano.ssm", 0);
			if (pi != null) {
				String version = pi.versionName;
				// With "5.1.38", major is "5" and minor is the last part, "38". A null versionName
				// throws here, and the catch below leaves false.
				String[] splitVersion = version.split("\\.");
				String majorVersion = ""; // ex) 3, 4, 5, 6
				String minorVersion = ""; // ex) 1000:3.0, 2413, 38:5.1, 3.0-complete:5.1
				
				if (splitVersion != null) {
					majorVersion = splitVersion[0];
					minorVersion = splitVersion[splitVersion.length - 1];
				}
				Log.i(TAG, "SSM majorVersion = " + majorVersion);
				Log.i(TAG, "SSM minorVersion = " + minorVersion);
				
				try {
					Integer.parseInt(minorVersion);
				} catch (NumberFormatException e) {
					// For "4.0-complete" the last part is "0-complete", which becomes "0".
					minorVersion = minorVersion.split("-")[0];
				}
				Log.i(TAG, "SSM minorVersion final = " + minorVersion);
				
				// Examples: "5.1.38" gives 38 < 64, so true. "4.2413" gives false. Any 3.x gives
				// true before the "0" check below.
				if(("4".equals(majorVersion) && Integer.parseInt(minorVersion) < 2388)
						|| ("3".equals(majorVersion))
						|| ("5".equals(majorVersion) && Integer.parseInt(minorVersion) < 64)){
					rtn = true;
				}
				// This runs after the comparisons, so a minor of "0" overrides them, even for
				// major 3.
				if( "0".equals(minorVersion)) { // 3.0, 4.0, 5.0, 6.0 -> false, 4.0-complete -> false
					rtn = false;
				}
			}
		} catch (NameNotFoundException nnfe) {
			nnfe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.i(TAG, "isNeedSvt = " + rtn);
		
		return rtn;
	}
	
	/**
	 * SSM의 minor version이 521보다 높은 버전인지 여부를 판단한다.
	 *
	 * @param context
	 *            Context 정보
	 * @return 해당 버전 초과 설치 여부 true : 설치 true, 미설치,false
	 */
	public static boolean isSupportGetSeverUrl(Context context) {

        // Strictly greater: "5.1.522" is true and "5.1.521" is false. Only major 5 is compared
        // with the threshold.
        return isOverVersionSSM(context, "521");
	}	
	
	/**
	 * SSM의 minor version이 2014보다 높은 버전인지 여부를 판단한다.
	 *
	 * @param context
	 *            Context 정보
	 * @return 설치되어 있는지 여부 true : 설치 true, 미설치,false
	 */
	public static boolean isSupportSsaid(Context context) {
		
        // Same rule with 2014: "5.2015" is true and "5.2014" is false.
        return isOverVersionSSM(context, "2014");
	}	

	/**
	 * Apk의 AndroidManifest 파일에 설정된 versionName을 이용하여 version보다 높은
	 * 버전 여부를 판단한다.
	 * @param context
	 * @param version
	 * @return 설치되어 있는지 여부 true : 설치 true, 미설치,false
	 */
	public static boolean isOverVersionSSM(Context context, String version) {
		
		// Returns false if the package is missing, its versionName is null, or version is not
		// numeric.
		boolean rtn = false;

		PackageManager pm = context.getPackageManager();
		PackageInfo pi = null;

		int versionInt = 0;
		try {
			pi = pm.getPackageInfo("com.weldano.ssm", 0);
			if (pi != null) {
				String ssmVersion = pi.versionName;
				String[] splitVersion = ssmVersion.split("\\.");
				String majorVersion = ""; // ex) 3, 4, 5, 6
				String minorVersion = ""; // ex) 1000:3.0, 2413, 38:5.1, 3.0-complete:5.1 
				
				if (splitVersion != null) {
					majorVersion = splitVersion[0];
					minorVersion = splitVersion[splitVersion.length - 1];
				}
				Log.i(TAG, "SSM majorVersion = " + majorVersion);
				Log.i(TAG, "SSM minorVersion = " + minorVersion);

				try {
					Integer.parseInt(minorVersion);
				} catch (NumberFormatException e) {
					minorVersion = minorVersion.split("-")[0];
				}

				try {
					versionInt = Integer.parseInt(version);
				} catch (NumberFormatException e) {
					Log.e(TAG, "invalid version ::" + version);
					return rtn;
				}
				Log.i(TAG, "SSM minorVersion final = " + minorVersion);


                if(("4".equals(majorVersion))
                        || ("3".equals(majorVersion))){
                    // Majors 3 and 4 never pass here, but the "0" minor check below can still turn
                    // the result true.
                    rtn = false;
                } else if ("5".equals(majorVersion) && Integer.parseInt(minorVersion) > versionInt) {
                    rtn = true;
				} else {
					try {
						// Reached for major 5 at or below the threshold, so 5 < 6 leaves false. A
						// major of 6 or more is true without any minor check.
						int iMajorVer = Integer.parseInt(majorVersion);
						if(iMajorVer >= 6) {
						    rtn = true;
                        }
                    } catch (NumberFormatException nfe) {
                        // 숫자가 아닌 major version -> true
						rtn = true;
                    }
				}
				// Overrides everything above, so "3.0" is true even though major 3 is false.
				if( "0".equals(minorVersion)) { // 3.0, 4.0, 5.0, 6.0 -> true
					rtn = true;
				}
			}
		} catch (NameNotFoundException nnfe) {
			nnfe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.i(TAG, "isOverVersionSSM = " + rtn);
		
		return rtn;
	}

	/**
	 * 현재 실행 중인 application의 process를 종료한다.
	 *
	 */
	public static void selfStop() {
		// 프로세스를 종료한다.
		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
	}

	/**
	 * 단말의 제조사 타입을 확인한다.
	 *
	 * @return 단말의 제조사 타입
	 */
	public static int getManufacturersType() {

		// 1 Samsung, 2 LG, 3 Pantech, 0 anything else. Samsung and LG also need a matching BRAND.
		// Pantech matches on MANUFACTURER alone.
		int returnCode = 0;

		if (MANUFACTURER_SAMSUNG.equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
			// samsung device
			if ("samsung".equalsIgnoreCase(android.os.Build.BRAND)) {
				returnCode = 1;
			}
		} else if (MANUFACTURER_PANTECH.equalsIgnoreCase(android.os.Build.MANUFACTURER)) { // "PANTECH"
			returnCode = 3;
		} else if (MANUFACTURER_LG.equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
			if ("LGE".equalsIgnoreCase(android.os.Build.BRAND))
				returnCode = 2;
		}

		return returnCode;
	}

	public static String checkInstalledSSM(Context context) {

		String rtn = "";

		// The first installed package wins in this order. Returns an empty string when none is
		// installed.
		if(isInstalled(context, "com.weldano.ssm_go")) { rtn = "com.weldano.ssm_go"; }
		else if(isInstalled(context, "com.weldano.ssm")) { rtn = "com.weldano.ssm"; }
		else if(isInstalled(context, "com.weldano.ssmwatcher")) { rtn = "com.weldano.ssmwatcher"; }

		return rtn;
	}

	public static void forwardUninstaller(Context context, String strPackageName) {
		// A null name does nothing. The one-shot PendingIntent is sent at once to open the system
		// uninstall screen.
		if(strPackageName != null) {
			Uri packageUri = Uri.fromParts("package", strPackageName, null);
			Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
			uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			PendingIntent unInstall = PendingIntent.getActivity(context, 0, uninstallIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
			try {
				unInstall.send();
			} catch (CanceledException e) {
				e.printStackTrace();
			}
		}
	}

	public static String getSSMPreferences(Context context, String key, String defValue) {
		// This file is opened in the calling app's own context under this name. commit() writes
		// synchronously.
		SharedPreferences pref = context.getSharedPreferences("com.weldano.ssm", Context.MODE_PRIVATE);
		return pref.getString(key, defValue);
	}

	public static void setSSMPreferences(Context context, String key, String value) {
		SharedPreferences pref = context.getSharedPreferences("com.weldano.ssm", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Returns 1 whenever the path existed, whether or not every delete succeeded, and 0 if it did
	 * not exist.
	 */
	public static int deleteDir(String path) {

		File file = new File(path);
		if (file.exists()) {
			File[] childFileList = file.listFiles();
			if (childFileList != null) {
				for (File childFile : childFileList) {
					if (childFile.isDirectory()) {
						deleteDir(childFile.getAbsolutePath()); //하위의 디렉토리 안의 모든 파일 삭제
					} else {
						childFile.delete(); //하위의 파일 삭제
					}
				}
			}
			// The children are removed first, because a directory that still has entries cannot be
			// deleted.
			file.delete(); //자기 자신 삭제
			return 1;
		}
		return 0;
	}

	public static boolean copy(File fin, File fout) {
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		boolean copied = false;

		try {
			in = new BufferedInputStream(new FileInputStream(fin));
			out = new BufferedOutputStream(new FileOutputStream(fout));

			// Copies one byte at a time. IOExceptions are printed and not thrown; the result is
			// true only when every byte was written and flushed.
			int temp = -1;
			while((temp = in.read()) != -1) {
				out.write(temp);
			}
			out.flush();
			copied = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(in != null) {
					in.close();
				}
				if(out != null) {
					out.flush();
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return copied;
	}
	
	public static void restartApp(Context context){
		String packageName = context.getPackageName();

		Intent intent = context.getPackageManager()
		.getLaunchIntentForPackage(packageName);

		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// The delay is 1 * 1000 = 1000 ms. The launch is scheduled 1 second after now.
		long delay = 1 * 1000;
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + delay, pendingIntent);
		// The alarm must be set before exiting, because nothing in this process runs after this
		// call.
		System.exit(2);
	}

}
