package com.telvebex.fwyzl.enums;

/**
 * Outcome of connecting to a Bluetooth printer.
 */
public enum BluetoothState {
    ConnectSuccess,
    ConnectFailed
}
