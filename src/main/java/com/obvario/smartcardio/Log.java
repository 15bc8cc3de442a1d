package com.obvario.smartcardio;

/**
 * A hook left where debug logging was removed. It keeps the calls in place and does nothing.
 */
final class Log {
    private Log() {
    }

    static void trace() {
    }
}
