/*
 * Supplies the configuration for the JavaScript task named HeadlessTask, passing the start
 * intent's extras as its data.
 */
package com.lansaro.android.receiver;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.HeadlessJsTaskService;

import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public class HeadlessTaskService extends HeadlessJsTaskService {

	@Override
	protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// The task times out after 10000 ms and may run while the app is in the foreground;
			// when the intent has no extras, no task is configured.
			return new HeadlessJsTaskConfig("HeadlessTask", Arguments.fromBundle(extras),
					10000, true);
		}
		return null;
	}
}
