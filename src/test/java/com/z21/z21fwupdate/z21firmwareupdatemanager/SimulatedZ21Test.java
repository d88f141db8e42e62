/*
 * Robolectric tests of Z21FirmwareUpdateManager with simulateZ21Communication on, so no
 * Z21DeviceStandIn is started. Each test takes the module by name from JavaScriptSide, calls its
 * methods, and reads the events recorded in js.events in the order they were emitted. These are
 * connection status maps carrying a ConnectionStatus ordinal, device info maps, and update status
 * arrays that hold every row so far.
 */
package com.z21.z21fwupdate.z21firmwareupdatemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.JavaScriptSide;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.z21.z21fwupdate.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SimulatedZ21Test {
  private JavaScriptSide js;
  private Z21FirmwareUpdateManagerModule module;

  @Before
  public void registerModule() {
    js = new JavaScriptSide(RuntimeEnvironment.getApplication());
    module = js.module("Z21FirmwareUpdateManager");
    module.simulateZ21Communication(true);
  }

  private List<Object> payloads(String name) {
    List<Object> payloads = new ArrayList<>();
    // The module can add events from its own threads while this runs, and a synchronizedList must
    // be locked by hand while it is iterated.
    synchronized (js.events) {
      for (Map.Entry<String, Object> event : js.events) {
        if (event.getKey().equals(name)) {
          payloads.add(event.getValue());
        }
      }
    }
    return payloads;
  }

  private static List<String> messages(ReadableArray rows) {
    List<String> messages = new ArrayList<>();
    for (int i = 0; i < rows.size(); i++) {
      messages.add(rows.getMap(i).getString("message"));
    }
    return messages;
  }

  @Test
  public void connectReportsStatusThenGrowingDeviceInfoAndCloseDisconnects() {
    // Events are read right after connect returns, without js.await, so in simulation connect must
    // have emitted them all by then.
    module.connect(System.getProperty("z21.device.address"));

    List<Object> statuses = payloads("Z21ConnectionStatusChangedEvent");
    assertEquals(ConnectionStatus.Connecting.ordinal(), ((ReadableMap) statuses.get(0)).getInt("status"));
    assertEquals(ConnectionStatus.Connected.ordinal(), ((ReadableMap) statuses.get(1)).getInt("status"));
    List<Object> infos = payloads("Z21DeviceInfoEvent");
    // Three device info events arrive, each with one more key: mode, then mode and z21, then three
    // keys including firmware 1.30.
    assertEquals(3, infos.size());
    assertEquals(Arrays.asList("mode"), ((ReadableMap) infos.get(0)).toHashMap().keySet().stream().sorted().toList());
    assertEquals(Arrays.asList("mode", "z21"), ((ReadableMap) infos.get(1)).toHashMap().keySet().stream().sorted().toList());
    assertEquals("1.30", ((ReadableMap) infos.get(2)).getString("firmware"));
    assertEquals(3, ((ReadableMap) infos.get(2)).toHashMap().size());

    module.closeConnection();
    // Only the newest event is checked, and closeConnection must end on NotConnected.
    assertEquals(ConnectionStatus.NotConnected.ordinal(), ((ReadableMap) js.events.get(js.events.size() - 1).getValue()).getInt("status"));
  }

  @Test
  public void deviceInfoLeavesOutUnknownFieldsAndSendsModeZero() {
    // Called directly with mode 0: the 0 must still be sent, while z21 and firmware, never set in
    // this test, stay out of the map.
    module.onZ21DeviceModeChangedEventReceived(0);

    ReadableMap info = (ReadableMap) payloads("Z21DeviceInfoEvent").get(0);
    assertEquals(0, info.getInt("mode"));
    assertFalse(info.hasKey("z21"));
    assertFalse(info.hasKey("firmware"));
  }

  @Test
  public void updateFirmwareKeepsOneRowPerMessageInOrderAndEndsSuccessfully() throws Exception {
    module.updateFirmware("fw.hex");
    // Rows arrive asynchronously, so this waits up to 90 seconds for an event whose rows include
    // the success message.
    js.await(0, e -> e.getValue() instanceof ReadableArray && messages((ReadableArray) e.getValue())
        .contains(Constants.LOCA_KEY_UPDATE_SUCCESSFULL), 90);

    List<Object> updates = payloads("Z21UpdateFirmwareStatusEvent");
    List<String> previous = new ArrayList<>();
    for (Object payload : updates) {
      List<String> rows = messages((ReadableArray) payload);
      // Each event keeps the earlier rows in place and adds at most one new row at the end.
      assertEquals(previous, rows.subList(0, previous.size()));
      assertTrue(rows.size() - previous.size() <= 1);
      previous = rows;
    }
    // The final table still starts with the target hardware row, valued hw_Z21, and its last row
    // has the successful-finish type.
    ReadableArray last = (ReadableArray) updates.get(updates.size() - 1);
    assertEquals(Constants.LOCA_KEY_READING_TARGET_HARDWARE, last.getMap(0).getString("message"));
    assertEquals("hw_Z21", last.getMap(0).getString("value"));
    assertEquals(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_FINISHED_SUCCESSFULL,
        last.getMap(last.size() - 1).getString("type"));
  }
}
