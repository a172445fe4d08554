/*
 * Holds the Opts attributes as plain strings. Each is optional, so Simple XML writes only the ones
 * a caller set, and a caller fills just what its capture needs. No value is checked here: counts,
 * types, timeout and versions go out exactly as the setters received them. The Java field names
 * differ from the XML attribute names, which are short codes.
 */
package pidoptions;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/** The Opts element: what to capture and how. */
@Root(name = "Opts")
public class PidOpts {
    /**
     * fingerCount and fingerType serialise as fCount and fType.
     */
    @Attribute(name = "fCount", required = false) private String fingerCount;
    @Attribute(name = "fType", required = false) private String fingerType;
    @Attribute(name = "iCount", required = false) private String irisCount;
    @Attribute(name = "iType", required = false) private String irisType;
    /**
     * faceCount serialises as pCount, not under a face-named attribute.
     */
    @Attribute(name = "pCount", required = false) private String faceCount;
    @Attribute(name = "format", required = false) private String format;
    @Attribute(name = "pidVer", required = false) private String pidVersion;
    /**
     * This is a string, and no unit or range is enforced here.
     */
    @Attribute(name = "timeout", required = false) private String timeout;
    @Attribute(name = "otp", required = false) private String otp;
    @Attribute(name = "wadh", required = false) private String wadh;
    @Attribute(name = "posh", required = false) private String posh;
    /**
     * This env attribute is separate from the one on PidOptions, and each is written only where
     * set.
     */
    @Attribute(name = "env", required = false) private String environment;

    public void setFingerCount(String fingerCount) { this.fingerCount = fingerCount; }
    public void setFingerType(String fingerType) { this.fingerType = fingerType; }
    public void setIrisCount(String irisCount) { this.irisCount = irisCount; }
    public void setIrisType(String irisType) { this.irisType = irisType; }
    public void setFaceCount(String faceCount) { this.faceCount = faceCount; }
    public void setFormat(String format) { this.format = format; }
    public void setPidVersion(String pidVersion) { this.pidVersion = pidVersion; }
    public void setTimeout(String timeout) { this.timeout = timeout; }
    public void setOtp(String otp) { this.otp = otp; }
    public void setWadh(String wadh) { this.wadh = wadh; }
    public void setPosh(String posh) { this.posh = posh; }
    public void setEnvironment(String environment) { this.environment = environment; }
}
