package com.telvebex.fwyzl.event;

import com.telvebex.fwyzl.enums.BluetoothState;

/**
 * Posted on EventBus when a Bluetooth printer connection succeeds or fails.
 */
public class BluetoothEvent {

    private final BluetoothState state;

    public BluetoothEvent(BluetoothState state) {
        this.state = state;
    }

    public BluetoothState getState() {
        return state;
    }
}
