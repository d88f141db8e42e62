/*
 * Holds one eagerly created shared instance. Other code reads and writes its six-byte remote MAC
 * array and its four-int remote signature array.
 */
package com.z21.z21fwupdate.networking;

public class Z21CommandManager {

  private static Z21CommandManager _instance = new Z21CommandManager();

  public static Z21CommandManager instance() {
    return _instance;
  }
  // Shared parameter with the App
  public byte[] remoteMAC = new byte[6];
  public int[] remoteSignature = new int[4];
}
