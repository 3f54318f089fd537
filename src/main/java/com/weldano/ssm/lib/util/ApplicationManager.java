/*
 * Downloads an APK on a background thread while a progress dialog covers the activity, then opens
 * the platform installer on the UI thread. The file always lands at ssm.apk in the activity's
 * external files directory. Each download therefore overwrites the last, and removeDownloadedFile
 * deletes it. The Handler only learns OK or ERROR, and OK is sent after the installer activity has
 * been started.
 */
package com.weldano.ssm.lib.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.weldano.ssm.lib.SSMLibProvider;
import com.weldano.ssm.remoteprotocols.ResultCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * APK 다운로드 및 설치
 * Progress dialog를 보여주며 APK를 앱의 파일로 내려받은 뒤 플랫폼 설치 화면을 연다.
 * 결과는 Handler에 ResultCode.OK(설치 화면 열림) 또는 ResultCode.ERROR(다운로드 실패)로 전달한다.
 */
@SuppressWarnings("deprecation")
public class ApplicationManager {
	private static final String TAG = "ApplicationManager";
	private static final String APK_FILE_NAME = "ssm.apk";

	private final Activity activity;
	private final Handler handler;
	private final File downloadFile;

	public ApplicationManager(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
		this.downloadFile = new File(activity.getExternalFilesDir(null), APK_FILE_NAME);
	}

	public void startDownloadAndInstall(final String downloadUrl, String title, String message) {
		// The true and false arguments make the dialog indeterminate and not cancelable, so the
		// user cannot dismiss it mid-download.
		final ProgressDialog dialog = ProgressDialog.show(activity, title, message, true, false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean downloaded = download(downloadUrl);
				// Dialog and activity work must run on the main thread. The dialog is dismissed
				// before the installer opens.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						if (downloaded) {
							startInstaller();
							handler.sendEmptyMessage(ResultCode.OK);
						} else {
							handler.sendEmptyMessage(ResultCode.ERROR);
						}
					}
				});
			}
		}).start();
	}

	public void removeDownloadedFile() {
		if (downloadFile.exists()) {
			downloadFile.delete();
		}
	}

	private boolean download(String downloadUrl) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
			// A non-200 answer fails before the file is created or touched.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(downloadFile);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.close();
			in.close();
			return true;
		} catch (Exception e) {
			Log.d(TAG, "download " + downloadUrl + " : " + e.toString());
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void startInstaller() {
		Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
		// From API 24 this is a content URI that SSMLibProvider.openFile serves, and the read
		// grant lets the installer open it.
		intent.setDataAndType(SSMLibProvider.getFileUri(downloadFile), "application/vnd.android.package-archive");
		// The flags are distinct bits, so adding them gives the same value as OR-ing them.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP + Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS + Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(intent);
	}
}
