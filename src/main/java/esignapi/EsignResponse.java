package esignapi;

/**
 * The eSign service's answer: its status, the EsignResp XML, and for OTP signing the page to open.
 */
public class EsignResponse {
    private boolean status;
    private String responseXml;
    private String url;

    public boolean isStatus() {
        return status;
    }

    public String getResponseXml() {
        return responseXml;
    }

    public String getUrl() {
        return url;
    }
}
