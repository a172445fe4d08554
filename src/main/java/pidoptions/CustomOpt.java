/*
 * Simple XML reads and writes these fields directly. name is a required attribute and value an
 * optional one, so a null value is left out of the element.
 */
package pidoptions;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/** One custom option, written as a Param element. */
@Root(name = "Param")
public class CustomOpt implements Serializable {
    @Attribute(name = "name")
    private String name;
    @Attribute(name = "value", required = false)
    private String value;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
