package com.obvario.smartcardio;

/**
 * The timeouts in milliseconds that a terminal uses for each kind of operation.
 */
class TerminalTimeouts {
    private long connectionTimeout = 10000;
    private long powerTimeout = 10000;
    private long protocolTimeout = 10000;
    private long apduTimeout = 10000;
    private long controlTimeout = 10000;

    long getConnectionTimeout() {
        return connectionTimeout;
    }

    long getPowerTimeout() {
        return powerTimeout;
    }

    long getProtocolTimeout() {
        return protocolTimeout;
    }

    long getApduTimeout() {
        return apduTimeout;
    }

    long getControlTimeout() {
        return controlTimeout;
    }
}
