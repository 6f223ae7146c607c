/*
 * Adds 17 years to the birth date and compares the result with now; e.g. someone born 17 years ago
 * yesterday is no longer under 17.
 */
package melnevex.lib.v3.util;

import java.util.Calendar;
import java.util.Date;

/** Age checks on a birth date; an unknown birth date is not under 17. */
public class AgeUtils {

    public static boolean isUnder17(Date birthDate) {
        if (birthDate == null) {
            return false;
        }
        Calendar adult = Calendar.getInstance();
        adult.setTime(birthDate);
        adult.add(Calendar.YEAR, 17);
        return adult.getTime().after(new Date());
    }
}
