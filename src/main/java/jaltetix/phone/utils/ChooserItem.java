/*
 * Mutable holder for a name, a code and a list of string maps, with public fields and setters that
 * assign them directly.
 */
package jaltetix.phone.utils;

import java.util.ArrayList;
import java.util.Map;

public class ChooserItem {
    public String name, code;
    public ArrayList<Map<String, String>> items;

    public void setName(String value) {
        name = value;
    }

    public void setCode(String value) {
        code = value;
    }

    public void setItems(ArrayList<Map<String, String>> value) {
        items = value;
    }
}
