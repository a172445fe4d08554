package esignapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads one named value out of the eSign request: an attribute name="value" or a query
 * parameter name=value. Null when absent.
 */
public class QueryParamParser {
    public static String getValue(String data, String name) {
        if (data == null) {
            return null;
        }
        Matcher m = Pattern.compile("(?:^|[\\s?&])" + Pattern.quote(name) + "=(?:\"([^\"]*)\"|([^&\\s>\"]*))").matcher(data);
        if (!m.find()) {
            return null;
        }
        return m.group(1) != null ? m.group(1) : m.group(2);
    }
}
