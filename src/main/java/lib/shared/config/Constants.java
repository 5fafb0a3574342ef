package lib.shared.config;

public class Constants {
    /** The charset of URL parameters. */
    public static final String ENCODING = "UTF-8";
}
