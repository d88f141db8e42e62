package com.z21.z21fwupdate.networking;

import com.z21.z21fwupdate.z21firmwareupdatemanager.ConnectionStatus;

public interface Z21CommandThreadCallback {
  void onZ21UpdateUiEventReceived(
      String id, String status, String firmwareSourcePath, float totalProgress);

  void onZ21ConnectionStatusEventReceived(ConnectionStatus Status);

  void onZ21ConnectionErrorEventReceived(String Message);

  void onZ21FirmwareChangedEventReceived(String string);

  void onZ21TypeChangedEventReceived(int nTyp);

  void onZ21DeviceModeChangedEventReceived(int mode);
}
