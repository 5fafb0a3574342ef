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

        // autodetected type: the current value wins, zero priority disables it
        if (current != null) {
            // A current priority of exactly 0 disables the url entirely.
            if (current.priority == 0) {
                return null;
            }
            // A negative current priority takes the parsed positive priority but keeps the current
            // type and url.
            if (current.priority < 0 && parsed.priority > 0) {
                return current.withPriority(parsed.priority);
            }
            result = current;
        }

        // A non-positive priority left here is replaced with 5, e.g. parsed AUTODETECT with
        // priority -1 and no current gives priority 5.
        if (result.priority <= 0) {
            result = result.withPriority(5);
        }

        return result;
    }

    @Override
    public String toString() {
        return type.name() + "|" + url + "|" + priority;
    }

    public int getPriority() {
        return priority;
    }

    private final StreamType type;
    private final String url;
    private final int priority;

    public StreamUrl withUrl(String url) {
        return CommonUtils.equalsNullable(this.url, url) ? this :
                new StreamUrl(type, url, priority);
    }

    public StreamUrl(StreamType type, String url, int priority) {
        this.type = type;
        this.url = url;
        this.priority = priority;
    }

    public String getUrl() {
        return url;
    }

    public StreamType getType() {
        return type;
    }

    public StreamUrl withPriority(int priority) {
        return new StreamUrl(type, url, priority);
    }

    @Override
    public boolean equals(Object rhs) {
        if (rhs == this)
            return true;
        if (rhs instanceof StreamUrl) {
            StreamUrl that = (StreamUrl) rhs;
            return this.type == that.type && this.priority == that.priority &&
                    CommonUtils.equalsNullable(this.url, that.url);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = ((type != null ? type.ordinal() : 0) * 31 + priority) * 31;
        return result + (url != null ? url.hashCode() : 0);
    }
}
