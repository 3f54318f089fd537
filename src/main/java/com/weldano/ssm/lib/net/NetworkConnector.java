/*
 * Posts a JSON body to the SSM server and returns the response text. Every failure becomes an
 * empty string, so callers never see an exception. makeUrl builds the address from a base and a
 * path. post blocks until the exchange ends, so it belongs on a worker thread such as
 * RequestQueue's.
 */
package com.weldano.ssm.lib.net;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * SSM 관리 서버와의 HTTP 통신
 */
public class NetworkConnector {
	private static final String TAG = "NetworkConnector";
	/**
	 * Applied to both connecting and reading, so a silent server costs about ten seconds per
	 * phase.
	 */
	private static final int TIMEOUT = 10 * 1000;

	/**
	 * 서버 응답 Listener
	 */
	public interface OnResponseListener {
		void onComplete(Context context, String responseData);
	}

	/**
	 * 서버 주소와 경로를 합쳐 요청 URL을 만든다.
	 */
	public static String makeUrl(String serverUrl, String path) {
		// Drops one trailing slash so a path starting with a slash is not doubled. For example,
		// base/ plus /x gives base/x. Only a single slash is removed.
		if (serverUrl.endsWith("/")) {
			serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
		}
		return serverUrl + path;
	}

	/**
	 * JSON body를 POST 하고 응답 본문을 돌려준다.
	 * @return 응답 본문, 실패 시 ""
	 */
	public static String post(String url, JSONObject jsonData) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(jsonData.toString().getBytes("UTF-8"));
			out.close();

			// Any status other than 200, including other 2xx codes, counts as failure, and the
			// body is not read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.d(TAG, "post response code = " + conn.getResponseCode());
				return "";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				body.write(buffer, 0, read);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			Log.d(TAG, "post " + url + " : " + e.toString());
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
