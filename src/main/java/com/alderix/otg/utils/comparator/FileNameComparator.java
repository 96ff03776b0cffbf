/*
 * Orders JSON file entries by "name" with String.compareTo, so by UTF-16 code unit and
 * case-sensitively: "B" sorts before "a".
 */
package com.alderix.otg.utils.comparator;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class FileNameComparator implements Comparator<JSONObject> {
    @Override
    public int compare(JSONObject lhs, JSONObject rhs) {
        int result = 0;
        // A null entry, or a missing name that is only logged, makes the pair compare as equal.
        if ((lhs != null) && (rhs != null)) {
            try {
                String fileName1 = lhs.getString("name");
                String fileName2 = rhs.getString("name");
                result = fileName1.compareTo(fileName2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
