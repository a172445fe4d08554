/*
 * Sends eSign requests through one shared OkHttp client. sendRequest posts a body and parses the
 * answer with Gson. submitRequest calls it, then on the UI thread closes the progress dialog and
 * either ends the activity with an error or starts the next signing screen.
 */
package esignservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.lansaro.android.R;
import com.torletec.dbsekycapi.BiometricActivity;
import com.torletec.dbsekycapi.WebViewActivity;

import esignapi.EsignResponse;
import esignapi.QueryParamParser;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Talks to the eSign service. The request XML is submitted first: an OTP request answers the page
 * that WebViewActivity opens (request 7), a biometric one leads to BiometricActivity (request 1).
 * The signing request (the encrypted PID block) is sent as JSON and answers the response XML.
 */
public class ESignClient {
    private static final ESignClient INSTANCE = new ESignClient();
    private final OkHttpClient client = new OkHttpClient();
    private final Gson gson = new Gson();

    public static ESignClient getInstance() {
        return INSTANCE;
    }

    /**
     * sendRequest blocks on the network, so this method is called off the main thread. cls must
     * produce an EsignResponse, because the result is cast to that type.
     */
    public <T> void submitRequest(Activity activity, String url, String requestXml, String txnId, Class<T> cls, boolean signed) {
        EsignResponse response = (EsignResponse) sendRequest(activity, url, requestXml, txnId, cls, signed);
        activity.runOnUiThread(() -> {
            ProgressDialogHelper.getInstance().dismiss();
            // A null answer (the call or the parse failed) and a false status both end the
            // activity with RESULT_OK plus the ERROR extra. On null, an EsignResp carrying status
            // 0, the txn id and errCode NA is built as the error XML.
            if (response == null || !response.isStatus()) {
                Intent result = new Intent();
                result.putExtra("ERROR", true);
                result.putExtra("ESIGN_ERROR_XML", response != null ? response.getResponseXml()
                        : "<EsignResp status=\"0\" txn=\"" + txnId + "\" errCode=\"NA\" errMsg=\"eSign service unreachable\"></EsignResp>");
                activity.setResult(Activity.RESULT_OK, result);
                activity.finish();
            } else if (response.getUrl() != null) {
                Intent intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("ESIGN_URL", response.getUrl());
                intent.putExtra("TRACE_URL", QueryParamParser.getValue(requestXml, "responseUrl"));
                activity.startActivityForResult(intent, 7);
            } else {
                Intent intent = new Intent(activity, BiometricActivity.class);
                // API_PARAMS is forwarded from this activity's own intent, and AuthMode is read
                // from the request XML. For AuthMode="1" the extra is "1"; it is null when the
                // attribute is absent.
                intent.putExtra("API_PARAMS", activity.getIntent().getSerializableExtra("API_PARAMS"));
                intent.putExtra("ASP_TXN", txnId);
                intent.putExtra("AUTH_MODE", QueryParamParser.getValue(requestXml, "AuthMode"));
                activity.startActivityForResult(intent, 1);
            }
        });
    }

    /** Posts the body (request XML, or as JSON when signed) and reads the answer; null when the service fails. */
    public <T> T sendRequest(Context context, String url, Object body, String txnId, Class<T> cls, boolean signed) {
        // When signed, Gson serializes the body as JSON. Otherwise the body's String.valueOf is
        // sent as XML, so a null body posts the text "null".
        RequestBody requestBody = signed
                ? RequestBody.create(gson.toJson(body), MediaType.get("application/json"))
                : RequestBody.create(String.valueOf(body), MediaType.get("application/xml"));
        Request request = new Request.Builder()
                .url(context.getString(R.string.esign_service_url) + url)
                .header("txn", String.valueOf(txnId))
                .post(requestBody)
                .build();
        // Any failure, such as I/O, a missing body or bad JSON, prints its trace and returns null.
        // The body is parsed whatever the HTTP status is.
        try (Response response = client.newCall(request).execute()) {
            return gson.fromJson(response.body().string(), cls);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
