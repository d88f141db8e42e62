/*
 * Robolectric tests of Z21FirmwareUpdateManager's connect and update jobs. Each test runs against
 * a Z21DeviceStandIn started with its own settings, which @After stops once the connection is
 * closed. Events are found by index in js.events: connect() returns the index of the Connected
 * status, and later waits start one past it so that earlier events cannot match.
 */
package com.z21.z21fwupdate.z21firmwareupdatemanager;

import static com.facebook.react.JavaScriptSide.lastRow;
import static com.facebook.react.JavaScriptSide.status;
import static com.z21.z21fwupdate.z21firmwareupdatemanager.Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_FINISHED_SUCCESSFULL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.facebook.react.JavaScriptSide;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.z21.z21fwupdate.Constants;
import com.z21.z21fwupdate.Z21DeviceStandIn;
import com.z21.z21fwupdate.networking.GlobalNetworkConstants;
import com.z21.z21fwupdate.networking.helpers.NetworkingHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.Arrays;

/** The real jobs, over UDP, against the stand-in command station (stubs/Z21DeviceStandIn). */
@RunWith(RobolectricTestRunner.class)
public class Z21DeviceTest {
  /**
   * Z21DeviceStandIn gives its end of the link this same address, so both sides agree.
   */
  private static final String DEVICE = System.getProperty("z21.device.address");
  /**
   * firmware.hex must be on the test classpath; otherwise getResource returns null and the class
   * fails to initialize.
   */
  private static final String FIRMWARE = Z21DeviceTest.class.getResource("/firmware.hex").getPath();
  private JavaScriptSide js;
  private Z21FirmwareUpdateManagerModule module;

  @Before
  public void registerModule() {
    js = new JavaScriptSide(RuntimeEnvironment.getApplication());
    module = js.module("Z21FirmwareUpdateManager");
  }

  @After
  public void closeAndStopDevice() throws Exception {
    module.closeConnection();
    Z21DeviceStandIn.stop();
  }

  /**
   * Returns the row with this message from the update status event at that index; the error shows
   * the whole table when none matches.
   */
  private ReadableMap row(int event, String message) {
    ReadableArray rows = (ReadableArray) js.events.get(event).getValue();
    for (int i = 0; i < rows.size(); i++) {
      if (rows.getMap(i).getString("message").equals(message)) {
        return rows.getMap(i);
      }
    }
    throw new AssertionError("No row " + message + " in " + rows);
  }

  private int connect() throws Exception {
    module.connect(DEVICE);
    // Waits up to 20 seconds, searching from the first event, and returns the index of the
    // Connected status.
    return js.await(0, e -> status(e) == ConnectionStatus.Connected.ordinal(), 20);
  }

  @Test
  public void connectReadsTypeFirmwareAndModeThenConnects() throws Exception {
    Z21DeviceStandIn.start();
    int connected = connect();

    assertEquals(ConnectionStatus.Connecting.ordinal(), status(js.events.get(0)));
    // The event just before Connected is the complete device info; firmware 1.33 comes from
    // Z21DeviceStandIn's default version 0x0133.
    ReadableMap info = (ReadableMap) js.events.get(connected - 1).getValue();
    assertEquals(0, info.getInt("z21"));
    assertEquals("1.33", info.getString("firmware"));
    assertEquals(2, info.getInt("mode"));
    assertEquals(connected, js.events.size() - 1);
  }

  @Test
  public void updateFirmwareWritesTheHexFileAndEndsConnected() throws Exception {
    File flash = File.createTempFile("flash", ".bin");
    // Z21DeviceStandIn writes its flash to this file when the signature is written, for the
    // comparison at the end.
    Z21DeviceStandIn.start("z21.device.flashFile=" + flash);
    int start = connect() + 1;
    module.updateFirmware(FIRMWARE);

    int done = js.await(start, e -> lastRow(e, "type").equals(FIRMWARE_STATUS_TYPE_FINISHED_SUCCESSFULL), 60);
    assertEquals("1.0", lastRow(js.events.get(done), "totalProgress"));
    js.await(done, e -> status(e) == ConnectionStatus.Connected.ordinal(), 5);
    byte[] image = new byte[128 * 1024];
    int size = NetworkingHelper.readFirmware(FIRMWARE, image);
    // Only the first size bytes, the image length that readFirmware returns, are compared; the
    // rest of the flash file is not checked.
    assertArrayEquals(Arrays.copyOf(image, size), Arrays.copyOf(Files.readAllBytes(flash.toPath()), size));
    flash.delete();
  }

  @Test
  public void smartRailSilentAfterTheFinalRestartStillSucceeds() throws Exception {
    // silentAfterRestart makes the device drop the first GET_INFO after the normal restart, and
    // the update must still end successfully.
    Z21DeviceStandIn.start("z21.device.variant=2", "z21.device.silentAfterRestart=true");
    int start = connect() + 1;
    module.updateFirmware(FIRMWARE);

    int done = js.await(start, e -> lastRow(e, "type").equals(FIRMWARE_STATUS_TYPE_FINISHED_SUCCESSFULL), 60);
    assertEquals(Constants.LOCA_KEY_UPDATE_SUCCESSFULL, lastRow(js.events.get(done), "message"));
  }

  @Test
  public void closeConnectionDuringAnUpdateIsTheLastEvent() throws Exception {
    Z21DeviceStandIn.start();
    int start = connect() + 1;
    module.updateFirmware(FIRMWARE);
    js.await(start, e -> lastRow(e, "message").equals(Constants.LOCA_KEY_RESTARTING_TARGET_BOOTLOADER), 20);
    // The extra half second lets the job go on past the bootloader restart step before the
    // connection is closed.
    Thread.sleep(500);

    module.closeConnection();
    Thread.sleep(1500);
    assertEquals(ConnectionStatus.NotConnected.ordinal(), status(js.events.get(js.events.size() - 1)));
  }

  @Test
  public void connectionErrorsEndNotConnected() throws Exception {
    // The updater's UDP port held by another socket.
    int notConnected;
    try (DatagramSocket held = new DatagramSocket(GlobalNetworkConstants.PORT)) {
      module.connect(DEVICE);
      notConnected = js.await(0, e -> status(e) == ConnectionStatus.NotConnected.ordinal(), 20);
    }
    // The general error row, valued -3, sits in the event just before NotConnected.
    assertEquals("-3", row(notConnected - 1, Constants.LOCA_KEY_GENERAL_ERROR).getString("value"));

    // No device at the address.
    module.connect(DEVICE);
    // Each wait starts after the previous NotConnected so that it is not found again. With no
    // device running, the error key comes in a map event, not in a row.
    notConnected = js.await(notConnected + 1, e -> status(e) == ConnectionStatus.NotConnected.ordinal(), 20);
    assertEquals("connection.no_connection_error",
        ((ReadableMap) js.events.get(notConnected - 1).getValue()).getString("errorKey"));

    // A hardware variant that the updater doesn't support.
    Z21DeviceStandIn.start("z21.device.variant=7");
    module.connect(DEVICE);
    notConnected = js.await(notConnected + 1, e -> status(e) == ConnectionStatus.NotConnected.ordinal(), 20);
    // An unsupported variant ends with the general error value -4.
    assertEquals("-4", row(notConnected - 1, Constants.LOCA_KEY_GENERAL_ERROR).getString("value"));
  }

  @Test
  public void updateErrorsEndInAGeneralError() throws Exception {
    // A firmware file that isn't there.
    Z21DeviceStandIn.start("z21.device.badWriteChecksum=true");
    // badWriteChecksum only changes FLASH_WRITE answers, so it does not affect the first update,
    // which fails on the missing file.
    int start = connect() + 1;
    module.updateFirmware(new File(FIRMWARE).getParent() + "/missing.hex");
    int failed = js.await(start, e -> lastRow(e, "message").equals(Constants.LOCA_KEY_GENERAL_ERROR), 20);
    assertEquals("", row(failed, Constants.LOCA_KEY_FIRMWARE_FILE_NOT_FOUND).getString("value"));
    // The file-not-found row has an empty value, and the final general error carries -6.
    assertEquals("-6", lastRow(js.events.get(failed), "value"));

    // A device that answers a block with the wrong checksum.
    module.updateFirmware(FIRMWARE);
    failed = js.await(failed + 1, e -> lastRow(e, "message").equals(Constants.LOCA_KEY_GENERAL_ERROR), 60);
    // With the flipped checksum bit, the flash write step is marked failed and the general error
    // value is -2.
    assertEquals(Constants.LOCA_KEY_FAILED, row(failed, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH).getString("value"));
    assertEquals("-2", lastRow(js.events.get(failed), "value"));
  }
}
