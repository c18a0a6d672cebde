/*
 * An immutable outcome whose payload() builds a new HashMap on each call with the keys success and
 * message, the message kept exactly as passed in.
 */
package ota;

import java.util.HashMap;
import java.util.Map;

/**
 * How a firmware update ended.
 */
public class OtaResult {

    private final boolean success;
    private final String message;

    public OtaResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public Map<String, Object> payload() {
        Map<String, Object> payload = new HashMap<>();
        payload.put("success", success);
        payload.put("message", message);
        return payload;
    }
}
