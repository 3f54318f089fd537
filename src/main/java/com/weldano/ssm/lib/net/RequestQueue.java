/*
 * Serializes server posts through one daemon thread. offer queues a request map, and the worker
 * takes requests in FIFO order and calls NetworkConnector.post. The response goes to the request's
 * own listener, or else to the default one. The single instance keeps the application context of
 * its first caller. Listeners run on the worker thread, not on the main thread.
 */
package com.weldano.ssm.lib.net;

import android.content.Context;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/**
 * 서버 요청 Queue
 * 하나의 worker thread가 요청을 순서대로 POST 하고, 응답을 요청의 listener
 * (없으면 default listener)에 전달한다.
 * 요청: "url" (String), "jsondata" (JSONObject), "listener" (OnResponseListener)
 */
public class RequestQueue {
	private static RequestQueue uniqueInstance = null;

	private final Context context;
	private final LinkedBlockingQueue<HashMap<String, Object>> queue = new LinkedBlockingQueue<HashMap<String, Object>>();
	private volatile NetworkConnector.OnResponseListener defaultListener = null;

	private RequestQueue(Context context) {
		this.context = context;
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						// take blocks while the queue is empty. An interrupt ends the worker for
						// good, and requests offered afterwards are never sent.
						send(queue.take());
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "SSMLib-RequestQueue");
		// Daemon, so the endless loop does not keep the process alive.
		worker.setDaemon(true);
		worker.start();
	}

	public static synchronized RequestQueue getInstance(Context context) {
		if (uniqueInstance == null) {
			uniqueInstance = new RequestQueue(context.getApplicationContext());
		}
		return uniqueInstance;
	}

	public void setDefaultListener(NetworkConnector.OnResponseListener listener) {
		defaultListener = listener;
	}

	public void offer(HashMap<String, Object> request) {
		queue.offer(request);
	}

	private void send(HashMap<String, Object> request) {
		String response = NetworkConnector.post((String) request.get("url"), (JSONObject) request.get("jsondata"));
		NetworkConnector.OnResponseListener listener = (NetworkConnector.OnResponseListener) request.get("listener");
		// With neither listener set, the response, which is empty on failure, is dropped.
		if (listener == null) {
			listener = defaultListener;
		}
		if (listener != null) {
			listener.onComplete(context, response);
		}
	}
}
