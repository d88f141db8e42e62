/*
 * Gives React Native JavaScript one call, under the module name from getName, that switches the
 * locale of the application's resources to a given language code.
 */
package com.z21.z21fwupdate.changelanguagemanager;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Locale;

import javax.annotation.Nonnull;

public class ChangeLanguageManagerModule extends ReactContextBaseJavaModule {
  public ChangeLanguageManagerModule(ReactApplicationContext context) {
    super(context);
  }

  @ReactMethod
  public void changeLanguage(String languageCode) {
    ReactApplicationContext context = getReactApplicationContext();
    Resources resources = context.getResources();
    Configuration configuration = resources.getConfiguration();
    // This changes the Configuration object held by these resources and then writes it back with
    // the current display metrics. A code such as de becomes a Locale with no country part.
    configuration.locale = new Locale(languageCode);
    resources.updateConfiguration(configuration, resources.getDisplayMetrics());
  }

  @Nonnull
  @Override
  public String getName() {
    return "ChangeLanguageManager";
  }
}
