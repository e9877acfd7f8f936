/*
 * Normalizes typed input into the RSL-XXXX-XXXX-XXXX-XXXX access-code form, keeping at most 16
 * code characters, and checks whether a formatted code is complete.
 */
package asia.ruselle.vpn;

import java.util.Locale;

final class AccessCode {
    static String format(String value) {
        String code = value.toUpperCase(Locale.ROOT).replaceAll("[^0-9A-Z]", "");
        if (code.isEmpty()) return "";
        // A bare prefix such as R or RS is returned unchanged; otherwise, for example, "ab12cd"
        // becomes AB12CD and then RSL-AB12-CD.
        if ("RSL".startsWith(code)) return code;
        if (code.startsWith("RSL")) code = code.substring(3);
        StringBuilder builder = new StringBuilder("RSL");
        for (int i = 0; i < Math.min(code.length(), 16); ++i) {
            if (i % 4 == 0) builder.append('-');
            builder.append(code.charAt(i));
        }
        return builder.toString();
    }

    static boolean complete(String value) {
        return value.matches("RSL(-[A-HJ-NP-Z2-9]{4}){4}");
    }
}
