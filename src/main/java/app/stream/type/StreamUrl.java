package app.stream.type;

import ru.bellevio.android.iptv.common.CommonUtils;

public class StreamUrl {

    /**
     * Non-autodetected parsed values win outright; null parsed yields null.
     */
    public static StreamUrl choose(StreamUrl parsed, StreamUrl current) {
        if (parsed == null) {
            return null;
        }

        if (parsed.type != StreamType.AUTODETECT) {
            return parsed;
        }

        StreamUrl result = parsed;

        // autodetected type: the current value wins, zero days disable it
        if (current != null) {
            // A current day count of exactly 0 disables the url entirely.
            if (current.days == 0) {
                return null;
            }
            // A negative current day count takes the parsed positive one but keeps the current
            // type and url.
            if (current.days < 0 && parsed.days > 0) {
                return current.withDays(parsed.days);
            }
            result = current;
        }

        // A non-positive day count left here is replaced with 5, e.g. parsed AUTODETECT with
        // -1 days and no current gives 5 days.
        if (result.days <= 0) {
            result = result.withDays(5);
        }

        return result;
    }

    @Override
    public String toString() {
        return type.name() + "|" + url + "|" + days;
    }

    public int getDays() {
        return days;
    }

    private final StreamType type;
    private final String url;
    private final int days;

    public StreamUrl withUrl(String url) {
        return CommonUtils.equalsNullable(this.url, url) ? this :
                new StreamUrl(type, url, days);
    }

    public StreamUrl(StreamType type, String url, int days) {
        this.type = type;
        this.url = url;
        this.days = days;
    }

    public String getUrl() {
        return url;
    }

    public StreamType getType() {
        return type;
    }

    public StreamUrl withDays(int days) {
        return new StreamUrl(type, url, days);
    }

    @Override
    public boolean equals(Object rhs) {
        if (rhs == this)
            return true;
        if (rhs instanceof StreamUrl) {
            StreamUrl that = (StreamUrl) rhs;
            return this.type == that.type && this.days == that.days &&
                    CommonUtils.equalsNullable(this.url, that.url);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = ((type != null ? type.ordinal() : 0) * 31 + days) * 31;
        return result + (url != null ? url.hashCode() : 0);
    }
}
