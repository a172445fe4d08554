/*
 * Launches an RD Service capture for fingerprint, iris or face and returns the PID data or an
 * error message. onCreate copies intent extras over field defaults, then posts the capture start
 * to the UI thread. isFace selects the face path; otherwise the finger/iris path runs and rejects
 * device types other than F and I. Both paths may add a Wadh (Base64 of a SHA-256 digest),
 * serialize PidOptions with Simple XML, and send it under different extra keys (PID_OPTIONS or
 * request). onActivityResult checks the returned PID's errCode and finishes with RESULT_OK plus
 * PID_DATA, or with -999 plus ERROR_MESSAGE.
 */
package com.torletec.rdlibrary;

import org.simpleframework.xml.Serializer;

import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.stream.Verbosity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Base64;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import pidoptions.CustomOpt;
import pidoptions.CustomOpts;
import pidoptions.Demo;
import pidoptions.PidOpts;
import pidoptions.PidOptions;

import rdservice.PidData;

import org.simpleframework.xml.core.Persister;

/**
 * Android activity to invoke biometric capture through an RD Service installed on the device.
 *
 *
 *
 * The extras accepted by the activity are - 
 * 
 * OPERATION ("K" adds a Wadh to the PID options, default "K")
 *
 * DEVICETYPE ("F" for Fingerprint, "I" for Iris, "FACE" for Face, default "F")
 *
 * BCOUNT (default "1")
 *
 * BTYPE (default "0")
 *
 * FORMAT (default "0")
 *
 * PIDVER (default "2.0")
 *
 * KYCVER (default "2.5")
 *
 * TIMEOUT (default "10000")
 *
 * POSH (default "UNKNOWN")
 *
 * UIDAIENVIRONMENT (default "P")
 *
 * OTP
 *
 * DEMOXML Demographic XML, validated before capture
 *
 * CUSTPOTS List of custom options 
 *
 * LR (local language), DE (decryption), PFR (print format) flags used in the Wadh (default true) 
 * 
 * LANGUAGE (default "en") 
 * 
 * PACKAGE_NAME (default android service selection chooser if omitted) 
 * 
 * WADH precomputed Wadh 
 * 
 */
public class ECSBioCaptureActivity extends Activity {

	/**
	 * Request codes keep finger/iris results apart from face results in onActivityResult.
	 */
	private static int FINGER_REQUEST_CODE = 1;
	private static int FACE_REQUEST_CODE = 3;
	/**
	 * Custom result code for every error this activity returns.
	 */
	private static int ERROR_RESULT_CODE = -999;
	/**
	 * Only "K" makes either capture path add a Wadh.
	 */
	private String operation = "K";
	private String deviceType = "F";
	private String bioCount = "1";
	private String bioType = "0";
	private String format = "0";
	private String pidVersion = "2.0";
	private String timeout = "10000";
	private String posh = "UNKNOWN";
	private String uidaiEnvironment = "P";
	/**
	 * A non-null OTP is put into the PID options and adds "O" to the Wadh's Ra letters.
	 */
	private String otp = null;
	private String demoXml = null;
	private String kycVersion = "2.5";
	private boolean localLanguageRequired = true;
	private boolean decryptionEnabled = true;
	private boolean printFormatRequired = true;
	/**
	 * Raw list of CustomOpt elements. The face path appends txnId and language entries to this
	 * same list.
	 */
	private List customOptions = null;
	private boolean isFace = false;
	/**
	 * Set only by the face path, taken from a txnId custom option or generated.
	 */
	private String txnId = null;
	/**
	 * Becomes "en" when extras exist without LANGUAGE; stays null when there are no extras at all.
	 */
	private String language = null;
	private String packageName = null;
	/**
	 * A precomputed value is used unchanged by the finger/iris path; the face path always computes
	 * its own.
	 */
	private String wadh = null;

	
	
	/**
	 * Ra collects the letters F, I, O, P in that fixed order, and at least one is required.
	 * Consent must be true, or an exception is thrown. Example: kycVersion "2.5", finger only, no
	 * OTP, all three flags true gives text "2.5FYYYY". Its 32-byte digest becomes 44 Base64
	 * characters with NO_WRAP.
	 */
	private byte[] generateWadh(String kycVersion, boolean pidFingerData, boolean pidIrisData, boolean pidOtpData, boolean pidPinData, boolean residentConsentAvailable, boolean localLanguageRequired, boolean decryptionEnabled, boolean printFormatRequired) throws Exception {
		String ra = "";
		if (pidFingerData) {
			ra += "F";
		}
		if (pidIrisData) {
			ra += "I";
		}
		if (pidOtpData) {
			ra += "O";
		}
		if (pidPinData) {
			ra += "P";
		}
		
		if (ra.isEmpty()) {
			throw new Exception("Invalid value for Ra for generating Wadh");
		}
		
		String rc = "N";
		
		if (residentConsentAvailable) {
			rc = "Y";
		} else {
			throw new Exception("Invalid Resident consent");
		}
		
		String textWadh = kycVersion + ra + rc + (localLanguageRequired ? "Y" : "N") + (decryptionEnabled ? "Y" : "N") + (printFormatRequired ? "Y" : "N");
		
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.reset();
		// getBytes uses the platform default charset.
		return md.digest(textWadh.getBytes());

	}

	/**
	 * Indent 0 keeps the output unindented. Empty elements come out self-closing, which the
	 * capture paths rewrite afterwards.
	 */
	private String serializeToXml(Object input) throws Exception {
		StringWriter writer = new StringWriter();
		Format xmlFormat = new Format(0,
				Verbosity.LOW);
		Serializer serializer = new Persister(xmlFormat);
		try {
			serializer.write(input, writer);
		} catch (Exception ex) {
			// Logs, then rethrows, so the caller turns the message into a returned error.
			ex.printStackTrace();
			throw ex;
		}
		return writer.toString();
	}

	/**
	 * The false argument turns off strict mode, so unknown elements or attributes do not fail the
	 * read. The capture paths also use this only to validate DEMOXML.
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

	// Hands the PID block back when the RD service reports errCode 0, else its errInfo as an error
	private void returnPidData(String pidData) throws Exception {
		// A parse failure or a missing Resp throws; onActivityResult catches it and returns the
		// exception message as an error.
		PidData parsed = (PidData) parseXml(PidData.class, pidData);
		// A null errCode also counts as failure. On success, the original string is returned
		// rather than a reserialized copy.
		if (!"0".equals(parsed.getResp().getErrCode())) {
			returnError(parsed.getResp().getErrInfo());
			return;
		}
		Intent resultIntent = new Intent();
		resultIntent.putExtra("PID_DATA", pidData);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * bioCount and bioType go into the finger or iris fields depending on deviceType. The activity
	 * check runs before any options are built.
	 */
	private void startFingerCapture() {

		PidOpts pidopts = new PidOpts();
		String intentName = "";
		String deviceLabel = "";

		boolean iris = false;
		if (this.deviceType.equals("F")) {
			iris = false;
			pidopts.setFingerCount(this.bioCount);
			pidopts.setFingerType(this.bioType);

			intentName = "in.gov.uidai.rdservice.fp.CAPTURE";
			deviceLabel = "Fingerprint";
		} else if (this.deviceType.equals("I")) {
			iris = true;
			pidopts.setIrisCount(this.bioCount);
			pidopts.setIrisType(this.bioType);

			intentName = "in.gov.uidai.rdservice.iris.CAPTURE";
			deviceLabel = "Iris";
		} else {
			// Reached for any value other than "F" or "I", for example "face" in lower case, which
			// does not set isFace.
			returnError("Invalid Device Type specified. Supported values are I for Iris or F for Fingerprint or FACE for Face Authentication");
			return;
		}

		Intent intent = new Intent(intentName);
		PackageManager pm = getPackageManager();
		// An empty list means no installed activity handles the capture action, so the call ends
		// with the device-specific "not available" error.
		List<ResolveInfo> activityList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		if (activityList.size() > 0) {
			pidopts.setFormat(this.format);
			pidopts.setPidVersion(this.pidVersion);
			pidopts.setTimeout(this.timeout);
			pidopts.setPosh(this.posh);
			// On this path the environment is set on PidOpts; the face path sets it on PidOptions
			// instead.
			pidopts.setEnvironment(this.uidaiEnvironment);

			if (this.otp != null) {
				pidopts.setOtp(this.otp);
			}

			if (this.operation.equals("K")) {
				// The Wadh is computed once and cached in the field. If generation throws, the
				// field stays null and setWadh receives null.
				if (this.wadh == null) {
					try {
						// The arguments select finger data for F or iris data for I, OTP when one
						// was given, no PIN, and consent true.
						this.wadh = Base64.encodeToString(
								generateWadh(this.kycVersion, !iris, iris, (this.otp != null), false, true, this.localLanguageRequired, this.decryptionEnabled, this.printFormatRequired),
								Base64.NO_WRAP);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				pidopts.setWadh(this.wadh);
			}

			CustomOpts customOpts = new CustomOpts();
			// A fresh list is always set, so CustomOpts is never serialized with a null list, even
			// when no options were given.
			customOpts.setList(new ArrayList());
			if (this.customOptions != null) {
				for (Iterator iterator = customOptions.iterator(); iterator.hasNext();) {
					CustomOpt opt = (CustomOpt) iterator.next();
					customOpts.getList().add(opt);
				}
			}

			// A DEMOXML that fails to parse stops the capture before launch; null or empty skips
			// the check.
			if (this.demoXml != null && !this.demoXml.isEmpty()) {
				try {
					parseXml(Demo.class, this.demoXml);
				} catch (Exception ex) {
					returnError("Invalid Demographic XML specified");
					return;
				}
			}

			PidOptions opts = new PidOptions();
			opts.setVersion("1.0");
			opts.setOpts(pidopts);
			opts.setCustOpts(customOpts);

			Demo demo = new Demo();
			

			opts.setDemo(demo);
			String capturePidOptions = null;
			try {
				capturePidOptions = serializeToXml(opts);
			} catch (Exception ex) {
				returnError(ex.getMessage());
				return;
			}

			// Rewrites empty self-closing elements, e.g. "<CustOpts/>" becomes
			// "<CustOpts></CustOpts>".
			capturePidOptions = capturePidOptions.replace("<CustOpts/>", "<CustOpts></CustOpts>");
			capturePidOptions = capturePidOptions.replace("<Demo/>", "<Demo></Demo>");
			
			
			intent.putExtra("PID_OPTIONS", capturePidOptions);
			// Without PACKAGE_NAME the intent stays implicit, and Android resolves it or shows a
			// chooser when several RD services match.
			if (this.packageName != null) {
				intent.setPackage(this.packageName);
			}
			startActivityForResult(intent, FINGER_REQUEST_CODE);
		} else {
			returnError(deviceLabel + " Support not available. Please install and configure RD Services for your device from google playstore");
		}
	}

	private void startFaceCapture() {

		// A list is created when none was passed, so the txnId and language options can be added.
		if (this.customOptions == null) {
			this.customOptions = new ArrayList();
		}

		if (this.customOptions != null) {
			boolean txnExists = false;

			for (Iterator iterator = this.customOptions.iterator(); iterator.hasNext();) {
				CustomOpt opt = (CustomOpt) iterator.next();
				// The first option named txnId supplies the transaction id; if none exists, a
				// random UUID is generated and appended.
				if (opt.getName().equals("txnId")) {
					this.txnId = opt.getValue();
					txnExists = true;
					break;
				}
			}

			if (!txnExists) {
				this.txnId = UUID.randomUUID().toString();
				CustomOpt opt = new CustomOpt();
				opt.setName("txnId");
				opt.setValue(this.txnId);
				this.customOptions.add(opt);
			}

			CustomOpt custOpt = new CustomOpt();
			// A language option is appended on every call, even when the caller's list already has
			// one.
			custOpt.setName("language");
			custOpt.setValue(this.language);
			this.customOptions.add(custOpt);
		}

		PidOpts pidopts = new PidOpts();
		Intent intent = new Intent("in.gov.uidai.rdservice.face.CAPTURE");

		pidopts.setFormat(format);
		pidopts.setPidVersion(pidVersion);
		pidopts.setTimeout(timeout);
		pidopts.setPosh(posh);
		// Face count is fixed at "1"; BCOUNT and BTYPE are not used on this path.
		pidopts.setFaceCount("1");

		if (otp != null) {
			pidopts.setOtp(otp);
		}

		// Computed fresh on each call, ignoring the WADH extra. PIN is true, so Ra is "P", or "OP"
		// with an OTP; e.g. "2.5PYYYY" with default flags.
		if (operation.equals("K")) {
			String facewadh = null;
			try {
				facewadh = Base64.encodeToString(
						generateWadh(kycVersion, false, false, (this.otp != null), true, true, this.localLanguageRequired, this.decryptionEnabled, this.printFormatRequired),
						Base64.NO_WRAP);
			} catch (Exception e) {
				e.printStackTrace();
			}
			pidopts.setWadh(facewadh);
		}

		CustomOpts customOpts = new CustomOpts();
		customOpts.setList(new ArrayList());
		if (customOptions != null) {
			for (Iterator iterator = customOptions.iterator(); iterator.hasNext();) {
				CustomOpt opt = (CustomOpt) iterator.next();
				customOpts.getList().add(opt);
			}
		}

		if (demoXml != null && !demoXml.isEmpty()) {
			try {
				parseXml(Demo.class, demoXml);
			} catch (Exception ex) {
				returnError("Invalid Demographic XML specified");
				return;
			}
		}

		PidOptions opts = new PidOptions();
		opts.setVersion("1.0");
		opts.setEnvironment(this.uidaiEnvironment);
		opts.setOpts(pidopts);
		opts.setCustOpts(customOpts);

		Demo demo = new Demo();
		

		opts.setDemo(demo);
		String capturePidOptions = null;
		try {
			capturePidOptions = serializeToXml(opts);
		} catch (Exception ex) {
			returnError(ex.getMessage());
			return;
		}
		
		
		capturePidOptions = capturePidOptions.replace("<CustOpts/>", "<CustOpts></CustOpts>");
		capturePidOptions = capturePidOptions.replace("<Demo/>", "<Demo></Demo>");
		// The face service takes its options under "request" rather than PID_OPTIONS.
		intent.putExtra("request", capturePidOptions);
		// Unlike the finger path, the handler check happens after the options are serialized, so
		// serialization errors are reported first.
		if (getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
			startActivityForResult(intent, FACE_REQUEST_CODE);
		} else {
			returnError("Face Support not available. Please install and configure RD Services for your device from google playstore");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String errorMessage = null;

		// Finger/iris results are read from PID_DATA and face results from "response"; a missing
		// value returns a device-specific error.
		if (resultCode == RESULT_OK) {
			try {
				if (requestCode == FINGER_REQUEST_CODE) {
					String pidData = data.getStringExtra("PID_DATA");

					if (pidData != null) {
						returnPidData(pidData);
						return;
					}
					returnError("Unable to capture fingerprint. pidData is Null");
					return;

				} else if (requestCode == FACE_REQUEST_CODE) {
					String pidData = data.getStringExtra("response");

					if (pidData != null) {
						returnPidData(pidData);
						return;
					}
					returnError("Unable to capture face. pidOption is Null");
					return;

				}
				return;

			} catch (Exception ex) {
				ex.printStackTrace();
				errorMessage = ex.getMessage();
			}
		} else {
			// Any result other than OK becomes an error; a cancelled capture (RESULT_CANCELED, 0)
			// gives "RD Service Error. Code : 0".
			errorMessage = "RD Service Error. Code : " + resultCode;
		}
		returnError(errorMessage);
	}

	/**
	 * Extras are read with getSerializable and cast, so LR, DE and PFR must arrive as Boolean
	 * objects and the others as Strings. PACKAGE_NAME and WADH are read with getString.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			if (bundle.containsKey("OPERATION")) {
				operation = (String) bundle.getSerializable("OPERATION");
			}

			if (bundle.containsKey("DEVICETYPE")) {
				deviceType = ((String) bundle.getSerializable("DEVICETYPE"));
				// The match is exact and case-sensitive: only "FACE" selects the face path.
				isFace = deviceType.equals("FACE");
			}

			if (bundle.containsKey("BCOUNT")) {
				bioCount = ((String) bundle.getSerializable("BCOUNT"));
			}

			if (bundle.containsKey("BTYPE")) {
				bioType = ((String) bundle.getSerializable("BTYPE"));
			}

			if (bundle.containsKey("FORMAT")) {
				format = ((String) bundle.getSerializable("FORMAT"));
			}

			if (bundle.containsKey("PIDVER")) {
				pidVersion = ((String) bundle.getSerializable("PIDVER"));
			}

			if (bundle.containsKey("KYCVER")) {
				kycVersion = ((String) bundle.getSerializable("KYCVER"));
			}

			if (bundle.containsKey("TIMEOUT")) {
				timeout = ((String) bundle.getSerializable("TIMEOUT"));
			}

			if (bundle.containsKey("POSH")) {
				posh = ((String) bundle.getSerializable("POSH"));
			}

			if (bundle.containsKey("UIDAIENVIRONMENT")) {
				uidaiEnvironment = ((String) bundle.getSerializable("UIDAIENVIRONMENT"));
			}

			if (bundle.containsKey("OTP")) {
				otp = ((String) bundle.getSerializable("OTP"));
			}

			if (bundle.containsKey("DEMOXML")) {
				demoXml = ((String) bundle.getSerializable("DEMOXML"));
			}

			if (bundle.containsKey("LR")) {
				localLanguageRequired = ((Boolean) bundle.getSerializable("LR")).booleanValue();
			}

			if (bundle.containsKey("DE")) {
				decryptionEnabled = ((Boolean) bundle.getSerializable("DE")).booleanValue();
			}

			if (bundle.containsKey("PFR")) {
				printFormatRequired = ((Boolean) bundle.getSerializable("PFR")).booleanValue();
			}

			if (bundle.containsKey("CUSTPOTS")) {
				customOptions = ((List) bundle.getSerializable("CUSTPOTS"));
			}

			if (bundle.containsKey("LANGUAGE")) {
				language = ((String) bundle.getSerializable("LANGUAGE"));
			} else {
				language = "en";
			}

			if (bundle.containsKey("PACKAGE_NAME")) {
				packageName = bundle.getString("PACKAGE_NAME");
			}

			if (bundle.containsKey("WADH")) {
				wadh = bundle.getString("WADH");
			}
		}

		// The helper thread only posts the capture start to the UI thread, so capture begins after
		// onCreate has returned.
		Thread t = new Thread() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isFace) {
							startFaceCapture();
						} else {
							startFingerCapture();
						}

					}
				});

			}
		};
		t.start();
	}

}
