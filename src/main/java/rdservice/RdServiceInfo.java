package rdservice;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/** The RDService element an RD service answers to its INFO intent. */
@Root(name = "RDService", strict = false)
public class RdServiceInfo {
    @Attribute(name = "status", required = false)
    private String status;
    @Attribute(name = "info", required = false)
    private String info;
}
