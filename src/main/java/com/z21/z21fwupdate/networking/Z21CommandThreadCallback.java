/*
 * Receives the events produced while working with a Z21: update progress text, status and total
 * progress; connection status; connection error keys; and changes in the reported firmware, device
 * type and mode.
 */
package com.z21.z21fwupdate.networking;

import com.z21.z21fwupdate.z21firmwareupdatemanager.ConnectionStatus;

public interface Z21CommandThreadCallback {
  void onZ21UpdateUiEventReceived(
      String type, String firmwareUpdateText, String firmwareUpdateStatus, float totalProgress);

  void onZ21ConnectionStatusEventReceived(ConnectionStatus connectionStatus);

  void onZ21ConnectionErrorEventReceived(String errorKey);

  void onZ21FirmwareChangedEventReceived(String firmware);

  void onZ21TypeChangedEventReceived(int z21Type);

  void onZ21DeviceModeChangedEventReceived(int mode);
}
