/*
 * Checks that each receive_BLC_* helper returns true when its first read gets a reply of the type
 * it accepts. The socket is bound to loopback, and reply sends to the socket's own address, so
 * each helper reads back the packet just queued. The two-second timeout turns a lost reply into a
 * failure instead of a hang.
 */
package com.z21.z21fwupdate.networking.helpers;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class Z21CommandReceiveHelperTest {
  private static DatagramSocket reply(DatagramSocket socket, int type) throws Exception {
    byte[] packet = new byte[112];
    // Byte 0 holds the length, 112, and bytes 2 and 3 hold the type, low byte first; every other
    // field reads as zero.
    packet[0] = 112;
    packet[2] = (byte) type;
    packet[3] = (byte) (type >> 8);
    socket.send(new DatagramPacket(packet, packet.length, socket.getLocalSocketAddress()));
    return socket;
  }

  @Test
  public void aMatchingReplyOnTheOnlyReadIsASuccess() throws Exception {
    try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      socket.setSoTimeout(2000);
      byte[] buffer = new byte[1500];
      // Out-parameters are arrays; one value array serves every int field, since the test checks
      // only the return values.
      int[] code = {0xFFFF}, value = {0}, words = new int[4];

      assertTrue(Z21CommandReceiveHelper.receive_BLC_GET_INFO(reply(socket, 1), buffer, code, value, value, words, value, value, value, 0));
      assertTrue(Z21CommandReceiveHelper.receive_BLC_START_UPDATE(reply(socket, 2), buffer, code, 0));
      assertTrue(Z21CommandReceiveHelper.receive_BLC_IPINIT_DETECT(reply(socket, 513), buffer, code, 0));
      assertTrue(Z21CommandReceiveHelper.receive_BLC_IPINIT_ASSIGN(reply(socket, 514), buffer, code, 0));
      assertTrue(Z21CommandReceiveHelper.receive_BLC_EEPROM_READ_CONTROLBLOCK(reply(socket, 387), buffer, code, value, value, 0));
      assertTrue(Z21CommandReceiveHelper.receive_BLC_FLASH_INIT_PROGRAM(reply(socket, 257), buffer, code, 0));
      assertTrue(Z21CommandReceiveHelper.receive_BLC_FLASH_CALC_SIGNATURE(reply(socket, 258), buffer, code, words, 0));
      assertTrue(Z21CommandReceiveHelper.receive_BLC_FLASH_WRITE(reply(socket, 260), buffer, code, words, 0));
      assertTrue(Z21CommandReceiveHelper.receive_BLC_FLASH_ERASE(reply(socket, 261), buffer, code, 0));
      assertTrue(Z21CommandReceiveHelper.receive_BLC_FLASH_WRITE_SIGNATURE(reply(socket, 262), buffer, code, words, 0));
    }
  }
}
