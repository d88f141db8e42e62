package com.facebook.react;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for React Native's start of the JavaScript engine, which is native code and can't run
 * on the JVM: instead of loading the JavaScript app, it records the name of the component that
 * would have been loaded.
 */
@Implements(ReactActivityDelegate.class)
public class ShadowReactActivityDelegate {
  public static String loadedComponent;

  @Implementation
  protected void loadApp(String appKey) {
    loadedComponent = appKey;
  }
}
