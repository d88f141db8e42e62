package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Stand-in for the JavaScript side of the app, which can't run on the JVM: the bridge context that
 * the native modules get, whose RCTDeviceEventEmitter records each event (its name and payload),
 * and which takes the native modules by name from the packages that the application lists.
 */
public class JavaScriptSide extends ReactApplicationContext {
  public final List<Map.Entry<String, Object>> events = Collections.synchronizedList(new ArrayList<>());
  private final ReactNativeHost host;
  private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
      (name, data) -> events.add(new SimpleEntry<>(name, data));

  public JavaScriptSide(Application application) {
    super(application);
    host = ((ReactApplication) application).getReactNativeHost();
  }

  @Override
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    // Only RCTDeviceEventEmitter can be asked for here, since any other interface fails the cast.
    // React Native itself returns a proxy for each JavaScript module interface.
    return jsInterface.cast(emitter);
  }

  /** Creates the named module the way React Native's registry does, from the host's packages. */
  @SuppressWarnings("unchecked")
  public <T extends NativeModule> T module(String name) {
    for (ReactPackage reactPackage : host.getPackages()) {
      List<NativeModule> modules = reactPackage instanceof TurboReactPackage
          ? Collections.singletonList(reactPackage.getModule(name, this))
          : reactPackage.createNativeModules(this);
      for (NativeModule module : modules) {
        if (module != null && module.getName().equals(name)) {
          return (T) module;
        }
      }
    }
    throw new IllegalArgumentException("No native module " + name);
  }

  /** The status that a connection status event carries; -1 for any other event. */
  public static int status(Map.Entry<String, Object> event) {
    return event.getKey().equals("Z21ConnectionStatusChangedEvent")
        ? ((ReadableMap) event.getValue()).getInt("status") : -1;
  }

  /** A field of the last row of an update status event; "" for any other event. */
  public static String lastRow(Map.Entry<String, Object> event, String field) {
    if (!event.getKey().equals("Z21UpdateFirmwareStatusEvent")) {
      return "";
    }
    ReadableArray rows = (ReadableArray) event.getValue();
    return rows.getMap(rows.size() - 1).getString(field);
  }

  /** Waits up to the given seconds for a matching event at index from or later; returns its index. */
  public int await(int from, Predicate<Map.Entry<String, Object>> match, int seconds)
      throws InterruptedException {
    for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(20)) {
      synchronized (events) {
        for (int i = from; i < events.size(); i++) {
          if (match.test(events.get(i))) {
            return i;
          }
        }
      }
    }
    throw new AssertionError("No such event within " + seconds + " s; events: " + events);
  }
}
