package com.z21.z21fwupdate.z21firmwareupdatemanager;

/**
 * Connection states, sent to JavaScript by their ordinal.
 */
public enum ConnectionStatus {
    NotConnected,
    Connecting,
    Connected,
}
