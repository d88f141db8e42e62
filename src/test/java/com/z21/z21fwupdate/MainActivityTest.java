/*
 * Robolectric tests of what the app's launcher activity sets up when it starts. launch finds that
 * activity through the package's launch intent, so the tests follow whatever the manifest
 * declares, and drives it through setup(). Example reuses launch to start the app.
 */
package com.z21.z21fwupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.facebook.react.ShadowReactActivityDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** Starts the launcher activity that the manifest names, as Android does. */
  static Activity launch() throws ClassNotFoundException {
    Context context = RuntimeEnvironment.getApplication();
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<? extends Activity> launcher =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    return Robolectric.buildActivity(launcher, intent).setup().get();
  }

  @Test
  public void startLoadsTheReactAppBehindTheSplashScreenInPortrait() throws Exception {
    Activity activity = launch();

    // ShadowReactActivityDelegate records the app key instead of loading JavaScript, so this
    // checks which component the activity asks React Native to load.
    assertEquals("z21updater", ShadowReactActivityDelegate.loadedComponent);
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    // The same object only if MainApplication.onCreate ran and stored the application context.
    assertSame(activity.getApplicationContext(), MainApplication.context());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
  }

  /**
   * The sw600dp qualifier gives a tablet-sized screen, where portrait must not be requested.
   */
  @Test
  @Config(qualifiers = "sw600dp")
  public void tabletsAreNotHeldInPortrait() throws Exception {
    assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, launch().getRequestedOrientation());
  }
}
