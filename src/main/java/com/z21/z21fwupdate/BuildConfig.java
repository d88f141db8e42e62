package com.z21.z21fwupdate;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.z21.z21fwupdate";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "playstore";
  public static final int VERSION_CODE = 213;
  public static final String VERSION_NAME = "2.0.0";
  public static final String basic_auth_password = "";
  public static final String basic_auth_user = "";
  public static final String domain = "https://api.updater.example";
  public static final String environment = "Production";
  public static final String force_update_app_id = "<force_update_app_id>";
  public static final String force_update_route = "api/v1";
  public static final String force_update_url = "https://apps.agency.example";
  public static final String sentry_dsn = "https://<public_key>:<secret_key>@sentry.agency.example/<project_id>";
}
