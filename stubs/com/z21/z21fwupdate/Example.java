package com.z21.z21fwupdate;

import static com.facebook.react.JavaScriptSide.lastRow;
import static com.facebook.react.JavaScriptSide.status;

import com.facebook.react.JavaScriptSide;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The example: does the JavaScript app's part. It starts the app, calls the native modules'
 * methods given in the system property "calls" (separated by ";"), waits for each call's last
 * event and prints every event as JavaScript receives it. Unless simulation is switched on, the
 * stand-in command station is started for the real calls. Run:
 * mvn test -Dtest=Example -Dcalls="simulateZ21Communication true; connect 10.234.72.2; ..."
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  private static Predicate<Map.Entry<String, Object>> lastEvent(String method) {
    switch (method) {
      case "connect":
      case "closeConnection":
        return e -> status(e) == 0 || status(e) == 2;
      case "updateFirmware":
        return e -> lastRow(e, "message").equals(Constants.LOCA_KEY_GENERAL_ERROR)
            || lastRow(e, "type").equals("finishedSuccessful");
      default:
        return null;
    }
  }

  @Test
  public void run() throws Exception {
    String calls = System.getProperty("calls", "");
    boolean simulated = calls.matches("(?s).*simulateZ21Communication\\s+true.*");
    JavaScriptSide js = new JavaScriptSide(MainActivityTest.launch().getApplication());
    Map<String, NativeModule> modules = new LinkedHashMap<>();
    for (String name : new String[] {"Z21FirmwareUpdateManager", "ChangeLanguageManager"}) {
      modules.put(name, js.module(name));
    }
    if (!simulated) {
      Z21DeviceStandIn.start();
    }
    try {
      int printed = 0;
      for (String call : calls.split(";")) {
        String[] words = call.trim().split("\\s+", 2);
        if (words[0].isEmpty()) {
          continue;
        }
        System.out.println("> " + call.trim());
        invoke(modules, words[0], words.length > 1 ? words[1] : null);
        Predicate<Map.Entry<String, Object>> last = lastEvent(words[0]);
        int end = last == null ? 0 : js.await(printed, last, 120) + 1;
        if (!simulated && end > 0 && lastRow(js.events.get(end - 1), "type").equals("finishedSuccessful")) {
          // A real update reports Connected after its last row.
          end = js.await(end, e -> status(e) == 2, 10) + 1;
        }
        end = Math.max(end, js.events.size());
        for (; printed < end; printed++) {
          System.out.println(js.events.get(printed).getKey() + " " + js.events.get(printed).getValue());
        }
        if (words[0].equals("changeLanguage")) {
          System.out.println("locale " + MainApplication.context().getResources().getConfiguration().locale);
        }
      }
    } finally {
      Z21DeviceStandIn.stop();
    }
  }

  private static void invoke(Map<String, NativeModule> modules, String name, String argument) throws Exception {
    for (NativeModule module : modules.values()) {
      for (Method method : module.getClass().getMethods()) {
        if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
          Object[] arguments = method.getParameterCount() == 0 ? new Object[0]
              : new Object[] {method.getParameterTypes()[0] == boolean.class ? Boolean.parseBoolean(argument) : argument};
          method.invoke(module, arguments);
          return;
        }
      }
    }
    throw new IllegalArgumentException("No method " + name);
  }
}
