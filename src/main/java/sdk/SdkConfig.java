package sdk;

/**
 * What the payment activity hands to the API client: the server's base URL, the bearer token and
 * the SDK version.
 */
public final class SdkConfig {
    private static String baseUrl = "";
    private static String credentials = "";
    private static String aarVersion = "";

    private SdkConfig() {
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setCredentials(String bearerToken) {
        credentials = bearerToken;
    }

    public static String getCredentials() {
        return credentials;
    }

    public static void setAarVersion(String version) {
        aarVersion = version;
    }

    public static String getAarVersion() {
        return aarVersion;
    }
}
