package com.z21.z21fwupdate.z21firmwareupdatemanager;

/**
 * Three connection states; the shown code defines no transitions between them.
 */
public enum ConnectionStatus {
    NotConnected,
    Connecting,
    Connected,
}
