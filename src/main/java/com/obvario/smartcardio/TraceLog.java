package com.obvario.smartcardio;

/**
 * Hooks left where debug tracing was removed. They keep the calls in place and do nothing.
 */
final class TraceLog {
    private TraceLog() {
    }

    static void trace() {
    }

    static void reset() {
    }
}
