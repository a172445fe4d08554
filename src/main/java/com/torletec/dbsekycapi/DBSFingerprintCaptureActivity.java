/*
 * Runs one biometric capture for an Aadhaar/VID number received from BiometricActivity, then
 * submits it and returns the resulting XML. onCreate reads the extras and picks the title and icon
 * from AUTH_MODE. Tapping the scan card calls startCapture, which launches ECSBioCaptureActivity
 * with mode-specific extras and a per-mode request code. onActivityResult maps that code to a
 * bio-type string and passes the PID data to validateCapture. validateCapture sends an
 * EsignRequest on a background thread and finishes on the UI thread. Every result uses RESULT_OK
 * with an ERROR flag, which is the contract BiometricActivity reads.
 */
package com.torletec.dbsekycapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lansaro.android.R;
import androidx.cardview.widget.CardView;

import com.torletec.rdlibrary.ECSBioCaptureActivity;

import h5.CryptoUtil;
import h5.DialogHelper;
import esignservice.ProgressDialogHelper;
import esignservice.ESignClient;
import esignservice.UidaiUrls;

import esignapi.ApiParams;
import i5.EsignRequest;
import esignapi.EsignResponse;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class DBSFingerprintCaptureActivity extends AppCompatActivity {

    /**
     * The three request codes also select the bio-type string in onActivityResult, so each must
     * stay distinct.
     */
    private int irisRequestCode = 3;
    private static int fingerprintRequestCode = 2, faceRequestCode = 111;

    private String aspTxn;
    private String consent;
    private ApiParams apiParams;
    private String authMode;
    private TextView titleText;
    private ImageView iconView;

    private String aadhaarNo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dbs_fingerprint_capture_activity);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {

            if (bundle.containsKey("ASP_TXN")) {
                aspTxn = bundle.getString("ASP_TXN");
            }

            if (bundle.containsKey("AUTH_MODE")) {
                authMode = bundle.getString("AUTH_MODE");
            }

            if (bundle.containsKey("Aadhaar_No")) {
                // Read through getSerializable and cast, which works because BiometricActivity put
                // a String under this key.
                aadhaarNo = (String) bundle.getSerializable("Aadhaar_No");
            }

            if (bundle.containsKey("API_PARAMS")) {
                apiParams = (ApiParams) bundle.getSerializable("API_PARAMS");
            }

            if (bundle.containsKey("CONSENT")) {
                consent = bundle.getString("CONSENT");
            }
        }

        titleText = findViewById(R.id.title_text);
        iconView = findViewById(R.id.icon_view);

        // Mode 3 shows iris, mode 4 shows face, and any other value shows fingerprint text,
        // although startCapture launches nothing for modes other than 2, 3 and 4.
        if (authMode.equals("3")) {
            titleText.setText("IRIS Authentication");
            iconView.setImageResource(R.drawable.iris_icon);
        } else if (authMode.equals("4")) {
            titleText.setText("FACE Authentication");
            iconView.setImageResource(R.drawable.face_icon);
        } else {
            titleText.setText("Fingerprint Authentication");
            iconView.setImageResource(R.drawable.fingerprint_icon);
        }

        // The back icon is the user's way out here, because onBackPressed below is overridden to
        // do nothing.
        findViewById(R.id.back_icon_fingerprint).setOnClickListener(v -> {
            returnEsignError(aspTxn, "E998", "Cancel");
        });

        CardView scanCard = findViewById(R.id.auth_button);

        scanCard.setOnClickListener(v -> {
            startCapture();
        });
    }

    /**
     * Empty, so a system back press neither finishes the screen nor sets a result.
     */
    @Override
    public void onBackPressed() {
    }

    public void startCapture() {

        String env;
        // Any environment other than prod (compared case-insensitively) maps to PP.
        if (apiParams.getEnvironment().equalsIgnoreCase("prod")) {
            env = "P";
        } else {
            env = "PP";
        }

        Intent intent;
        int requestCode;

        if (authMode.equals("2")) {
            intent = new Intent(DBSFingerprintCaptureActivity.this, ECSBioCaptureActivity.class);
            intent.putExtra("OPERATION", "K");
            intent.putExtra("DEVICETYPE", "F");
            intent.putExtra("UIDAIENVIRONMENT", env);
            intent.putExtra("DE", false);
            intent.putExtra("LR", false);
            intent.putExtra("PFR", false);
            intent.putExtra("BTYPE", "2");
            requestCode = fingerprintRequestCode;
        } else if (authMode.equals("3")) {
            intent = new Intent(DBSFingerprintCaptureActivity.this, ECSBioCaptureActivity.class);
            intent.putExtra("OPERATION", "K");
            intent.putExtra("DEVICETYPE", "I");
            intent.putExtra("UIDAIENVIRONMENT", env);
            intent.putExtra("DE", false);
            intent.putExtra("LR", false);
            intent.putExtra("PFR", false);
            intent.putExtra("BCOUNT", "1");
            requestCode = irisRequestCode;
        } else if (authMode.equals("4")) {
            intent = new Intent(DBSFingerprintCaptureActivity.this, ECSBioCaptureActivity.class);
            intent.putExtra("OPERATION", "K");
            intent.putExtra("DEVICETYPE", "FACE");
            intent.putExtra("UIDAIENVIRONMENT", env);
            intent.putExtra("PCOUNT", "1");
            intent.putExtra("BTYPE", "1");
            intent.putExtra("DE", false);
            intent.putExtra("LR", false);
            intent.putExtra("PFR", false);
            requestCode = faceRequestCode;
        } else {
            // Unknown modes return silently, so tapping scan has no visible effect.
            return;
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * pidData is the PID text returned by the capture library, and bioTypes is the list chosen in
     * onActivityResult.
     */
    public void validateCapture(final String pidData, final String bioTypes) {

        // Shown on the UI thread before the worker starts, and dismissed from the worker once
        // sendRequest returns.
        ProgressDialogHelper.getInstance().show(this, "Validating...");

        ESignClient eSignClient = ESignClient.getInstance();

        new Thread(new Runnable() {
            @Override
            public void run() {
                EsignRequest esignRequest = new EsignRequest();
                esignRequest.setAuthFlag(false);
                esignRequest.setEsignFlag(false);
                esignRequest.setTxnId(consent);
                // Both the PID bytes and the full ApiParams string pass through CryptoUtil.encrypt
                // before they are set; the Aadhaar number is set as received.
                esignRequest.setEncryptedPid(CryptoUtil.encrypt(pidData.getBytes()));
                esignRequest.setAadhaarNo(aadhaarNo);
                esignRequest.setPidRequired(true);
                esignRequest.setPidOptions(bioTypes);
                esignRequest.setAuthByOtp(false);
                esignRequest.setCustomParam(null);
                esignRequest.setEncryptedApiParams(CryptoUtil.encrypt(apiParams.getParamString().getBytes()));

                // Uses the same prod test as startCapture, so the capture environment and the auth
                // URL agree.
                String authUrl = apiParams.getEnvironment().equalsIgnoreCase("prod") ? UidaiUrls.getProdUrl() : UidaiUrls.getPreProdUrl();

                // Blocking call made on the worker thread, which keeps it off the main thread.
                EsignResponse response = eSignClient.sendRequest(DBSFingerprintCaptureActivity.this, authUrl, esignRequest, aspTxn, EsignResponse.class, true);

                ProgressDialogHelper.getInstance().dismiss();
                // There are three outcomes: a success XML, an error XML supplied in the response,
                // or a locally built error when there is no response or no XML. Each one is posted
                // to the UI thread before finishing.
                if (response != null && response.isStatus()) {
                    runOnUiThread(() -> returnEsignResponse(response.getResponseXml()));
                } else if (response != null && response.getResponseXml() != null) {
                    runOnUiThread(() -> returnEsignErrorXml(response.getResponseXml()));
                } else {
                    runOnUiThread(() -> returnEsignError(aspTxn, "Error", "null"));
                }
            }
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // Results for any other request code fall into the empty branch and are ignored.
            if ((requestCode != fingerprintRequestCode) && (requestCode != irisRequestCode) && (requestCode != faceRequestCode)) {
            } else {
                if (data == null) {
                    DialogHelper.showMessage(this, "Unable to get PID_DATA");
                } else {
                    String pidData = data.getStringExtra("PID_DATA");
                    // When PID_DATA is absent, ERROR_MESSAGE is shown and the screen stays open
                    // for another scan.
                    if (pidData == null) {
                        DialogHelper.showMessage(this, data.getStringExtra("ERROR_MESSAGE"));
                    } else {
                        // Code 2 maps to FMR,FIR and code 3 to IIR; the remaining accepted code,
                        // 111, maps to FID.
                        String bioTypes = (requestCode == fingerprintRequestCode) ? "FMR,FIR" : (requestCode == irisRequestCode ? "IIR" : "FID");
                        // Every slash-space-greater-than sequence is rewritten to a bare /> before
                        // submission.
                        validateCapture(pidData.replace("/ >", "/>"), bioTypes);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            DialogHelper.showMessage(this, "PID-" + e.getMessage());
            Log.e("Err", e.getMessage() == null ? "" : e.getMessage());
        }
    }

    /**
     * Uses the keys BiometricActivity.onActivityResult reads: ERROR false and ESIGN_RESPONSE_XML.
     */
    private void returnEsignResponse(String responseXml) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("ERROR", false);
        resultIntent.putExtra("ESIGN_RESPONSE_XML", responseXml);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void returnEsignErrorXml(String errorXml) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("ERROR", true);
        resultIntent.putExtra("ESIGN_ERROR_XML", errorXml);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Builds the same status-0 EsignResp shape as BiometricActivity's own error helper, with the
     * current time and a random UUID as resCode.
     */
    private void returnEsignError(String aspTxn, String errCode, String errMsg) {
        String resStatus = "0";
        Date currentTime = new Date();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String formattedTs = dateFormat.format(currentTime);
        String resCode = UUID.randomUUID().toString();

        String errorXml = "<EsignResp status=\"" + resStatus + "\" ts=\"" + formattedTs + "\" txn=\"" + aspTxn + "\" resCode=\"" +
                resCode + "\" errCode=\"" + errCode + "\" errMsg=\"" + errMsg + "\"></EsignResp>";

        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("ERROR", true);
        bundle.putString("ESIGN_ERROR_XML", errorXml);
        resultIntent.putExtras(bundle);
        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
