/*
 * Reads the replies to bootloader update commands from a UDP socket and unpacks them into
 * caller-supplied int arrays, using index 0 for single values. Every reply goes through
 * receiveMessage. It clears the shared buffer, blocks on the socket, decodes the bytes in place
 * and returns the little-endian 16-bit header word from bytes 2-3. Each private reader compares
 * that word with one expected constant. On a match it fills its outputs from fixed byte offsets;
 * otherwise it writes only LAN_BLR_NONE into returnCode and returns false. Each public overload
 * repeats its private reader until a match or until numberOfRetries runs out.
 */
package com.z21.z21fwupdate.networking.helpers;

import com.z21.z21fwupdate.networking.GlobalNetworkConstants;
import com.z21.z21fwupdate.networking.Z21CommandManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

/**
 * All members are static and keep no state of their own. The only state outside the arguments is
 * the remoteMAC array of the Z21CommandManager singleton, which the IPINIT_DETECT reader writes.
 */
public class Z21CommandReceiveHelper
{
  /**
   * Stored in returnCode whenever the datagram just read carries a header word other than the one
   * the reader expects, so the caller sees this value instead of a device return code.
   */
  private final static int BLC_UpdateMessage_NoPackage = GlobalNetworkConstants.LAN_BLR_NONE;

  //===================================================================================

  private static int receiveMessage(DatagramSocket socket, byte[] byteData) throws IOException
  {
    // clear the contents of byteData
    Arrays.fill(byteData, (byte)0);
    // get to receive a packet
    DatagramPacket receive_packet = new DatagramPacket(byteData, byteData.length);

    // Blocks until a datagram arrives. If the socket has a timeout and it expires, the
    // SocketTimeoutException (an IOException) propagates through every reader and retry loop,
    // since none of them catch it. A datagram longer than byteData is cut to the buffer length.
    // The zero fill above keeps bytes past a short reply from holding data of the previous read.
    socket.receive(receive_packet);
    // Decodes the whole buffer in place, so every offset the receive_ methods read afterwards
    // refers to decoded bytes, not to what came over the wire.
    Z21CommandEncodeHelper.decodeData(byteData);

    // Little-endian 16-bit value of bytes 2 and 3; the masks undo sign extension of Java's signed
    // bytes. Example: byte 2 = 0x01 and byte 3 = 0x02 give 0x0201; byte 2 = (byte)0xF0 is -16 as
    // an int, but & 0x00FF turns it into 0xF0.
    return ((byteData[3] << 8) & 0xFF00) | (byteData[2] & 0x00FF);
  }

  //===================================================================================

  private static boolean receive_BLC_GET_INFO(DatagramSocket socket, byte[] byteData,
                                              int[] returnCode,
                                              int[] firmwareVersion,
                                              int[] bootMode,
                                              int[] signature,
                                              int[] flashSize,
                                              int[] flashBlockSize,
                                              int[] flashStart
                                              ) throws IOException
  {
    boolean success = false;

    // Only this one datagram is examined. A reply to a different command is consumed and dropped
    // here rather than queued for a later reader.
    int header = receiveMessage(socket, byteData);

    //header = LAN_BLC_GET_INFO indicates it was a BLC_INFO
    if (header == GlobalNetworkConstants.LAN_BLC_GET_INFO)
    {
      success = true;

      // The device return code is the little-endian word at bytes 4-5, the same offset every
      // reader in this class uses.
      returnCode[0] = ((byteData[5] << 8) & 0xFF00) | (byteData[4] & 0x00FF);
      // 32-bit values are built from four bytes with the lowest index as the low byte. For
      // example, bytes 8-11 = 0x04,0x03,0x02,0x01 give 0x01020304. Because the top byte keeps bit
      // 31, a value whose byte 11 is 0x80 or more comes out negative as an int.
      firmwareVersion[0] = ((byteData[11] << 24) & 0xFF000000) | ((byteData[10] << 16) & 0x00FF0000)
                       | ((byteData[9] << 8) & 0x0000FF00) | (byteData[8] & 0x000000FF);
      // Boot mode is a 16-bit word at bytes 16-17; bytes 12-15 and 18-43 are not read.
      bootMode[0] = ((byteData[17] << 8) & 0x0000FF00) | (byteData[16] & 0x000000FF);
      // The four signature words sit at bytes 44-59 in order, so signature needs at least four
      // elements.
      signature[0] = ((byteData[47] << 24) & 0xFF000000) | ((byteData[46] << 16) & 0x00FF0000)
                      | ((byteData[45] << 8) & 0x0000FF00) | (byteData[44] & 0x000000FF);
      signature[1] = ((byteData[51] << 24) & 0xFF000000) | ((byteData[50] << 16) & 0x00FF0000)
                      | ((byteData[49] << 8) & 0x0000FF00) | (byteData[48] & 0x000000FF);
      signature[2] = ((byteData[55] << 24) & 0xFF000000) | ((byteData[54] << 16) & 0x00FF0000)
                      | ((byteData[53] << 8) & 0x0000FF00) | (byteData[52] & 0x000000FF);
      signature[3] = ((byteData[59] << 24) & 0xFF000000) | ((byteData[58] << 16) & 0x00FF0000)
                      | ((byteData[57] << 8) & 0x0000FF00) | (byteData[56] & 0x000000FF);
      // The flash size, block size and start sit at bytes 100-111, so byteData must be at least
      // 112 bytes long or this throws ArrayIndexOutOfBoundsException.
      flashSize[0] = ((byteData[103] << 24) & 0xFF000000) | ((byteData[102] << 16) & 0x00FF0000)
                       | ((byteData[101] << 8) & 0x0000FF00) | (byteData[100] & 0x000000FF);
      // Block size and start follow the size at 104-107 and 108-111, in the same little-endian
      // form.
      flashBlockSize[0] = ((byteData[107] << 24) & 0xFF000000) | ((byteData[106] << 16) & 0x00FF0000)
                       | ((byteData[105] << 8) & 0x0000FF00) | (byteData[104] & 0x000000FF);
      flashStart[0] = ((byteData[111] << 24) & 0xFF000000) | ((byteData[110] << 16) & 0x00FF0000)
                     | ((byteData[109] << 8) & 0x0000FF00) | (byteData[108] & 0x000000FF);

    }
    else
    {
      // ok, this was not a BLC_INFO
      // if this was something else we will return an empty package,
      // so no need to check for errors
      returnCode[0] = BLC_UpdateMessage_NoPackage;
    }
    
    // When the header did not match, every output except returnCode keeps whatever the caller had
    // put in it before.
    return success;
  }

  /**
   * Makes at most numberOfRetries + 1 reads, and a value of zero or below gives exactly one read.
   * Example: numberOfRetries = 2 and three non-matching datagrams give three reads, a false result
   * and returnCode = LAN_BLR_NONE. Each unrelated datagram on the socket uses up one attempt.
   */
  public static boolean receive_BLC_GET_INFO(DatagramSocket socket, byte[] byteData,
                                              int[] returnCode,
                                              int[] firmwareVersion,
                                              int[] bootMode,
                                              int[] signature,
                                              int[] flashSize,
                                              int[] flashBlockSize,
                                              int[] flashStart,
                                              int numberOfRetries
                                              ) throws IOException
  {
    boolean success = false;
    success = receive_BLC_GET_INFO(socket, byteData, returnCode, firmwareVersion, bootMode, signature, flashSize, flashBlockSize, flashStart);

    // Stops at the first match, so on true the outputs hold the fields of that datagram; on false
    // they hold the fields of the last successful match of an earlier call, if any.
    while (success == false && numberOfRetries > 0)
    {
      success = receive_BLC_GET_INFO(socket, byteData, returnCode, firmwareVersion, bootMode, signature, flashSize, flashBlockSize, flashStart);
      numberOfRetries--;
    }
    
    // The result is whether a matching reply was read, on the first read or on any retry.
    return success;
  }

  //===================================================================================

  private static boolean receive_BLC_START_UPDATE(DatagramSocket socket, byte[] byteData,
                                                  int[] returnCode
                                                  ) throws IOException
  {
    boolean success = false;

    // Reads and decodes one datagram; only its header word decides whether it is the start-update
    // reply.
    int header = receiveMessage(socket, byteData);

    //header = LAN_BLC_START_UPDATE indicates it was a BLC_START_PROG
    if (header == GlobalNetworkConstants.LAN_BLC_START_UPDATE)
    {
      success = true;
      // The start-update reply yields nothing beyond the return code at bytes 4-5.
      returnCode[0] = ((byteData[5] << 8) & 0xFF00) | (byteData[4] & 0x00FF);
    }
    else
    {
      // ok, this was not a BLC_START_PROG
      // if this was something else we will return an empty package,
      // so no need to check for errors
      returnCode[0] = BLC_UpdateMessage_NoPackage;
    }
    
    return success;
  }

  /**
   * Same retry rule as receive_BLC_GET_INFO: up to numberOfRetries + 1 reads, stopping at the
   * first start-update reply.
   */
  public static boolean receive_BLC_START_UPDATE(DatagramSocket socket, byte[] byteData,
                                                  int[] returnCode,
                                                  int numberOfRetries
                                                  ) throws IOException
  {
    boolean success = false;
    success = receive_BLC_START_UPDATE(socket, byteData, returnCode);

    while (success == false && numberOfRetries > 0)
    {
      success = receive_BLC_START_UPDATE(socket, byteData, returnCode);
      numberOfRetries--;
    }
    
    return success;
  }

  //===================================================================================

  private static boolean receive_BLC_IPINIT_DETECT(DatagramSocket socket, byte[] byteData,
                                                  int[] returnCode
                                                  ) throws IOException
  {
    boolean success = false;

    // One datagram per call; a non-matching one is discarded and remoteMAC is left untouched.
    int header = receiveMessage(socket, byteData);

    //header = LAN_BLC_IPINIT_DETECT indicates it was a IPINIT_DETECT
    if (header == GlobalNetworkConstants.LAN_BLC_IPINIT_DETECT)
    {
      // Uses the process-wide manager instance. remoteMAC is written element by element, so it
      // must already exist with at least six elements.
      Z21CommandManager cmdMgr = Z21CommandManager.instance();
      
      success = true;
      returnCode[0] = ((byteData[5] << 8) & 0xFF00) | (byteData[4] & 0x00FF);
      // The six MAC bytes at 8-13 are copied raw, without masking, since they stay bytes.
      // send_BLC_IPINIT_ASSIGN copies these same six values into its packet, so a successful
      // detect read has to come before that send for it to carry the detected MAC.
      cmdMgr.remoteMAC[0] = byteData[8];
      cmdMgr.remoteMAC[1] = byteData[9];
      cmdMgr.remoteMAC[2] = byteData[10];
      cmdMgr.remoteMAC[3] = byteData[11];
      cmdMgr.remoteMAC[4] = byteData[12];
      cmdMgr.remoteMAC[5] = byteData[13];
    }
    else
    {
      // ok, this was not a IPINIT_DETECT
      // if this was something else we will return an empty package,
      // so no need to check for errors
      returnCode[0] = BLC_UpdateMessage_NoPackage;
    }
    
    return success;
  }

  /**
   * Same retry and result rule as receive_BLC_GET_INFO: the result is whether a match was seen.
   */
  public static boolean receive_BLC_IPINIT_DETECT(DatagramSocket socket, byte[] byteData,
                                                       int[] returnCode,
                                                       int numberOfRetries
                                                       ) throws IOException
  {
    boolean success = false;
    success = receive_BLC_IPINIT_DETECT(socket, byteData, returnCode);

    // If every attempt fails, remoteMAC keeps whatever an earlier successful detect stored, or its
    // initial contents.
    while (success == false && numberOfRetries > 0)
    {
      success = receive_BLC_IPINIT_DETECT(socket, byteData, returnCode);
      numberOfRetries--;
    }
    
    return success;
  }

  //===================================================================================

  private static boolean receive_BLC_IPINIT_ASSIGN(DatagramSocket socket, byte[] byteData,
                                                       int[] returnCode
                                                       ) throws IOException
  {
    boolean success = false;

    // Matches only the assign reply's header word; anything else yields LAN_BLR_NONE and false.
    int header = receiveMessage(socket, byteData);

    //header = LAN_BLC_IPINIT_ASSIGN indicates it was a IPINIT_ASSIGN
    if (header == GlobalNetworkConstants.LAN_BLC_IPINIT_ASSIGN)
    {
      success = true;
      returnCode[0] = ((byteData[5] << 8) & 0xFF00) | (byteData[4] & 0x00FF);
    }
    else
    {
      // ok, this was not a IPINIT_ASSIGN
      // if this was something else we will return an empty package,
      // so no need to check for errors
      returnCode[0] = BLC_UpdateMessage_NoPackage;
    }
    
    return success;
  }

  /**
   * Retries the same way as the other public readers. The result reports only whether an assign
   * reply arrived, not what its return code says.
   */
  public static boolean receive_BLC_IPINIT_ASSIGN(DatagramSocket socket, byte[] byteData,
                                                       int[] returnCode,
                                                       int numberOfRetries
                                                       ) throws IOException
  {
    boolean success = false;
    success = receive_BLC_IPINIT_ASSIGN(socket, byteData, returnCode);

    while (success == false && numberOfRetries > 0)
    {
      success = receive_BLC_IPINIT_ASSIGN(socket, byteData, returnCode);
      numberOfRetries--;
    }
    
    return success;
  }

  //===================================================================================

  private static boolean receive_BLC_EEPROM_READ_CONTROLBLOCK(DatagramSocket socket, byte[] byteData,
                                                                  int[] returnCode,
                                                                  int[] hardwareVariantFlag,
                                                                  int[] hardwareVariant
                                                                  ) throws IOException
  {
    boolean success = false;

    // The control block reply is matched by header word alone; its length is not checked before
    // the offsets below are read.
    int header = receiveMessage(socket, byteData);

    //header = LAN_BLC_EEPROM_READ_CONTROLBLOCK indicates it was a EEPROM_READ_CONTROLBLOCK
    if (header == GlobalNetworkConstants.LAN_BLC_EEPROM_READ_CONTROLBLOCK)
    {
      success = true;
      returnCode[0] = ((byteData[5] << 8) & 0xFF00) | (byteData[4] & 0x00FF);
      // The hardware variant flag and the variant are little-endian words at bytes 44-51 of the
      // control block reply.
      hardwareVariantFlag[0] = ((byteData[47] << 24) & 0xFF000000) | ((byteData[46] << 16) & 0x00FF0000)
                      | ((byteData[45] << 8) & 0x0000FF00) | (byteData[44] & 0x000000FF);
      // For example, bytes 48-51 = 0x02,0x00,0x00,0x00 give hardwareVariant = 2.
      hardwareVariant[0] = ((byteData[51] << 24) & 0xFF000000) | ((byteData[50] << 16) & 0x00FF0000)
                      | ((byteData[49] << 8) & 0x0000FF00) | (byteData[48] & 0x000000FF);
    }
    else
    {
      // ok, this was not a EEPROM_READ_CONTROLBLOCK
      // if this was something else we will return an empty package,
      // so no need to check for errors
      returnCode[0] = BLC_UpdateMessage_NoPackage;
    }
    
    return success;
  }

  /**
   * Fills hardwareVariantFlag and hardwareVariant only from a matching reply. After a false result
   * they keep their earlier contents, so the caller should check the result before using them.
   */
  public static boolean receive_BLC_EEPROM_READ_CONTROLBLOCK(DatagramSocket socket, byte[] byteData,
                                                                  int[] returnCode,
                                                                  int[] hardwareVariantFlag,
                                                                  int[] hardwareVariant,
                                                                  int numberOfRetries
                                                                  ) throws IOException
  {
    boolean success = false;
    success = receive_BLC_EEPROM_READ_CONTROLBLOCK(socket, byteData, returnCode, hardwareVariantFlag, hardwareVariant);

    while (success == false && numberOfRetries > 0)
    {
      success = receive_BLC_EEPROM_READ_CONTROLBLOCK(socket, byteData, returnCode, hardwareVariantFlag, hardwareVariant);
      numberOfRetries--;
    }
    
    return success;
  }

  //===================================================================================

  private static boolean receive_BLC_FLASH_INIT_PROGRAM(DatagramSocket socket, byte[] byteData,
                                                                  int[] returnCode
                                                                  ) throws IOException
  {
    boolean success = false;

    // One datagram is read and compared with the flash-init header word.
    int header = receiveMessage(socket, byteData);

    //header = LAN_BLC_FLASH_INIT_PROGRAM indicates it was a FLASH_INIT_PROG
    if (header == GlobalNetworkConstants.LAN_BLC_FLASH_INIT_PROGRAM)
    {
      success = true;
      returnCode[0] = ((byteData[5] << 8) & 0xFF00) | (byteData[4] & 0x00FF);
    }
    else
    {
      // ok, this was not a FLASH_INIT_PROG
      // if this was something else we will return an empty package,
      // so no need to check for errors
      returnCode[0] = BLC_UpdateMessage_NoPackage;
    }
    
    return success;
  }

  /**
   * Up to numberOfRetries + 1 reads; returnCode ends as the device code of the matching reply or
   * LAN_BLR_NONE.
   */
  public static boolean receive_BLC_FLASH_INIT_PROGRAM(DatagramSocket socket, byte[] byteData,
                                                                  int[] returnCode,
                                                                  int numberOfRetries
                                                                  ) throws IOException
  {
    boolean success = false;
    success = receive_BLC_FLASH_INIT_PROGRAM(socket, byteData, returnCode);

    while (success == false && numberOfRetries > 0)
    {
      success = receive_BLC_FLASH_INIT_PROGRAM(socket, byteData, returnCode);
      numberOfRetries--;
    }
    
    return success;
  }

  //===================================================================================

  private static boolean receive_BLC_FLASH_CALC_SIGNATURE(DatagramSocket socket, byte[] byteData,
                                                          int[] returnCode,
                                                          int[] signature
                                                          ) throws IOException
  {
    boolean success = false;

    // The signature reply is recognised by its header word alone.
    int header = receiveMessage(socket, byteData);

    //header = LAN_BLC_FLASH_CALC_SIGNATURE indicates it was a FLASH_CALC_SIGNATURE
    if (header == GlobalNetworkConstants.LAN_BLC_FLASH_CALC_SIGNATURE)
    {
      success = true;
      returnCode[0] = ((byteData[5] << 8) & 0xFF00) | (byteData[4] & 0x00FF);
      // In this reply the four signature words sit at bytes 16-31, not at 44-59 as in the info
      // reply, so signature needs at least four elements.
      signature[0] = ((byteData[19] << 24) & 0xFF000000) | ((byteData[18] << 16) & 0x00FF0000)
                      | ((byteData[17] << 8) & 0x0000FF00) | (byteData[16] & 0x000000FF);
      signature[1] = ((byteData[23] << 24) & 0xFF000000) | ((byteData[22] << 16) & 0x00FF0000)
                        | ((byteData[21] << 8) & 0x0000FF00) | (byteData[20] & 0x000000FF);
      signature[2] = ((byteData[27] << 24) & 0xFF000000) | ((byteData[26] << 16) & 0x00FF0000)
                        | ((byteData[25] << 8) & 0x0000FF00) | (byteData[24] & 0x000000FF);
      signature[3] = ((byteData[31] << 24) & 0xFF000000) | ((byteData[30] << 16) & 0x00FF0000)
                        | ((byteData[29] << 8) & 0x0000FF00) | (byteData[28] & 0x000000FF);
    }
    else
    {
      // ok, this was not a FLASH_CALC_SIGNATURE
      // if this was something else we will return an empty package,
      // so no need to check for errors
      returnCode[0] = BLC_UpdateMessage_NoPackage;
    }
    
    return success;
  }

  /**
   * The words come out in the order and byte layout that send_BLC_FLASH_WRITE_SIGNATURE packs back
   * into bytes 16-31, so this array can be passed there unchanged.
   */
  public static boolean receive_BLC_FLASH_CALC_SIGNATURE(DatagramSocket socket, byte[] byteData,
                                                          int[] returnCode,
                                                          int[] signature,
                                                          int numberOfRetries
                                                          ) throws IOException
  {
    boolean success = false;
    success = receive_BLC_FLASH_CALC_SIGNATURE(socket, byteData, returnCode, signature);

    while (success == false && numberOfRetries > 0)
    {
      success = receive_BLC_FLASH_CALC_SIGNATURE(socket, byteData, returnCode, signature);
      numberOfRetries--;
    }
    
    return success;
  }

  //===================================================================================

  private static boolean receive_BLC_FLASH_WRITE(DatagramSocket socket, byte[] byteData,
                                                  int[] returnCode,
                                                  int[] signature
                                                  ) throws IOException
  {
    boolean success = false;

    // A datagram with a different header word, including a reply to a previous write, is consumed
    // here and counts as a failed attempt.
    int header = receiveMessage(socket, byteData);

    //header = LAN_BLC_FLASH_WRITE indicates it was a FLASH_WRITE
    if (header == GlobalNetworkConstants.LAN_BLC_FLASH_WRITE)
    {
      success = true;
      returnCode[0] = ((byteData[5] << 8) & 0xFF00) | (byteData[4] & 0x00FF);
      // Same layout as the calc-signature reply: four little-endian words at bytes 16-31.
      signature[0] = ((byteData[19] << 24) & 0xFF000000) | ((byteData[18] << 16) & 0x00FF0000)
                      | ((byteData[17] << 8) & 0x0000FF00) | (byteData[16] & 0x000000FF);
      signature[1] = ((byteData[23] << 24) & 0xFF000000) | ((byteData[22] << 16) & 0x00FF0000)
                        | ((byteData[21] << 8) & 0x0000FF00) | (byteData[20] & 0x000000FF);
      signature[2] = ((byteData[27] << 24) & 0xFF000000) | ((byteData[26] << 16) & 0x00FF0000)
                        | ((byteData[25] << 8) & 0x0000FF00) | (byteData[24] & 0x000000FF);
      signature[3] = ((byteData[31] << 24) & 0xFF000000) | ((byteData[30] << 16) & 0x00FF0000)
                        | ((byteData[29] << 8) & 0x0000FF00) | (byteData[28] & 0x000000FF);
    }
    else
    {
      // ok, this was not a FLASH_WRITE
      // if this was something else we will return an empty package,
      // so no need to check for errors
      returnCode[0] = BLC_UpdateMessage_NoPackage;
    }
    
    return success;
  }

  /**
   * Retries like the other public readers. On false, signature keeps its earlier contents.
   */
  public static boolean receive_BLC_FLASH_WRITE(DatagramSocket socket, byte[] byteData,
                                                          int[] returnCode,
                                                          int[] signature,
                                                          int numberOfRetries
                                                          ) throws IOException
  {
    boolean success = false;
    success = receive_BLC_FLASH_WRITE(socket, byteData, returnCode, signature);

    while (success == false && numberOfRetries > 0)
    {
      success = receive_BLC_FLASH_WRITE(socket, byteData, returnCode, signature);
      numberOfRetries--;
    }
    
    return success;
  }

  //===================================================================================

  private static boolean receive_BLC_FLASH_ERASE(DatagramSocket socket, byte[] byteData,
                                                  int[] returnCode
                                                  ) throws IOException
  {
    boolean success = false;

    // Reads one datagram and matches it against the erase header word.
    int header = receiveMessage(socket, byteData);

    //header = LAN_BLC_FLASH_ERASE indicates it was a FLASH_ERASE
    if (header == GlobalNetworkConstants.LAN_BLC_FLASH_ERASE)
    {
      success = true;
      returnCode[0] = ((byteData[5] << 8) & 0xFF00) | (byteData[4] & 0x00FF);
    }
    else
    {
      // ok, this was not a FLASH_ERASE
      // if this was something else we will return an empty package,
      // so no need to check for errors
      returnCode[0] = BLC_UpdateMessage_NoPackage;
    }
    
    return success;
  }

  /**
   * Up to numberOfRetries + 1 reads; only returnCode is produced.
   */
  public static boolean receive_BLC_FLASH_ERASE(DatagramSocket socket, byte[] byteData,
                                                          int[] returnCode,
                                                          int numberOfRetries
                                                          ) throws IOException
  {
    boolean success = false;
    success = receive_BLC_FLASH_ERASE(socket, byteData, returnCode);

    while (success == false && numberOfRetries > 0)
    {
      success = receive_BLC_FLASH_ERASE(socket, byteData, returnCode);
      numberOfRetries--;
    }
    
    return success;
  }

  //===================================================================================

  private static boolean receive_BLC_FLASH_WRITE_SIGNATURE(DatagramSocket socket, byte[] byteData,
                                                          int[] returnCode,
                                                          int[] signature
                                                          ) throws IOException
  {
    boolean success = false;

    // One datagram per call, matched against the write-signature header word.
    int header = receiveMessage(socket, byteData);

    //header = LAN_BLC_FLASH_WRITE_SIGNATURE indicates it was a FLASH_WRITE_SIGNATURE
    if (header == GlobalNetworkConstants.LAN_BLC_FLASH_WRITE_SIGNATURE)
    {
      success = true;
      returnCode[0] = ((byteData[5] << 8) & 0xFF00) | (byteData[4] & 0x00FF);
      // The reply again carries four little-endian words at bytes 16-31, decoded exactly as in the
      // calc-signature reader.
      signature[0] = ((byteData[19] << 24) & 0xFF000000) | ((byteData[18] << 16) & 0x00FF0000)
                      | ((byteData[17] << 8) & 0x0000FF00) | (byteData[16] & 0x000000FF);
      signature[1] = ((byteData[23] << 24) & 0xFF000000) | ((byteData[22] << 16) & 0x00FF0000)
                        | ((byteData[21] << 8) & 0x0000FF00) | (byteData[20] & 0x000000FF);
      signature[2] = ((byteData[27] << 24) & 0xFF000000) | ((byteData[26] << 16) & 0x00FF0000)
                        | ((byteData[25] << 8) & 0x0000FF00) | (byteData[24] & 0x000000FF);
      signature[3] = ((byteData[31] << 24) & 0xFF000000) | ((byteData[30] << 16) & 0x00FF0000)
                        | ((byteData[29] << 8) & 0x0000FF00) | (byteData[28] & 0x000000FF);
    }
    else
    {
      // ok, this was not a FLASH_WRITE_SIGNATURE
      // if this was something else we will return an empty package,
      // so no need to check for errors
      returnCode[0] = BLC_UpdateMessage_NoPackage;
    }
    
    return success;
  }

  /**
   * Same retry rule as the other public readers; signature is written only when a matching reply
   * arrives.
   */
  public static boolean receive_BLC_FLASH_WRITE_SIGNATURE(DatagramSocket socket, byte[] byteData,
                                                          int[] returnCode,
                                                          int[] signature,
                                                          int numberOfRetries
                                                          ) throws IOException
  {
    boolean success = false;
    success = receive_BLC_FLASH_WRITE_SIGNATURE(socket, byteData, returnCode, signature);

    while (success == false && numberOfRetries > 0)
    {
      success = receive_BLC_FLASH_WRITE_SIGNATURE(socket, byteData, returnCode, signature);
      numberOfRetries--;
    }
    
    // True means a matching reply was read, whatever its return code; the caller has to inspect
    // returnCode[0] for the device's verdict.
    return success;
  }

  //===================================================================================
}
