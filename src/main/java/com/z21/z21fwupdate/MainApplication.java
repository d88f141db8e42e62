/*
 * Android Application that gives React Native its host and keeps the application Context in a
 * static field. The host turns on developer support only in debug builds. It lists four packages,
 * the two app packages among them, and React Native builds its native modules from these. onCreate
 * stores the context that context() returns afterwards.
 */
package com.z21.z21fwupdate;

import android.app.Application;
import android.content.Context;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.z21.z21fwupdate.changelanguagemanager.ChangeLanguageManagerPackage;
import com.z21.z21fwupdate.z21firmwareupdatemanager.Z21FirmwareUpdateManagerPackage;

import org.devio.rn.splashscreen.SplashScreenReactPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
  /**
   * Null until onCreate has run; static so that callers without a Context of their own can still
   * reach one.
   */
  private static Context context;

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      return BuildConfig.DEBUG;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      return Arrays.<ReactPackage>asList(
          new MainReactPackage(),
          new SplashScreenReactPackage(),
          new Z21FirmwareUpdateManagerPackage(),
          new ChangeLanguageManagerPackage());
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    context = getApplicationContext();
  }

  public static Context context() {
    return context;
  }
}
