/* Stand-in for React Native (not served here, and its JS engine cannot run on the JVM): a service that hands the task of its
 * subclass's getTaskConfig to the app's React host, which records it; with no task it stops. */
package com.facebook.react;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public abstract class HeadlessJsTaskService extends Service {

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    HeadlessJsTaskConfig taskConfig = getTaskConfig(intent);
    if (taskConfig != null) {
      startTask(taskConfig);
      return START_REDELIVER_INTENT;
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
    return null;
  }

  protected void startTask(HeadlessJsTaskConfig taskConfig) {
    ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager().startHeadlessTask(taskConfig);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
