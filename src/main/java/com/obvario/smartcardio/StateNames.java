package com.obvario.smartcardio;

/**
 * Names of the ReaderCard states, as BluetoothCard's enum has them: 1 OK, 2 REMOVED,
 * 3 DISCONNECTED.
 */
final class StateNames {
    private StateNames() {
    }

    static String getName(int state) {
        switch (state) {
            case 1:
                return "OK";
            case 2:
                return "REMOVED";
            case 3:
                return "DISCONNECTED";
            default:
                return "Unknown state " + state;
        }
    }
}
