/*
 * Checks a configured support link and returns it trimmed when it is an https t.me username link
 * or a wa.me number link; a null or non-matching value returns the built-in default.
 */
package asia.ruselle.vpn;

final class SupportLink {
    static final String DEFAULT = "https://t.me/example_support";

    private SupportLink() {
    }

    static String resolve(String value) {
        if (value == null) {
            return DEFAULT;
        }
        var link = value.trim();
        return link.matches(
                "https://(?:t\\.me/[A-Za-z0-9_]{4,60}|wa\\.me/[0-9]{7,16})")
                ? link : DEFAULT;
    }
}
