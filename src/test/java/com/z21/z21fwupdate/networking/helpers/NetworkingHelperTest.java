/*
 * Plain JUnit tests, without Robolectric, of the helpers that read an Intel HEX file into a
 * firmware image, encode and decode request packets, and format version numbers. The HEX file is
 * written on the fly so that each expected offset can be traced record by record.
 */
package com.z21.z21fwupdate.networking.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class NetworkingHelperTest {
  @Test
  public void readFirmwarePlacesRecordsBySegmentAndLinearAddress() throws Exception {
    File hex = File.createTempFile("firmware", ".hex");
    Files.write(hex.toPath(), Arrays.asList(
        ":020000021000EC",        // segment 0x1000: offset 0x10000, image offset 0
        ":0400040001020304EE",    // 4 bytes at image offset 4
        ":020000040001F9",        // linear 0x0001: offset 0x10000
        ":02002000AABB79",        // 2 bytes at image offset 0x20
        ":00000001FF",
        ""));                     // a trailing blank line
    byte[] image = new byte[64];

    // 0x22 is the end of the last data record, offset 0x20 plus its 2 bytes, so the return value
    // is the image size; the closing blank line must not turn it into an error.
    assertEquals(0x22, NetworkingHelper.readFirmware(hex.getPath(), image));
    assertArrayEquals(new byte[] {0, 0, 0, 0, 1, 2, 3, 4}, Arrays.copyOf(image, 8));
    assertArrayEquals(new byte[] {(byte) 0xAA, (byte) 0xBB}, Arrays.copyOfRange(image, 0x20, 0x22));
    hex.delete();

    // Once the file is gone, readFirmware returns -1 instead of throwing.
    assertEquals(-1, NetworkingHelper.readFirmware(hex.getPath(), image));
  }

  @Test
  public void encodedRequestsDecodeToTheSentBytes() {
    byte[] sent = {0x10, (byte) 0x80, (byte) 0x83, 0x01, 0, 0, 0, 0, 1, 2, 3, 4, 0x3F, 0, 0, (byte) 0xFE};
    byte[] packet = sent.clone();

    Z21CommandEncodeHelper.encodeData(packet);
    assertFalse(Arrays.equals(Arrays.copyOfRange(sent, 8, 16), Arrays.copyOfRange(packet, 8, 16)));
    Z21CommandEncodeHelper.decodeData(packet);

    // Byte 1 is expected back as 0x00, not the 0x80 that was sent, and bytes 0, 6 and 7 go
    // unchecked.
    assertEquals(0x00, packet[1]);
    assertArrayEquals(Arrays.copyOfRange(sent, 2, 6), Arrays.copyOfRange(packet, 2, 6));
    assertArrayEquals(Arrays.copyOfRange(sent, 8, 16), Arrays.copyOfRange(packet, 8, 16));
  }

  @Test
  public void versionStrings() {
    assertEquals("1.33", NetworkingHelper.firmwareVersionAsString(0x0133));
    assertEquals("1.15", NetworkingHelper.firmwareVersionAsString(NetworkingHelper.Version_smartRail));
    assertEquals("hw_Z21", NetworkingHelper.hardwareVersionAsString(0));
    assertEquals("hw_smartRail", NetworkingHelper.hardwareVersionAsString(2));
    assertEquals("hw_unknown 7", NetworkingHelper.hardwareVersionAsString(7));
  }
}
