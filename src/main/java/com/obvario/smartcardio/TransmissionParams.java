package com.obvario.smartcardio;

/**
 * The PTS settings: the Fi and Di indexes, the clock in kHz, the resulting data rate, the guard
 * time mode and the PTS type (0 default, 1 optimal, 2 user).
 */
class TransmissionParams {
    private int fi;
    private int di;
    private int clockFrequency;
    private int baudRate;
    private int guardTimeMode;
    private int ptsType;
    private int retries;

    void reset() {
        fi = 0;
        di = 0;
        clockFrequency = 0;
        baudRate = 0;
        guardTimeMode = 0;
        ptsType = 0;
        retries = 0;
    }

    /** Copies the clock frequency of the reader's settings. */
    void load(TransmissionParams readerSettings) {
        clockFrequency = readerSettings.clockFrequency;
    }

    int getFi() {
        return fi;
    }

    void setFi(int fi) {
        this.fi = fi;
    }

    int getDi() {
        return di;
    }

    void setDi(int di) {
        this.di = di;
    }

    /** Lowers the Di index by one. */
    void decrementDi() {
        di--;
    }

    /** Falls back to Fi index 1 and leaves the data rate 0, so the caller computes it again. */
    void applyFallback() {
        fi = 1;
        baudRate = 0;
    }

    int getClockFrequency() {
        return clockFrequency;
    }

    void setClockFrequency(int clockFrequency) {
        this.clockFrequency = clockFrequency;
    }

    int getBaudRate() {
        return baudRate;
    }

    void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    int getGuardTimeMode() {
        return guardTimeMode;
    }

    void setGuardTimeMode(int guardTimeMode) {
        this.guardTimeMode = guardTimeMode;
    }

    int getPtsType() {
        return ptsType;
    }

    void setPtsMode(int ptsType) {
        this.ptsType = ptsType;
    }

    int getRetries() {
        return retries;
    }
}
