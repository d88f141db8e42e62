/*
 * Numeric values of the Z21 network and bootloader protocol: ports, hardware variant ids, lock
 * codes, bootloader command and result codes, boot modes, and the flash image window. The class is
 * abstract and has only constants, so it is used through its static members.
 */
package com.z21.z21fwupdate.networking;

public abstract class GlobalNetworkConstants {
  public static final int PORT = 34472;
  public static final int APPL_PORT = 21106;

  // Z21 Hardware variants.
  public enum Z21HardwareVariants {
    /**
     * Each variant holds a number, and hardwareVersionAsString in NetworkingHelper compares
     * against getValue. So 0 gives hw_Z21, 1 gives hw_z205, 2 gives hw_smartRail and 3 gives
     * hw_z205start.
     */
    Z21(0), z21_SMALL(1), SMARTRAIL(2), z21_START(3);
    private final int value;

    private Z21HardwareVariants(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  // Starter kit lock code
  public static final int LAN_GET_CODE = 0x18;
  public static final byte Z21_START_CODE_LOCKED = 1;
  public static final byte Z21_START_CODE_UNLOCKED = 2;

  // bootloader info item , IP related
  public static final byte IPIF_VALID_SETTINGS = 1;
  /**
   * The two restart values are separate single bits, 0x4000 and 0x8000, so they can be tested
   * independently inside one 16-bit word.
   */
  public static final int IPIF_RESTART_NORMAL = 0x4000;
  public static final int IPIF_RESTART_BOOTLOADER = 0x8000;

  // bootloader commands
  public static final int LAN_BLC_GET_INFO = 0x01;
  public static final int LAN_BLC_START_UPDATE = 0x02;

  public static final int LAN_BLC_IPINIT_DETECT = 0x201;
  public static final int LAN_BLC_IPINIT_ASSIGN = 0x202;
  public static final int LAN_BLC_FLASH_INIT_PROGRAM = 0x101;
  public static final int LAN_BLC_FLASH_CALC_SIGNATURE = 0x102;
  public static final int LAN_BLC_FLASH_ERASE = 0x105;
  public static final int LAN_BLC_FLASH_WRITE = 0x104;
  public static final int LAN_BLC_FLASH_WRITE_SIGNATURE = 0x106;
  public static final int LAN_BLC_EEPROM_READ_CONTROLBLOCK = 0x183;
  public static final int LAN_BLC_EEPROM_WRITE_DESCR = 0x194;

  // bootloader result codes
  public static final int LAN_BLR_OK = 0x0000;
  public static final int LAN_BLR_NONE = 0xFFFF;

  public static final int blResultOK = LAN_BLR_OK;
  /**
   * This moves the 16-bit none code into the range of the local results: 0xFFFF - 0x10000 = -1.
   * That puts it between OK (0) and the failure codes, which start at -2.
   */
  public static final int blResultNone = (LAN_BLR_NONE - 0x10000);
  public static final int blResultCodeFailed = -2;
  public static final int blResultExcp = -3;
  public static final int blResultHwWrong = -4;
  public static final int blResultErrTimout = -5;
  public static final int blResultNoFirmware = -6;
  public static final int blResultInvalidFirmware = -7;
  public static final int blResultResetBLFailed = -10;
  public static final int blResultWriteFailed = -11;
  public static final int blResultVerfiyFailed = -12;
  public static final int blResultIPAddressWrong = -20;

  public static final int D_BOOTMODE_BOOTLOADER = 1;
  public static final int D_BOOTMODE_FIRMWARE = 2;

  public static final int MAX_UI_PROGRESS = 24;

  // Bereich der geschrieben wird
  public static final int ImageSkipOffset = 64 * 1024;
  /**
   * readFirmware subtracts ImageSkipOffset from each data record address, so a record at 0x10000
   * (65536) lands at index 0 of the image buffer. ImageMaxSize is 131072 bytes.
   */
  public static final int ImageMaxSize = 128 * 1024;

  // parameters for LAN_BLC_EEPROM_READ_CONTROLBLOCK and LAN_BLC_EEPROM_WRITE_DESCR
  public static final byte READ_CONTROLBLOCK_STARTADRESS = 0x00;
  public static final byte READ_CONTROLBLOCK_LEN = 0x3F;
  public static final byte WRITE_DESCR_STARTADRESS = 0x00;
  public static final byte WRITE_DESCR_LEN = 0x20;
}
