/*
 * React Native package that contributes a single native module, ChangeLanguageManagerModule, built
 * around the bridge context it is given, and no view managers; MainApplication's host lists it.
 */
package com.z21.z21fwupdate.changelanguagemanager;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class ChangeLanguageManagerPackage implements ReactPackage {
  @Nonnull
  @Override
  public List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactContext) {
    return Collections.<NativeModule>singletonList(new ChangeLanguageManagerModule(reactContext));
  }

  @Nonnull
  @Override
  public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
