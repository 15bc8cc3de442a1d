package com.obvario.smartcardio;

/**
 * The T=0 settings from the ATR: the waiting integer WI and the work waiting time.
 */
class Protocol0Settings {
    private int wi;
    private int waitingTime;

    void reset() {
        wi = 0;
        waitingTime = 0;
    }

    int getWi() {
        return wi;
    }

    void setWi(int wi) {
        this.wi = wi;
    }

    int getWaitingTime() {
        return waitingTime;
    }

    void setWaitingTime(int waitingTime) {
        this.waitingTime = waitingTime;
    }
}
