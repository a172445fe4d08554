package esignservice;

/**
 * Paths of the eSign service; ESignClient puts them after the service address (setting
 * esign_service_url).
 */
public class UidaiUrls {
    public static String getProdUrl() {
        return "prod/signdoc";
    }

    public static String getPreProdUrl() {
        return "preprod/signdoc";
    }

    public static String getAuthModeOneProdUrl() {
        return "prod/otp";
    }

    public static String getAuthModeOnePreProdUrl() {
        return "preprod/otp";
    }
}
