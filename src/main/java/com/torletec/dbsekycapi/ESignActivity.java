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
    ESignClient apiClient;
    private ApiParams apiParams;
    private String responseUrl;
    private String txnId;
    private String authMode;

    public  static final int STATUS_OK=0;

    private void startSigning() {
        ProgressDialogHelper.getInstance().show(ESignActivity.this, "Please wait...");
        new Thread(new Runnable() {
            @Override
            public final void run() {
                String out = ESignActivity.getApiParams(ESignActivity.this).getRequestData();
                setAuthMode(ESignActivity.this, QueryParamParser.getValue(out, "AuthMode"));
                setResponseUrl(ESignActivity.this, QueryParamParser.getValue(out, "responseUrl"));
                setTxnId(ESignActivity.this, QueryParamParser.getValue(out, "txn"));
                String serviceUrl;
                if (getAuthMode(ESignActivity.this).equals("1")) {
                    if (ESignActivity.getApiParams(ESignActivity.this).getEnvironment().equalsIgnoreCase("prod")) {
                        serviceUrl = UidaiUrls.getAuthModeOneProdUrl();
                        ESignActivity.this.apiClient.submitRequest(ESignActivity.this, serviceUrl, out, ESignActivity.getTxnId(ESignActivity.this), EsignResponse.class,false);
                        return;
                    } else {
                        serviceUrl = UidaiUrls.getAuthModeOnePreProdUrl();
                        ESignActivity.this.apiClient.submitRequest(ESignActivity.this, serviceUrl, out, ESignActivity.getTxnId(ESignActivity.this), EsignResponse.class,false);
                        return;
                    }
                }
                else {
                    if (ESignActivity.getApiParams(ESignActivity.this).getEnvironment().equalsIgnoreCase("prod")) {
                        serviceUrl = UidaiUrls.getProdUrl();
                        ESignActivity.this.apiClient.submitRequest(ESignActivity.this, serviceUrl, out, ESignActivity.getTxnId(ESignActivity.this), EsignResponse.class,false);
                        return;

                    } else {
                        serviceUrl = UidaiUrls.getPreProdUrl();
                        apiClient.submitRequest(ESignActivity.this, serviceUrl, out, getTxnId(ESignActivity.this), EsignResponse.class,false);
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

        if (bundle != null) {
            if (bundle.containsKey("API_PARAMS")) {
                this.apiParams = (ApiParams) bundle.getSerializable("API_PARAMS");
            }
            startSigning();
        } else {
            sendErrorResponse(txnId, "E014", "Null Data");
        }
    }

    private void sendErrorResponse(String str, String str2, String str3) {
        String str4 = "yyyy-MM-dd'T'HH:mm:ss";
        String stringBuilder = "<EsignResp status=\"0\" ts=\"" +
                new SimpleDateFormat(str4).format(new Date()) + "\"" +
                " txn=\"" +
                str + "\"" +
                " resCode=\"" +
                UUID.randomUUID().toString() + "\"" +
                " errCode=\"" +
                str2 + "\"" +
                " errMsg=\"" +
                str3 + "\"></EsignResp>";
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("ERROR", true);
        bundle.putString("ESIGN_ERROR_XML", stringBuilder);
        intent.putExtras(bundle);
        setResult(-1, intent);
        finish();
    }

    private void returnErrorXml(String str) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("ERROR", true);
        bundle.putString("ESIGN_ERROR_XML", str);
        intent.putExtras(bundle);
        setResult(-1, intent);
        finish();
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);

        if(i==1){
            if (intent != null) {
            if (intent.getBooleanExtra("ERROR", false)) {
                returnErrorXml(intent.getStringExtra("ESIGN_ERROR_XML"));

                return;
            }
                Intent resultIntent2 = new Intent();
                Bundle resultBundle2 = new Bundle();
                resultBundle2.putBoolean("ERROR", false);
                resultBundle2.putSerializable("ESIGN_RESPONSE_XML", intent.getStringExtra("ESIGN_RESPONSE_XML"));
                resultIntent2.putExtras(resultBundle2);
                setResult(-1, resultIntent2);
                finish();
        } else {
            sendErrorResponse(this.txnId, "Error-", "Null Data");
        }
        }
        else if(i==7){
            Intent resultIntent2 = new Intent();
            Bundle resultBundle2 = new Bundle();
            resultBundle2.putBoolean("ERROR", false);
            resultIntent2.putExtras(resultBundle2);
            setResult(-1, resultIntent2);
            finish();
        } else {
            sendErrorResponse(this.txnId, "Error-", "Null Data");
        }
    }

    @Override
    public void onBackPressed() {
        sendErrorResponse(txnId, "E998", "Cancel");
    }

    public static ApiParams getApiParams(ESignActivity eSignActivity) {
        return eSignActivity.apiParams;
    }

    public static String getAuthMode(ESignActivity eSignActivity) {
        return eSignActivity.authMode;
    }

    public static String setAuthMode(ESignActivity eSignActivity, String str) {
        eSignActivity.authMode = str;
        return str;
    }

    public static String setResponseUrl(ESignActivity eSignActivity, String str) {
        eSignActivity.responseUrl = str;
        return str;
    }

    public static String getTxnId(ESignActivity eSignActivity) {
        return eSignActivity.txnId;
    }

    public static String setTxnId(ESignActivity eSignActivity, String str) {
        eSignActivity.txnId = str;
        return str;
    }



}
