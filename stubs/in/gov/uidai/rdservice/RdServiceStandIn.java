package in.gov.uidai.rdservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for an RD service app (fingerprint, iris or face device), which is hardware. It answers
 * the capture intents with a PidData block holding the sample that the run places on the device
 * (no sample: errCode 700, capture timed out), and the INFO intents with RD_SERVICE_INFO and, when
 * a device is connected, DEVICE_INFO.
 */
public class RdServiceStandIn extends Activity {
    /** The biometric sample the run gives the device; null when nothing is placed on it. */
    public static byte[] sample;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = String.valueOf(getIntent().getAction());
        Intent result = new Intent();
        if (action.endsWith(".INFO")) {
            result.putExtra("RD_SERVICE_INFO", "<RDService status=\"" + (sample != null ? "READY" : "NOTREADY")
                    + "\" info=\"" + action + "\"></RDService>");
            if (sample != null) {
                result.putExtra("DEVICE_INFO", "<DeviceInfo dpId=\"STANDIN\" rdsId=\"" + action + "\" rdsVer=\"1.0\"/>");
            }
        } else {
            boolean face = action.endsWith("face.CAPTURE");
            String options = getIntent().getStringExtra(face ? "request" : "PID_OPTIONS");
            Matcher wadh = Pattern.compile("wadh=\"([^\"]*)\"").matcher(String.valueOf(options));
            String pid = sample == null
                    ? "<PidData><Resp errCode=\"700\" errInfo=\"Capture timed out\"/></PidData>"
                    : "<PidData><Resp errCode=\"0\" errInfo=\"Success\" wadh=\"" + (wadh.find() ? wadh.group(1) : "")
                    + "\"/><Data type=\"X\">" + Base64.encodeToString(sample, Base64.NO_WRAP) + "</Data></PidData>";
            result.putExtra(face ? "response" : "PID_DATA", pid);
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
