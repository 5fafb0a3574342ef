package app.playlist.m3u;

import java.io.IOException;

public class M3uFormatException extends IOException {
    public M3uFormatException(String message) {
        super(message);
    }
}
