/*
 * Mutable holder filled by ReaderAtrParser.parseAtr, which puts 32, 13 and 4 in place of zero
 * IFSC, CWI and BWI. The parser's reset calls reset here to zero all six fields.
 */
package com.obvario.smartcardio;

/**
 * The T=1 settings from the ATR: IFSC, CWI, BWI, the EDC bit and the character and block waiting
 * times.
 */
class ProtocolParams {
    private int ifsc;
    private int cwi;
    private int bwi;
    /**
     * Only the low bit of TC is stored, so the value is 0 or 1.
     */
    private int edc;
    /**
     * Filled as (2^CWI + 11) × etu + 1, with etu in microseconds.
     */
    private int cwt;
    /**
     * Filled as 2^BWI × 100000 + 1 + 11 × etu.
     */
    private int bwt;

    void reset() {
        ifsc = 0;
        cwi = 0;
        bwi = 0;
        edc = 0;
        cwt = 0;
        bwt = 0;
    }

    int getIfsc() {
        return ifsc;
    }

    void setIfsc(int ifsc) {
        this.ifsc = ifsc;
    }

    int getCwi() {
        return cwi;
    }

    void setCwi(int cwi) {
        this.cwi = cwi;
    }

    int getBwi() {
        return bwi;
    }

    void setBwi(int bwi) {
        this.bwi = bwi;
    }

    int getEdc() {
        return edc;
    }

    void setEdc(int edc) {
        this.edc = edc;
    }

    int getCwt() {
        return cwt;
    }

    void setCwt(int cwt) {
        this.cwt = cwt;
    }

    int getBwt() {
        return bwt;
    }

    void setBwt(int bwt) {
        this.bwt = bwt;
    }
}
