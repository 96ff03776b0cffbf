/*
 * Orders JSON file entries by their "date" value, which must hold a java.util.Date object, not a
 * string, or the cast throws.
 */
package com.alderix.otg.utils.comparator;

import java.util.Comparator;
import java.util.Date;

import org.json.JSONObject;

public class FileDateComparator implements Comparator<JSONObject> {
    @Override
    public int compare(JSONObject lhs, JSONObject rhs) {
        int result = 0;
        Date date1 = (Date) lhs.opt("date");
        // A missing date on either side makes the pair compare as equal.
        if (date1 != null) {
            Date date2 = (Date) rhs.opt("date");
            if (date2 != null) {
                result = date1.compareTo(date2);
            }
        }
        return result;
    }
}
