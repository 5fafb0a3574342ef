/*
 * Enumerates stream types, each with a numeric code and a label, and finds a type by either,
 * returning null when none matches.
 */
package app.stream.type;

public enum StreamType {

    APPEND(1, "append"),
    XTREAM_CODES(2, "xc"),
    AUTODETECT(3, null),
    DEFAULT(4, "default"),
    FLUSSONIC(5, "flussonic"),
    FLUSSONIC_TS(6, "flussonic-ts"),
    SHIFT(7, "shift"),
    ;

    private final int code;
    private final String label;

    StreamType(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public static StreamType fromCode(int code) {
        for (StreamType type: values()) {
            if (type.code == code)
                return type;
        }
        return null;
    }

    public static StreamType fromLabel(String label) {
        // A null label throws here; AUTODETECT has a null label, so no text finds it.
        label = label.toLowerCase();
        for (StreamType type: values()) {
            if (label.equals(type.label))
                return type;
        }
        return null;
    }

    public int getCode() {
        return code;
    }
}
