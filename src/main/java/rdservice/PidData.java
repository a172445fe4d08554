package rdservice;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/** The PidData block an RD service answers; its Resp tells whether the capture succeeded. */
@Root(name = "PidData", strict = false)
public class PidData {
    @Element(name = "Resp")
    private Resp resp;

    public Resp getResp() { return resp; }

    @Root(name = "Resp", strict = false)
    public static class Resp {
        @Attribute(name = "errCode")
        private String errCode;
        @Attribute(name = "errInfo", required = false)
        private String errInfo;

        public String getErrCode() { return errCode; }
        public String getErrInfo() { return errInfo; }
    }
}
