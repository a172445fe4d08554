/*
 * Runs an eSign request and relays its outcome to the calling activity. onCreate reads ApiParams
 * from the launching intent, then a worker thread extracts AuthMode, responseUrl and txn from the
 * request data, picks one of four service URLs by auth mode and environment, and hands the request
 * to the shared ESignClient. Outcomes arrive in onActivityResult under request code 1 (response or
 * error XML) or 7 (success without XML). Every result is set as RESULT_OK, so callers must read
 * the ERROR flag. txnId is written on the worker thread and read by the error paths, so it is null
 * for errors raised before the worker parses the request.
 */
package com.torletec.dbsekycapi;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import esignapi.ApiParams;
import esignapi.EsignResponse;
import esignapi.QueryParamParser;

import esignservice.ESignClient;
import esignservice.ProgressDialogHelper;
import esignservice.UidaiUrls;

import resources.LayoutRes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class ESignActivity extends AppCompatActivity {
    /**
     * Shared client instance, fetched in onCreate before startSigning runs.
     */
    ESignClient apiClient;
    private ApiParams apiParams;
    /**
     * These three fields are filled by the worker thread in startSigning; until then they stay
     * null.
     */
    private String responseUrl;
    private String txnId;
    private String authMode;

    public  static final int STATUS_OK=0;

    /**
     * Shows a progress dialog, then does the parsing and submission off the UI thread. It relies
     * on apiParams having been set in onCreate.
     */
    private void startSigning() {
        ProgressDialogHelper.getInstance().show(this, "Please wait...");
        new Thread(new Runnable() {
            @Override
            public final void run() {
                String requestXml = apiParams.getRequestData();
                authMode = QueryParamParser.getValue(requestXml, "AuthMode");
                responseUrl = QueryParamParser.getValue(requestXml, "responseUrl");
                txnId = QueryParamParser.getValue(requestXml, "txn");
                String serviceUrl;
                // Only the exact string "1" selects the auth-mode-one endpoints; any other
                // AuthMode value goes to the general endpoints.
                if (authMode.equals("1")) {
                    // The comparison ignores case, so "prod" or "PROD" selects production and any
                    // other environment string selects pre-production.
                    if (apiParams.getEnvironment().equalsIgnoreCase("prod")) {
                        serviceUrl = UidaiUrls.getAuthModeOneProdUrl();
                        // The activity is passed as context, with txnId and EsignResponse.class
                        // for the response; each branch returns right after submitting.
                        apiClient.submitRequest(ESignActivity.this, serviceUrl, requestXml, txnId, EsignResponse.class,false);
                        return;
                    } else {
                        serviceUrl = UidaiUrls.getAuthModeOnePreProdUrl();
                        apiClient.submitRequest(ESignActivity.this, serviceUrl, requestXml, txnId, EsignResponse.class,false);
                        return;
                    }
                }
                else {
                    if (apiParams.getEnvironment().equalsIgnoreCase("prod")) {
                        serviceUrl = UidaiUrls.getProdUrl();
                        apiClient.submitRequest(ESignActivity.this, serviceUrl, requestXml, txnId, EsignResponse.class,false);
                        return;

                    } else {
                        serviceUrl = UidaiUrls.getPreProdUrl();
                        apiClient.submitRequest(ESignActivity.this, serviceUrl, requestXml, txnId, EsignResponse.class,false);
                        return;
                    }

                }
            }
        }).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_esign);

        Bundle bundle = getIntent().getExtras();

        apiClient = ESignClient.getInstance();

        // startSigning runs whenever extras exist, even when the API_PARAMS key is absent and
        // apiParams stays null.
        if (bundle != null) {
            if (bundle.containsKey("API_PARAMS")) {
                this.apiParams = (ApiParams) bundle.getSerializable("API_PARAMS");
            }
            startSigning();
        } else {
            // startSigning has not run yet, so txnId is null and the error XML carries txn="null".
            sendErrorResponse(txnId, "E014", "Null Data");
        }
    }

    /**
     * Builds the error XML by plain string concatenation with status 0, a local timestamp, and a
     * random UUID as resCode. For example, ("T1", "E998", "Cancel") yields <EsignResp status="0"
     * ts="…" txn="T1" resCode="<uuid>" errCode="E998" errMsg="Cancel"></EsignResp>. The activity
     * finishes with ERROR set to true.
     */
    private void sendErrorResponse(String txnId, String errCode, String errMsg) {
        String errorXml = "<EsignResp status=\"0\" ts=\"" +
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()) + "\"" +
                " txn=\"" +
                txnId + "\"" +
                " resCode=\"" +
                UUID.randomUUID().toString() + "\"" +
                " errCode=\"" +
                errCode + "\"" +
                " errMsg=\"" +
                errMsg + "\"></EsignResp>";
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("ERROR", true);
        bundle.putString("ESIGN_ERROR_XML", errorXml);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Forwards error XML received from a child activity unchanged, using the same keys as
     * sendErrorResponse.
     */
    private void returnErrorXml(String errorXml) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("ERROR", true);
        bundle.putString("ESIGN_ERROR_XML", errorXml);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 has three outcomes: no data gives an error, ERROR true forwards the
        // child's error XML, and anything else forwards ESIGN_RESPONSE_XML with ERROR false.
        if(requestCode==1){
            if (data != null) {
            if (data.getBooleanExtra("ERROR", false)) {
                returnErrorXml(data.getStringExtra("ESIGN_ERROR_XML"));

                return;
            }
                Intent resultIntent = new Intent();
                Bundle resultBundle = new Bundle();
                resultBundle.putBoolean("ERROR", false);
                resultBundle.putSerializable("ESIGN_RESPONSE_XML", data.getStringExtra("ESIGN_RESPONSE_XML"));
                resultIntent.putExtras(resultBundle);
                setResult(RESULT_OK, resultIntent);
                finish();
        } else {
            sendErrorResponse(this.txnId, "Error-", "Null Data");
        }
        }
        else if(requestCode==7){
            Intent resultIntent = new Intent();
            Bundle resultBundle = new Bundle();
            resultBundle.putBoolean("ERROR", false);
            resultIntent.putExtras(resultBundle);
            setResult(RESULT_OK, resultIntent);
            finish();
        } else {
            sendErrorResponse(this.txnId, "Error-", "Null Data");
        }
    }

    /**
     * Back is turned into an E998 "Cancel" error result rather than a plain close.
     */
    @Override
    public void onBackPressed() {
        sendErrorResponse(txnId, "E998", "Cancel");
    }
}
