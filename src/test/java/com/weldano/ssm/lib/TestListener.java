/*
 * Counts SSMLib's connect, install and remove callbacks and keeps the last value per result key.
 * fresh gives each test a newly built SSMLib with this listener registered.
 */
package com.weldano.ssm.lib;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/** Records what SSMLib tells its listeners. */
public class TestListener implements SSMLibListener {
	public int connected, installed, removed;
	public final Map<String, Object> results = new HashMap<String, Object>();

	/** A new SSMLib, as a new process would have it, with this listener registered. */
	public SSMLib fresh(Context context) throws Exception {
		// Nulling the static uniqueInstance and emptying savedApiList makes getInstance build a
		// new SSMLib for this context.
		Field instance = SSMLib.class.getDeclaredField("uniqueInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		Field saved = SSMLib.class.getDeclaredField("savedApiList");
		saved.setAccessible(true);
		((Map<?, ?>) saved.get(null)).clear();
		SSMLib ssm = SSMLib.getInstance(context);
		ssm.registerSSMListener(this);
		return ssm;
	}

	public void onSSMConnected() {
		connected++;
	}

	public void onSSMInstalled() {
		installed++;
	}

	public void onSSMRemoved() {
		removed++;
	}

	public void onSSMResult(String key, Object value) {
		// A repeated key overwrites the earlier value, so only the latest result is kept.
		results.put(key, value);
	}
}
