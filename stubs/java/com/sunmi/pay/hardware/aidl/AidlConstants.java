// Stands in for com.sunmi.pay.hardware.aidl.AidlConstants (the Sunmi pay hardware SDK; the device is
// not rebuilt): a small replacement written from the app's calls.
package com.sunmi.pay.hardware.aidl;

public class AidlConstants {

    /** Card kinds a card check looks for, as bit flags. */
    public enum CardType {
        MIFARE(8);

        private final int value;

        CardType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
