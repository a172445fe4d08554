/*
 * A background job that passes the notification id from its input data to HeadlessTaskService,
 * together with env set to PRODUCTION. It reports success once the service start call returns.
 */
package com.lansaro.android.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class PNAcknowledge extends Worker {
  private Context context;
  private WorkerParameters workerParams;

  public PNAcknowledge(Context context, WorkerParameters workerParams) {
    super(context, workerParams);
    this.context = context;
    this.workerParams = workerParams;

  }

  @Override
  public Result doWork() {
    Intent headlessIntent = new Intent(getApplicationContext(),
        HeadlessTaskService.class);
    Bundle bundle = new Bundle();
    try {
      // Even without a notificationId the bundle still holds env, so HeadlessTaskService still
      // gets extras and runs its task.
      bundle.putString("notificationId", getInputData().getString("notificationId"));
      bundle.putString("env", "PRODUCTION");

      headlessIntent.putExtras(bundle);
      getApplicationContext().startService(headlessIntent);
      return Result.success();
    } catch (Exception e) {
      e.printStackTrace();
      // An exception while building the extras or starting the service marks the work as failed.
      return Result.failure();
    }

  }
}
