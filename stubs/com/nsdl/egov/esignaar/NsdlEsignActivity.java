package com.nsdl.egov.esignaar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for NSDL's eSign activity (a vendor library that is not served). It signs nothing: it
 * answers the request XML in "msg" with an EsignResp for its txn in "signedResponse", or cancels
 * when there is no request.
 */
public class NsdlEsignActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String msg = getIntent().getStringExtra("msg");
        if (msg == null || msg.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            java.util.regex.Matcher txn = java.util.regex.Pattern.compile("txn=\"([^\"]*)\"").matcher(msg);
            Intent result = new Intent();
            result.putExtra("signedResponse", "<EsignResp status=\"1\" txn=\"" + (txn.find() ? txn.group(1) : "")
                    + "\" env=\"" + getIntent().getStringExtra("env") + "\"></EsignResp>");
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
