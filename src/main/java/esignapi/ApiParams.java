package esignapi;

import java.io.Serializable;

/**
 * The eSign request handed to the CVL screens in the API_PARAMS extra: the request XML and the
 * environment ("PROD" or another value for pre-production).
 */
public class ApiParams implements Serializable {
    private String requestXml;
    private String env;

    public void setRequestXml(String requestXml) {
        this.requestXml = requestXml;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public String getRequestData() {
        return requestXml;
    }

    public String getParamString() {
        return requestXml;
    }

    public String getEnvironment() {
        return env;
    }
}
