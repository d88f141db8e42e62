package com.z21.z21fwupdate.networking.helpers;

import com.z21.z21fwupdate.networking.GlobalNetworkConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class NetworkingHelper {
  /**
   * Version codes in the format decoded by firmwareVersionAsString: 0x0133 reads as "1.33" and
   * 0x0115 as "1.15".
   */
  public static final int Version_Z21 = 0x0133;
  public static final int Version_smartRail = 0x0115;

  /**
   * Parses an Intel HEX file into flashDataImage at the absolute address minus ImageSkipOffset. It
   * returns the highest end index written, or -1 if the file cannot be read or a count, address or
   * type field is not hex. Addresses below 64 KiB or past the buffer throw
   * ArrayIndexOutOfBoundsException.
   */
  public static int readFirmware(String path, byte[] flashDataImage) {
    // Holds one record's data; a record's count field is at most 0xFF = 255, so it always fits.
    byte data[] = new byte[255];
    int endAddressImage = 0;
    try {
      FileInputStream fstream = new FileInputStream(new File(path));

      // Wrap the stream in a line reader
      BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
      String strLine;
      // Read File Line By Line
      int nAktOffset = 0;
      while ((strLine = br.readLine()) != null) {
        if (strLine.startsWith(":")) {
          // Intel HEX record
          int nSize, nAdr;
          int nType;
          try {
            // Anzahl Bytes, Adresse und Typ des Records einlesen
            nSize = Integer.parseInt(strLine.substring(1, 3), 16);
            nAdr = Integer.parseInt(strLine.substring(3, 7), 16);
            nType = Integer.parseInt(strLine.substring(7, 9), 16);
            // Datenbytes holen
            String sData = strLine.substring(9);
            for (int nByte = 0; nByte < nSize; nByte++)
              data[nByte] =
                  (byte)
                      ((Character.digit(sData.charAt(nByte * 2), 16) << 4)
                          + Character.digit((sData.charAt(nByte * 2 + 1)), 16));
          } catch (NumberFormatException execption) {
            br.close();
            return -1;
          }
          switch (nType) {
            case 0: // Data: copy the bytes to their target address in the flash image
              nAdr += nAktOffset;
              for (int nByteInx = 0; nByteInx < nSize; nByteInx++)
                flashDataImage[nAdr + nByteInx - GlobalNetworkConstants.ImageSkipOffset] =
                    data[nByteInx];
              int endAddress = nAdr + nSize - GlobalNetworkConstants.ImageSkipOffset;
              if (endAddress > endAddressImage) {
                // Highest end address of the image so far
                endAddressImage = endAddress;
              }
              break;
            case 2: // Segment Offset
              // The segment base is the 16-bit big-endian value times 16, so bytes 0x10, 0x00 give
              // 0x10000.
              nAktOffset = ((data[0] & 0xFF) << 12) + ((data[1] & 0xFF) << 4);
              break;
            case 1: // End of File Record
              break; // do nothing
            case 3: // Start Segment Address Record
              break; // do nothing , not used
            case 4: // Linear Address Record
              // Sets the upper 16 address bits. data[0] needs no mask because its sign-extended
              // bits are shifted out. Bytes 0x00, 0x01 give 0x10000, so a data record at 0x0000
              // lands at image index 0.
              nAktOffset = (data[0] << 24) + ((data[1] & 0xFF) << 16);
              break;
            case 5: // Start Linear Address Record
              break; // do nothing, not used
          }
        }
      }

      // Close the input stream
      fstream.close();
      br.close();
      return endAddressImage;
    } catch (IOException e) // Exception if file not found or not readable
    {
      e.printStackTrace();
      return -1;
    }
  }

  // Reads the little-endian 32-bit word at word index nEl
  private static int get32(byte[] aDataTable, int nEl) {
    int nVal;
    nEl = nEl << 2;
    nVal = (aDataTable[nEl + 3] << 24) & 0xFF000000;
    nVal |= (aDataTable[nEl + 2] << 16) & 0x00FF0000;
    nVal |= (aDataTable[nEl + 1] << 8) & 0x0000FF00;
    nVal |= (aDataTable[nEl] & 0x000000FF);
    return nVal;
  }

  /**
   * Computes a 128-bit signature into nSign[0..3]. Blocks of 16 bytes are folded from 0 up to
   * size-16 rounded down to 16: size 100 gives n = 80, so 6 blocks cover bytes 0..95. offset is
   * used in whole words (offset >> 2), so its low two bits are ignored.
   */
  public static void calculateChecksum(byte[] data, int offset, int size, int nSign[]) {
    // Flash signature Calc
    int s[] = {0, 0, 0, 0};
    int sn[] = {0, 0, 0, 0};
    int n;

    // Anzahl Daten berechnen, ueber die die Signatur berechnet wird
    n = size < 16 ? 0 : size - 16;
    n &= 0xFFFFFFF0; // Abrunden auf ein Vielfaches von 16

    nSign[0] = 0;
    nSign[1] = 0;
    nSign[2] = 0;
    nSign[3] = 0; // Default

    // Sizes below 32 round n to 0 and leave the zero default.
    if (n <= 0) return;

    // s carries each block's result into the next. The inner loop sets bits 0..126, and the sn[3]
    // line sets bit 127.
    for (int i = 0; i <= n; ) {
      for (int k = 0; k < 127; k++) {
        int a = k / 32;
        sn[a] &= ~(1 << (k % 32));
        sn[a] |= (get32(data, ((offset >> 2) + i / 4 + a)) & (1 << (k % 32)));
        if ((s[(k + 1) / 32] & (1 << ((k + 1) % 32))) != 0) sn[a] ^= (1 << (k % 32));
        sn[3] &= 0x7FFFFFFF;
        sn[3] |= (get32(data, ((offset >> 2) + i / 4 + 3)) ^ (s[0] << 31) ^ (s[0] << 29) ^ (s[0] << 4) ^ (s[0] << 2))
            & 0x80000000;
      }
      s[0] = sn[0];
      s[1] = sn[1];
      s[2] = sn[2];
      s[3] = sn[3];
      i += 16;
    }
    nSign[0] = s[0];
    nSign[1] = s[1];
    nSign[2] = s[2];
    nSign[3] = s[3];
  }

  /**
   * Both arrays need at least four elements, and all 128 bits must match.
   */
  public static boolean checkSignature(int[] nSignature1, int[] nSignature2) {
    return (nSignature1[0] == nSignature2[0]
        && nSignature1[1] == nSignature2[1]
        && nSignature1[2] == nSignature2[2]
        && nSignature1[3] == nSignature2[3]);
  }

  public static String hardwareVersionAsString(int nHW) {
    // Unknown codes give "hw_unknown " plus the number, e.g. "hw_unknown 7".
    String sHW = "hw_unknown " + Integer.toString(nHW);
    // Bei den Variants des Feldes ist 0 = Z21 und 1 = z21 small
    if (nHW == GlobalNetworkConstants.Z21HardwareVariants.Z21.getValue()) sHW = "hw_Z21";
    else if (nHW == GlobalNetworkConstants.Z21HardwareVariants.z21_SMALL.getValue())
      sHW = "hw_z205";
    else if (nHW == GlobalNetworkConstants.Z21HardwareVariants.SMARTRAIL.getValue())
      sHW = "hw_smartRail";
    else if (nHW == GlobalNetworkConstants.Z21HardwareVariants.z21_START.getValue())
      sHW = "hw_z205start";
    return sHW;
  }

  public static String firmwareVersionAsString(int nFW) {
    String sFW = "";

    // High byte, then each nibble of the low byte in decimal: 0x0133 gives "1" "." "3" "3" =
    // "1.33".
    sFW += Integer.toString(nFW >> 8) + "." + Integer.toString((nFW >> 4) & 0xF);
    sFW += Integer.toString(nFW & 0xF);

    return sFW;
  }

  public static void sleep_ms(int nSleep) {
    try {
      // An interrupt only ends the wait early. Thread.sleep clears the interrupt flag when it
      // throws, and this method returns normally.
      Thread.sleep(nSleep);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }
}
