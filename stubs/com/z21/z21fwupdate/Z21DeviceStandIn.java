/*
 * start stops any earlier instance and, when the z21device namespace is missing, creates it with
 * its veth link. It then launches this class's main inside the namespace with the same classpath,
 * every z21.* property and the given settings, and returns once the child prints ready. main binds
 * PORT, decodes each request and dispatches on its 16-bit type, updating its flash, boot mode and
 * signature. Each reply echoes the type and sets byte 0 to the reply length. Unknown types get no
 * answer, and the default 32-byte replies carry four checksum words from offset 16.
 */
package com.z21.z21fwupdate;

import static com.z21.z21fwupdate.networking.GlobalNetworkConstants.*;

import com.z21.z21fwupdate.networking.helpers.NetworkingHelper;
import com.z21.z21fwupdate.networking.helpers.Z21CommandEncodeHelper;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for a Z21 command station's bootloader, a device that doesn't exist here. It answers
 * each request that Z21CommandSendHelper sends, in the layout that Z21CommandReceiveHelper reads,
 * and keeps the firmware that is written in a flash of its own.
 *
 * It runs as its own program in a network namespace of its own, since the app binds UDP port 34472
 * itself: start() and stop() do that for the tests and the example. Settings (system properties):
 * z21.device.address / z21.host.address (the two ends of the link), z21.device.variant (hardware
 * variant, 0 = Z21, 2 = smartRail), z21.device.firmware (version, e.g. 0x0133),
 * z21.device.badWriteChecksum (answers FLASH_WRITE with a wrong checksum),
 * z21.device.silentAfterRestart (no answer after the final restart, as smartRail hardware does),
 * z21.device.flashFile (where the flash is written out when its signature is written).
 */
public class Z21DeviceStandIn {
  private static final String NAMESPACE = "z21device";
  private static final int ERASE_BLOCK_SIZE = 0x800;
  private static Process process;

  /** Starts the stand-in in its namespace, with the z21.device.* system properties and these settings. */
  public static void start(String... settings) throws Exception {
    stop();
    String device = System.getProperty("z21.device.address");
    if (run("ip", "netns", "exec", NAMESPACE, "true") != 0) {
      run("ip", "netns", "add", NAMESPACE);
      run("ip", "link", "add", "z21host", "type", "veth", "peer", "name", "z21dev0", "netns", NAMESPACE);
      run("ip", "addr", "add", System.getProperty("z21.host.address") + "/30", "dev", "z21host");
      run("ip", "link", "set", "z21host", "up");
      run("ip", "netns", "exec", NAMESPACE, "ip", "addr", "add", device + "/30", "dev", "z21dev0");
      run("ip", "netns", "exec", NAMESPACE, "ip", "link", "set", "z21dev0", "up");
    }
    List<String> command = new ArrayList<>(Arrays.asList("ip", "netns", "exec", NAMESPACE,
        System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
    for (String name : System.getProperties().stringPropertyNames()) {
      if (name.startsWith("z21.")) {
        command.add("-D" + name + "=" + System.getProperty(name));
      }
    }
    for (String setting : settings) {
      command.add("-D" + setting);
    }
    command.add(Z21DeviceStandIn.class.getName());
    process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    String ready = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
    if (!"ready".equals(ready)) {
      throw new IOException("The device stand-in did not start: " + command);
    }
  }

  public static void stop() throws InterruptedException {
    if (process != null) {
      process.destroy();
      process.waitFor();
      process = null;
    }
  }

  private static int run(String... command) throws Exception {
    return new ProcessBuilder(command).inheritIO().start().waitFor();
  }

  private static int get32(byte[] data, int offset) {
    return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16
        | (data[offset + 3] & 0xFF) << 24;
  }

  private static void put32(byte[] data, int offset, int value) {
    for (int i = 0; i < 4; i++) {
      data[offset + i] = (byte) (value >> (8 * i));
    }
  }

  public static void main(String[] args) throws IOException {
    int variant = Integer.getInteger("z21.device.variant", Z21HardwareVariants.Z21.getValue());
    int firmware = Integer.decode(System.getProperty("z21.device.firmware", "0x0133"));
    boolean badWriteChecksum = Boolean.getBoolean("z21.device.badWriteChecksum");
    boolean silentAfterRestart = Boolean.getBoolean("z21.device.silentAfterRestart");
    String flashFile = System.getProperty("z21.device.flashFile");
    byte[] mac = {0x00, 0x06, 0x0A, 0x21, 0x34, 0x72};
    byte[] flash = new byte[ImageMaxSize];
    Arrays.fill(flash, (byte) 0xFF);
    int[] signature = new int[4];
    int bootMode = D_BOOTMODE_FIRMWARE;
    boolean restarted = false;

    DatagramSocket socket = new DatagramSocket(PORT);
    System.out.println("ready");
    System.out.flush();
    byte[] request = new byte[1500];
    while (true) {
      DatagramPacket packet = new DatagramPacket(request, request.length);
      socket.receive(packet);
      Z21CommandEncodeHelper.decodeData(request);
      int type = (request[2] & 0xFF) | (request[3] & 0xFF) << 8;
      byte[] reply = new byte[32];
      int[] checksum = new int[4];
      switch (type) {
        case LAN_BLC_IPINIT_DETECT:
          System.arraycopy(mac, 0, reply, 8, mac.length);
          break;
        case LAN_BLC_EEPROM_READ_CONTROLBLOCK:
          reply = new byte[64];
          put32(reply, 44, 1);
          put32(reply, 48, variant);
          break;
        case LAN_BLC_GET_INFO:
          if (silentAfterRestart && restarted) {
            restarted = false;
            continue;
          }
          reply = new byte[112];
          put32(reply, 8, firmware);
          put32(reply, 16, bootMode);
          for (int i = 0; i < 4; i++) {
            put32(reply, 44 + 4 * i, signature[i]);
          }
          put32(reply, 100, ImageMaxSize);
          put32(reply, 104, ERASE_BLOCK_SIZE);
          put32(reply, 108, ImageSkipOffset);
          break;
        case LAN_BLC_IPINIT_ASSIGN:
          int restart = get32(request, 60);
          if (restart == IPIF_RESTART_BOOTLOADER) {
            bootMode = D_BOOTMODE_BOOTLOADER;
          } else if (restart == IPIF_RESTART_NORMAL) {
            bootMode = D_BOOTMODE_FIRMWARE;
            restarted = true;
          }
          break;
        case LAN_BLC_FLASH_ERASE:
          int from = get32(request, 8) - ImageSkipOffset;
          Arrays.fill(flash, from, Math.min(flash.length, from + get32(request, 12)), (byte) 0xFF);
          break;
        case LAN_BLC_FLASH_WRITE:
          int size = get32(request, 12);
          System.arraycopy(request, 16, flash, get32(request, 8) - ImageSkipOffset, size);
          NetworkingHelper.calculateChecksum(request, 16, size, checksum);
          if (badWriteChecksum) {
            checksum[0] ^= 1;
          }
          break;
        case LAN_BLC_FLASH_CALC_SIGNATURE:
          NetworkingHelper.calculateChecksum(flash, get32(request, 8) - ImageSkipOffset, get32(request, 12), checksum);
          break;
        case LAN_BLC_FLASH_WRITE_SIGNATURE:
          for (int i = 0; i < 4; i++) {
            checksum[i] = signature[i] = get32(request, 16 + 4 * i);
          }
          if (flashFile != null) {
            try (FileOutputStream out = new FileOutputStream(flashFile)) {
              out.write(flash);
            }
          }
          break;
        case LAN_BLC_START_UPDATE:
        case LAN_BLC_FLASH_INIT_PROGRAM:
          break;
        default:
          continue;
      }
      if (reply.length == 32) {
        for (int i = 0; i < 4; i++) {
          put32(reply, 16 + 4 * i, checksum[i]);
        }
      }
      reply[0] = (byte) reply.length;
      reply[2] = (byte) type;
      reply[3] = (byte) (type >> 8);
      socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
    }
  }
}
