/*
 * Root of the capture request, built through setters and then serialised. ver and Opts are
 * required; env, CustOpts and Demo are optional and are written only when set.
 */
package pidoptions;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/** The PidOptions XML that an RD service's capture intent takes. */
@Root(name = "PidOptions")
public class PidOptions {
    @Attribute(name = "ver")
    private String version;
    @Attribute(name = "env", required = false)
    private String environment;
    /**
     * This is required, so serialising while opts is still null makes Simple XML fail.
     */
    @Element(name = "Opts")
    private PidOpts opts;
    @Element(name = "CustOpts", required = false)
    private CustomOpts custOpts;
    @Element(name = "Demo", required = false)
    private Demo demo;

    public void setVersion(String version) { this.version = version; }
    public void setEnvironment(String environment) { this.environment = environment; }
    public void setOpts(PidOpts opts) { this.opts = opts; }
    public void setCustOpts(CustomOpts custOpts) { this.custOpts = custOpts; }
    public void setDemo(Demo demo) { this.demo = demo; }
}
