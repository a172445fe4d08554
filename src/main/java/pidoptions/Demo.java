/*
 * Simple XML writes lang only when it is set.
 */
package pidoptions;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/** The demographic (Demo) element. */
@Root(name = "Demo")
public class Demo {
    @Attribute(name = "lang", required = false)
    private String lang;
}
