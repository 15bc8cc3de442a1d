package com.obvario.smartcardio;

/**
 * The state of a reader and its slot. Callers guard it by synchronizing on the object itself.
 * The card state is 0 unknown, 1 absent, 2 present, 5 negotiable or 6 specific. Protocols are bit
 * masks: bit 1 is T=0 and bit 2 is T=1. Clocks are in kHz and data rates in bits per second.
 */
class ReaderState {
    private int state;
    private int supportedProtocols;
    private int maxClock;
    private int defaultDataRate;
    private int maxDataRate;
    private int maxIfsd;
    /** Holds the default clock, which the parser copies into its own PTS settings. */
    private final TransmissionParams ptsSettings = new TransmissionParams();

    int getState() {
        return state;
    }

    void setState(int state) {
        this.state = state;
    }

    int getSupportedProtocols() {
        return supportedProtocols;
    }

    /** Sets the protocols that the reader supports. */
    void setSupportedProtocols(int supportedProtocols) {
        this.supportedProtocols = supportedProtocols;
    }

    /** Sets the default clock in kHz. */
    void setDefaultClock(int clock) {
        ptsSettings.setClockFrequency(clock);
    }

    /** Sets the maximum clock in kHz. */
    void setMaxClock(int clock) {
        maxClock = clock;
    }

    int getDefaultDataRate() {
        return defaultDataRate;
    }

    /** Sets the default data rate. */
    void setDefaultDataRate(int dataRate) {
        defaultDataRate = dataRate;
    }

    int getMaxDataRate() {
        return maxDataRate;
    }

    /** Sets the maximum data rate. */
    void setMaxDataRate(int dataRate) {
        maxDataRate = dataRate;
    }

    /** Sets the maximum IFSD. */
    void setMaxIfsd(int ifsd) {
        maxIfsd = ifsd;
    }

    TransmissionParams getPtsSettings() {
        return ptsSettings;
    }
}
