/*
 * Collects the fields of one eSign request, each set through its own setter that stores the value
 * as given without checks. Until a setter runs, the flags stay false and the strings null.
 */
package i5;

/**
 * The signing request sent to the eSign service with the encrypted PID block.
 */
public class EsignRequest {
    private boolean authFlag;
    private boolean esignFlag;
    private String txnId;
    /**
     * Holds the PID block already in encrypted form; nothing here encrypts or decodes it.
     */
    private String encryptedPid;
    private String aadhaarNo;
    private boolean pidRequired;
    private String pidOptions;
    private boolean authByOtp;
    private String customParam;
    /**
     * Like encryptedPid, kept as the encrypted string it arrives as.
     */
    private String encryptedApiParams;

    public void setAuthFlag(boolean authFlag) { this.authFlag = authFlag; }
    public void setEsignFlag(boolean esignFlag) { this.esignFlag = esignFlag; }
    public void setTxnId(String txnId) { this.txnId = txnId; }
    public void setEncryptedPid(String encryptedPid) { this.encryptedPid = encryptedPid; }
    public void setAadhaarNo(String aadhaarNo) { this.aadhaarNo = aadhaarNo; }
    public void setPidRequired(boolean pidRequired) { this.pidRequired = pidRequired; }
    public void setPidOptions(String pidOptions) { this.pidOptions = pidOptions; }
    public void setAuthByOtp(boolean authByOtp) { this.authByOtp = authByOtp; }
    public void setCustomParam(String customParam) { this.customParam = customParam; }
    public void setEncryptedApiParams(String encryptedApiParams) { this.encryptedApiParams = encryptedApiParams; }
}
