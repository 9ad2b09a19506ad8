/*
 * Routes activity results back to callbacks. startActivityForResult with a handler records that
 * handler under its request code, and onActivityResult runs it once and then drops it. A code with
 * no recorded handler is offered to the handlers added by addResultHandler, in the order they were
 * added, until one returns true. If none does, the platform's default handling runs. The activity
 * also owns a JavaClassLoader built over the parent loader passed to its constructor.
 */
package ixtanix.activity;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ixtanix.java_util.JavaClassLoader;
import ixtanix.logging.Log;

public class ActivityBaseAndroid extends Activity {

	protected JavaClassLoader classLoader;
	private Log log;
	/**
	 * One-shot handlers keyed by request code; starting again with the same code replaces the
	 * earlier handler.
	 */
	private HashMap<Integer, ActivityResultHandler> result_handler_for_code;

	private List<ActivityResultHandler> result_handlers;

	public ActivityBaseAndroid(ClassLoader parent) {
		this.classLoader = new JavaClassLoader(parent);
		this.log = new Log(ActivityBaseAndroid.class);
		this.result_handler_for_code = new HashMap<Integer, ActivityResultHandler>();
		this.result_handlers = new ArrayList<ActivityResultHandler>();
	}

	public void addResultHandler(ActivityResultHandler result_handler) {
		this.result_handlers.add(result_handler);
	}

	public JavaClassLoader getJavaClassLoader() {
		return this.classLoader;
	}

	public boolean hasActivityResultHandler(int code) {
		return this.result_handler_for_code.containsKey(code);
	}

	@Override
	protected void onActivityResult(int code, int ret, Intent data) {
		this.log.d("onActivityResult(" + code + "," + ret + "," + data);
		// The handler is removed after it runs, so a second result with the same code goes to the
		// generic handlers instead.
		if (this.hasActivityResultHandler(code)) {
			ActivityResultHandler handler = this.result_handler_for_code.get(code);
			handler.handleResult(code, ret, data);
			this.result_handler_for_code.remove(code);
		} else {
			/* 
			 * try the list of generic handlers,
			 * if one finds it ours, it handles it
			 */
			for (int i = 0; i < this.result_handlers.size(); i++) {
				ActivityResultHandler handler = this.result_handlers.get(i);
				if (handler.handleResult(code, ret, data)) {
					return;
				}
			}
			super.onActivityResult(code, ret, data);
		}
	}

	public void startActivityForResult(Intent intent, int code, ActivityResultHandler handler) {
		this.result_handler_for_code.put(code, handler);
		this.startActivityForResult(intent, code);
	}

}
