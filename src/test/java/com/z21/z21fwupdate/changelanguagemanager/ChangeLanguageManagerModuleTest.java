/*
 * Checks that ChangeLanguageManager, fetched by name through JavaScriptSide as the bridge would
 * fetch it, changes the locale of the resources reached through MainApplication.context().
 */
package com.z21.z21fwupdate.changelanguagemanager;

import static org.junit.Assert.assertEquals;

import com.facebook.react.JavaScriptSide;
import com.z21.z21fwupdate.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChangeLanguageManagerModuleTest {
  @Test
  public void changeLanguageSwitchesTheAppResourcesLocale() {
    ChangeLanguageManagerModule module =
        new JavaScriptSide(RuntimeEnvironment.getApplication()).module("ChangeLanguageManager");

    module.changeLanguage("de");
    assertEquals("de", MainApplication.context().getResources().getConfiguration().locale.getLanguage());

    // A second switch shows that each call replaces the locale, not only the first one.
    module.changeLanguage("fr");
    assertEquals("fr", MainApplication.context().getResources().getConfiguration().locale.getLanguage());
  }
}
