package pidoptions;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/** The CustOpts element: a list of Param name/value pairs. */
@Root(name = "CustOpts")
public class CustomOpts {
    @ElementList(inline = true, entry = "Param", required = false, type = CustomOpt.class)
    private List list;

    public List getList() { return list; }
    public void setList(List list) { this.list = list; }
}
