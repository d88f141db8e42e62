/*
 * Builds each bootloader update command as a byte array and sends it as one UDP datagram to
 * GlobalNetworkConstants.PORT at the given address. Each packet starts with its total length as a
 * little-endian word in bytes 0-1 and a four-byte header in bytes 2-5, with little-endian 32-bit
 * parameters from byte 8 on. Most builders pass the array through
 * Z21CommandEncodeHelper.encodeData before sending; the calc-signature, write and write-signature
 * packets go out as built. A pause of interpackage_time follows every send.
 */
package com.z21.z21fwupdate.networking.helpers;

import com.z21.z21fwupdate.networking.GlobalNetworkConstants;
import com.z21.z21fwupdate.networking.Z21CommandManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class Z21CommandSendHelper
{
  /**
   * Passed to NetworkingHelper.sleep_ms after every send, so consecutive commands from this class
   * are spaced by at least this value.
   */
  private final static int interpackage_time = 10;

  public static void send_BLC_GET_INFO(DatagramSocket socket, InetAddress address) throws IOException
  {
    byte[] byteData = {
    0x08,(byte)0x80,  //DataLen = 0x0008, 0x80 ED+ID
    0x01,0x00,0x00,0x00, //Header
    0,0 //data
    };
    
    // encodeData changes the array in place, and the packet below wraps that same array.
    Z21CommandEncodeHelper.encodeData(byteData);

    DatagramPacket packet = new DatagramPacket(byteData, byteData.length, address, GlobalNetworkConstants.PORT);
    
    socket.send(packet);
    
    NetworkingHelper.sleep_ms(interpackage_time);
  }

  //===================================================================================

  public static void send_BLC_START_UPDATE(DatagramSocket socket, InetAddress address) throws IOException
  {
    byte[] byteData = {
    0x08,(byte)0x80,  //DataLen = 0x0008, 0x80 ED+ID
    0x02,0x00,0x00,0x00, //Header
    0,0 //data
    };
    Z21CommandEncodeHelper.encodeData(byteData);

    DatagramPacket packet = new DatagramPacket(byteData, byteData.length, address, GlobalNetworkConstants.PORT);
    
    socket.send(packet);
    
    NetworkingHelper.sleep_ms(interpackage_time);
  }

  //===================================================================================

  public static void send_BLC_IPINIT_DETECT(DatagramSocket socket, InetAddress address) throws IOException
  {
    // 48 bytes in total, matching the 0x30 length word: 8 header bytes, a single 1 at byte 8, then
    // 39 zero bytes.
    byte[] byteData = {
    0x30,(byte)0x80,  //DataLen = 0x0030, 0x80 ED+ID
    0x01,0x02,0x00,0x00, //Header
    0,0,
    1,
    0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
    0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
    0,0,0,0,0,0,0
    };
    
    Z21CommandEncodeHelper.encodeData(byteData);

    DatagramPacket packet = new DatagramPacket(byteData, byteData.length, address, GlobalNetworkConstants.PORT);
    socket.send(packet);
    
    NetworkingHelper.sleep_ms(interpackage_time);
  }

  //===================================================================================

  public static void send_BLC_IPINIT_ASSIGN(DatagramSocket socket, InetAddress address, int ipInfoFlags) throws IOException
  {
    // Supplies the MAC bytes that receive_BLC_IPINIT_DETECT stored; until a detect reply has been
    // read, these are whatever remoteMAC held before.
    Z21CommandManager cmdMgr = Z21CommandManager.instance();
    // 64 bytes in total, matching the 0x40 length word: header up to byte 7, MAC at 8-13, 46
    // zeros, flags at 60-63 in little-endian order. For example, ipInfoFlags = 0x00000102 gives
    // 0x02,0x01,0x00,0x00.
    byte[] byteData = {
    0x40, (byte)0x80, //Length, 0x80 ED+ID
    0x02, 0x02, 0x00, 0x00, //Header
    0, 0,
    //MAC address (6 bytes)
    cmdMgr.remoteMAC[0], cmdMgr.remoteMAC[1], cmdMgr.remoteMAC[2],
    cmdMgr.remoteMAC[3], cmdMgr.remoteMAC[4], cmdMgr.remoteMAC[5],
    0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
    0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
    0,0,0,0,0,0,0,0,0,0,0,0,0,0,
    
    //IP info flags
    (byte) (ipInfoFlags & 0xFF),
    (byte) ((ipInfoFlags >> 8) & 0xFF),
    (byte) ((ipInfoFlags >> 16) & 0xFF),
    (byte) ((ipInfoFlags >> 24) & 0xFF)
    };

    Z21CommandEncodeHelper.encodeData(byteData);

    DatagramPacket packet = new DatagramPacket(byteData, byteData.length, address, GlobalNetworkConstants.PORT);
    socket.send(packet);
    
    NetworkingHelper.sleep_ms(interpackage_time);
  }

  //===================================================================================

  public static void send_BLC_EEPROM_READ_CONTROLBLOCK(DatagramSocket socket, InetAddress address) throws IOException
  {
    // 16 bytes, with the offset word at 8-11 and the size word at 12-15, each taking only its low
    // byte from a constant. Inside a byte array initializer, those constants have to be
    // compile-time values in byte range for this to compile.
    byte[] byteData = {
    0x10,(byte)0x80,  //DataLen = 0x0010, 0x80 ED+ID
    (byte)0x83,0x01,0x00,0x00, //Header
    0,0,
    GlobalNetworkConstants.READ_CONTROLBLOCK_STARTADRESS,0,0,0, // offset EEPROM in bytes
    GlobalNetworkConstants.READ_CONTROLBLOCK_LEN,0x00,0x00,0x00 // size in bytes
    };
    
    Z21CommandEncodeHelper.encodeData(byteData);

    DatagramPacket packet = new DatagramPacket(byteData, byteData.length, address, GlobalNetworkConstants.PORT);
    
    socket.send(packet);
    
    NetworkingHelper.sleep_ms(interpackage_time);
  }

  //===================================================================================

  public static void send_BLC_FLASH_INIT_PROGRAM(DatagramSocket socket, InetAddress address) throws IOException
  {
    byte[] byteData = {
    0x08,(byte)0x80,  //DataLen = 0x0008, 0x80 ED+ID
    0x01,0x01,0x00,0x00, //Header
    0,0 // data
    };
    
    Z21CommandEncodeHelper.encodeData(byteData);

    DatagramPacket packet = new DatagramPacket(byteData, byteData.length, address, GlobalNetworkConstants.PORT);
    
    socket.send(packet);
    
    NetworkingHelper.sleep_ms(interpackage_time);
  }

  //===================================================================================

  public static void send_BLC_FLASH_CALC_SIGNATURE(DatagramSocket socket, InetAddress address,
                                                   int startAddress,
                                                   int size) throws IOException
  {
    // 16 bytes with the start address at 8-11 and the size at 12-15, both little-endian. For
    // example, startAddress 0x00012000 gives 0x00,0x20,0x01,0x00.
    byte[] byteData = {
    0x10,0x00,  //DataLen = 0x0010
    0x02,0x01,0x00,0x00, //Header
    0x00,0x00,
    //start address (4 bytes) and size (4 bytes)
    (byte) (startAddress & 0xFF),
    (byte) ((startAddress >> 8) & 0xFF),
    (byte) ((startAddress >> 16) & 0xFF),
    (byte) ((startAddress >> 24) & 0xFF),
    (byte) (size & 0xFF),
    (byte) ((size >> 8) & 0xFF),
    (byte) ((size >> 16) & 0xFF),
    (byte) ((size >> 24) & 0xFF)
    };
    
    // This datagram carries the bytes exactly as built above, with no encodeData step.
    DatagramPacket packet = new DatagramPacket(byteData, byteData.length, address, GlobalNetworkConstants.PORT);
    
    socket.send(packet);
    NetworkingHelper.sleep_ms(interpackage_time);
  }
  
  //===================================================================================

  public static void send_BLC_FLASH_WRITE(DatagramSocket socket, InetAddress address, byte[] firmwareData, int startAddress, int size) throws IOException
  {
    
    // position of the data inside the firmware image
    int imageOffset = startAddress - GlobalNetworkConstants.ImageSkipOffset;
    
    byte[] byteData;
    // The packet is 16 header bytes followed by size firmware bytes; bytes 4-7 stay zero from
    // array creation.
    byteData = new byte[size + 16];

    //bytes 0-1 - packet length
    byteData[0] = (byte)((size + 16) & 0x0FF);
    // Only the low 16 bits of size + 16 fit in the length word. For example, size 1024 gives 1040
    // = 0x0410, so byte 0 = 0x10 and byte 1 = 0x04.
    byteData[1] = (byte)(((size + 16) >> 8) & 0x0FF);

    byteData[3] = 0x01;

    //byte2 - Subcommand
    byteData[2] = 0x04;

    //bytes 8-11 - start address
    byteData[8] = (byte) (startAddress & 0x0FF);
    byteData[9] = (byte) ((startAddress >> 8) & 0x0FF);
    byteData[10] = (byte) ((startAddress >> 16) & 0x0FF);
    byteData[11] = (byte) ((startAddress >> 24) & 0x0FF);

    //bytes 12-15 - length in bytes
    byteData[12] = (byte)(size & 0x0FF);
    byteData[13] = (byte)((size >> 8) & 0x0FF);
    byteData[14] = (byte)((size >> 16) & 0x0FF);
    byteData[15] = (byte)((size >> 24) & 0x0FF);

    // Reads from imageOffset, which is startAddress minus ImageSkipOffset, while bytes 8-11 carry
    // startAddress unchanged. A negative imageOffset throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < size; i++)
    {
      // Requires imageOffset + size to be no larger than firmwareData.length.
      byteData[16 + i] = firmwareData[imageOffset + i];
    }

    //Send Packet to UDP and wait
    DatagramPacket packet = new DatagramPacket(byteData, byteData.length, address, GlobalNetworkConstants.PORT);
    
    // Sent as built, without encodeData, in one datagram of size + 16 bytes.
    socket.send(packet);
    
    NetworkingHelper.sleep_ms(interpackage_time);
  }

  //===================================================================================

  public static void send_BLC_FLASH_ERASE(DatagramSocket socket, InetAddress address, int startAddress, int size, int eraseSize) throws IOException
  {
    // round size up to a multiple of eraseSize (a power of two)
    size = (size + (eraseSize - 1)) & ~(eraseSize - 1);
    // The rounding above only works for a power-of-two eraseSize. For example, size 1000 with
    // eraseSize 512 gives (1000 + 511) & ~511 = 1024; 1024 stays 1024 and 0 stays 0.
    byte[] byteData = {
    0x10,(byte)0x80,  //DataLen = 0x0010, 0x80 ED+ID
    0x05,0x01,0x00,0x00, //Header
    0x00,0x00,
    //start address (4 bytes) and size (4 bytes)
    (byte) (startAddress & 0xFF),
    (byte) ((startAddress >> 8) & 0xFF),
    (byte) ((startAddress >> 16) & 0xFF),
    (byte) ((startAddress >> 24) & 0xFF),
    (byte) (size & 0xFF),
    (byte) ((size >> 8) & 0xFF),
    (byte) ((size >> 16) & 0xFF),
    (byte) ((size >> 24) & 0xFF)
    };
    
    Z21CommandEncodeHelper.encodeData(byteData);

    DatagramPacket packet = new DatagramPacket(byteData, byteData.length, address, GlobalNetworkConstants.PORT);
    
    socket.send(packet);
    
    NetworkingHelper.sleep_ms(interpackage_time);
    
  }

  //===================================================================================

  public static void send_BLC_FLASH_WRITE_SIGNATURE(DatagramSocket socket, InetAddress address,
                                                    int startAddress,
                                                    int size,
                                                    int[] signature) throws IOException
  {
    // 32 bytes: address at 8-11, size at 12-15, then four signature words at 16-31 in
    // little-endian order, so signature needs at least four elements. This is the byte order the
    // receive helper decodes, so a signature read from a reply goes back out unchanged.
    byte[] byteData = {
    0x20,0x00,  //DataLen = 0x0020
    0x06,0x01,0x00,0x00, //Header
    0x00,0x00,
    //start address (4 bytes) and size (4 bytes)
    (byte) (startAddress & 0xFF),
    (byte) ((startAddress >> 8) & 0xFF),
    (byte) ((startAddress >> 16) & 0xFF),
    (byte) ((startAddress >> 24) & 0xFF),
    (byte) (size & 0xFF),
    (byte) ((size >> 8) & 0xFF),
    (byte) ((size >> 16) & 0xFF),
    (byte) ((size >> 24) & 0xFF),
    // Signature - 4*32 Bit
    (byte) (signature[0] & 0xFF),
    (byte) ((signature[0] >> 8) & 0xFF),
    (byte) ((signature[0] >> 16) & 0xFF),
    (byte) ((signature[0] >> 24) & 0xFF),
    (byte) (signature[1] & 0xFF),
    (byte) ((signature[1] >> 8) & 0xFF),
    (byte) ((signature[1] >> 16) & 0xFF),
    (byte) ((signature[1] >> 24) & 0xFF),
    (byte) (signature[2] & 0xFF),
    (byte) ((signature[2] >> 8) & 0xFF),
    (byte) ((signature[2] >> 16) & 0xFF),
    (byte) ((signature[2] >> 24) & 0xFF),
    (byte) (signature[3] & 0xFF),
    (byte) ((signature[3] >> 8) & 0xFF),
    (byte) ((signature[3] >> 16) & 0xFF),
    (byte) ((signature[3] >> 24) & 0xFF)
    };

    // Sent as built, without encodeData, like the calc-signature packet.
    DatagramPacket packet = new DatagramPacket(byteData, byteData.length, address, GlobalNetworkConstants.PORT);
    socket.send(packet);
    
    NetworkingHelper.sleep_ms(interpackage_time);
  }
  

  //===================================================================================
}
