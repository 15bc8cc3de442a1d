package com.obvario.smartcardio;

/**
 * The debug level left from removed logging; nothing sets it.
 */
final class DebugFlags {
    static int debugFlags;

    private DebugFlags() {
    }
}
