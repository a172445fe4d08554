/*
 * Asks every installed fingerprint and iris RD Service for its device info and returns the results
 * as JSON. checkInstalledServices launches one explicit request per matching package with request
 * code 100 + n. It records a DeviceInfoEntry under key n and counts outstanding requests in
 * pendingRequests. Each result fills its entry and decrements the counter; the branch that reaches
 * zero sends DEVICE_INFOS. When no service matches, it returns error code -999 right away.
 */
package com.torletec.rdlibrary;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import rdservice.DeviceInfoEntry;
import rdservice.RdServiceInfo;

import org.simpleframework.xml.core.Persister;

/**
 * Android activity that asks the installed fingerprint and iris RD Services for their device info
 * and returns the collected entries as JSON.
 * 
 * 
 * 
 * The extras accepted by the activity are -
 * 
 * LOG boolean to enable/disable log
 */
public class ECSBioInfoActivity extends Activity {

	private static int ERROR_RESULT_CODE = -999;
	private static int REQUEST_CODE_BASE = 100;

	/**
	 * Keys are autoboxed Integer request ids from 1 upward; values are the DeviceInfoEntry for
	 * that request.
	 */
	private HashMap deviceInfos = new HashMap();
	/**
	 * Serves both as the source of request ids and as the count of outstanding results.
	 */
	private AtomicInteger pendingRequests = new AtomicInteger(0);

	private boolean logEnabled = false;

	/**
	 * Example: two fingerprint services and one iris service issue three requests with codes 101,
	 * 102 and 103. Zero matches ends the activity with an error.
	 */
	private void checkInstalledServices() {
		int requestsIssued = 0;
		requestsIssued += requestDeviceInfo("in.gov.uidai.rdservice.fp.INFO", "FMR");
		requestsIssued += requestDeviceInfo("in.gov.uidai.rdservice.iris.INFO", "IIR");

		if (logEnabled) {
			Log.e("***DBG***", "Number of Requests: " + pendingRequests.get());
		}

		if (requestsIssued == 0) {
			returnError("No Fingerprint or Iris RD Services installed on this device");
		}
	}

	/**
	 * Entries whose DEVICE_INFO never arrived (failed, cancelled or unparsable results) are
	 * dropped. Order follows HashMap iteration, not request order. If every entry is dropped, the
	 * result is still RESULT_OK with "[]".
	 */
	private void returnDeviceInfos() {
		if (logEnabled) {
			Log.e("***DBG***", "Processing ProcessDeviceInfoCompletion - Num DeviceInfos = " + deviceInfos.values().size());
		}
		ArrayList infoList = new ArrayList();
		Iterator iterator = deviceInfos.values().iterator();
		while (iterator.hasNext()) {
			DeviceInfoEntry info = (DeviceInfoEntry) iterator.next();
			if (logEnabled) {
				Log.e("***DBG***", "Processing ProcessDeviceInfoCompletion - " + info.getPackageName());
			}
			if (info.getDeviceInfo() == null) {
				if (logEnabled) {
					Log.e("***DBG***", "Processing ProcessDeviceInfoCompletion - " + info.getPackageName() + " - DeviceInfo is NULL");
                }
                continue;
            }
            infoList.add(info);
		}

		if (logEnabled) {
			Log.e("***DBG***", "ProcessDeviceInfoCompletion - Serializing DeviceInfos");
		}
		try {
			if (logEnabled) {
				Log.e("***DBG***", "ProcessDeviceInfoCompletion - DeviceInfos is " + new Gson().toJson(infoList));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent resultIntent = new Intent();
		Bundle resultBundle = new Bundle();
		resultBundle.putString("DEVICE_INFOS", new Gson().toJson(infoList));
		resultIntent.putExtras(resultBundle);
		setResult(RESULT_OK, resultIntent);
		finish();
		if (logEnabled) {
			Log.e("***DBG***", "ProcessDeviceInfoCompletion - DeviceInfos sent to calling app");
		}
	}

	/**
	 * Each matching package gets its own intent, pinned with setPackage, and an entry prefilled
	 * with the device type label and package name. It returns how many requests were launched.
	 */
	private int requestDeviceInfo(String intentName, String deviceType) {
		Intent intent = new Intent(intentName);
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activityList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		for (ResolveInfo info : activityList) {
			Intent implicitIntent = new Intent(intentName);
			implicitIntent.setPackage(info.activityInfo.packageName);
			int requestId = pendingRequests.incrementAndGet();
			DeviceInfoEntry deviceInfoEntry = new DeviceInfoEntry();
			deviceInfoEntry.setDeviceType(deviceType);
			deviceInfoEntry.setPackageName(info.activityInfo.packageName);
			deviceInfos.put(requestId, deviceInfoEntry);
			if (logEnabled) {
				Log.e("***DBG***", "Calling getDeviceInfo on package " + info.activityInfo.packageName);
			}
			// The 100 offset lets onActivityResult recover the id: code 102 maps back to key 2.
			startActivityForResult(implicitIntent, REQUEST_CODE_BASE + requestId);
		}

		return activityList.size();
	}

	/**
	 * Non-strict read, so unknown elements or attributes in the service info do not fail parsing.
	 */
	private Object parseXml(Class c, String data) throws Exception {
		Persister persister = new Persister();
		return persister.read(c, new StringReader(data), false);
	}

	private void returnError(String errorMessage) {
		Intent resultIntent = new Intent();
		Bundle resultBundle = new Bundle();
		resultBundle.putString("ERROR_MESSAGE", errorMessage);
		resultIntent.putExtras(resultBundle);
		setResult(ERROR_RESULT_CODE, resultIntent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (logEnabled) {
			Log.e("***DBG***", "OnActivityResult - requestCode: " + requestCode + ", resultCode: " + resultCode);
		}
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			try {
				String serviceInfoXML = data.getStringExtra("RD_SERVICE_INFO");

				// No service info: the counter is decremented without filling the entry, so
				// returnDeviceInfos later drops it.
				if (serviceInfoXML == null) {
					if (logEnabled) {
						Log.e("***DBG***", "OnActivityResult - serviceInfoXML is NULL");
					}
					int pendingCount = pendingRequests.decrementAndGet();
					if (logEnabled) {
						Log.e("***DBG***", "Number of Requests pending: " + pendingRequests.get());
					}
					if (pendingCount == 0) {
						returnDeviceInfos();
					}
					return;
				}

				if (logEnabled) {
					Log.e("***DBG***", "OnActivityResult - serviceInfoXML: " + serviceInfoXML);
				}
				DeviceInfoEntry entry = (DeviceInfoEntry) deviceInfos.get(requestCode - REQUEST_CODE_BASE);
				// If parsing throws, DEVICE_INFO is never set and the catch block decrements the
				// counter instead.
				entry.setRdServiceInfo((RdServiceInfo) parseXml(RdServiceInfo.class, serviceInfoXML));
				entry.setDeviceInfo(data.getStringExtra("DEVICE_INFO"));
				if (pendingRequests.decrementAndGet() == 0) {
					returnDeviceInfos();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				int pendingCount = pendingRequests.decrementAndGet();
				if (logEnabled) {
					Log.e("***DBG***", "Number of Requests pending: " + pendingRequests.get());
				}
				if (pendingCount == 0) {
					returnDeviceInfos();
				}
			}
		} else {
			// Results other than OK, such as a cancel, only decrement the counter.
			int pendingCount = pendingRequests.decrementAndGet();
			if (logEnabled) {
				Log.e("***DBG***", "Number of Requests pending: " + pendingRequests.get());
			}
			if (pendingCount == 0) {
				returnDeviceInfos();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();

		// Only the LOG extra is read; all requests are launched immediately.
		if (bundle != null) {
			if (bundle.containsKey("LOG")) {
				logEnabled = bundle.getBoolean("LOG");
			}
		}

		checkInstalledServices();
	}
}
