/*
 * Checked IOException subtype whose message key is read back through getErrorMessage.
 */
package app.config;

import java.io.IOException;

public class ConfigException extends IOException {
    private String message;

    public ConfigException(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }
}
