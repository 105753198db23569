package com.wellato.api.auth.common;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the maker's auth library: a computed integrity value "random;hash", whether it
 * matched the one the caller sent, and the body stream to read again.
 */
public class Integrity {

    public static final String INTEGRITY_HEADER = "X-Kony-Integrity";

    private final String value;
    private final boolean valid;
    private InputStream inputStream;

    public Integrity(String value, boolean valid) {
        this.value = value;
        this.valid = valid;
    }

    /**
     * The headers to send: the computed integrity value.
     */
    public Map<String, String> getHttpHeaders() {
        return Collections.singletonMap(INTEGRITY_HEADER, value);
    }

    /**
     * For a request, whether the hash it carried matches the computed one.
     */
    public boolean isValid() {
        return valid;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }
}
