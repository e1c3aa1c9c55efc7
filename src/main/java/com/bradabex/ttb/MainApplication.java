/*
 * Application entry that adds nothing to the shared base application's startup.
 */
package com.bradabex.ttb;

import com.bradabex.ttb.codebase.CodeBaseMainApplication;

public class MainApplication extends CodeBaseMainApplication {

  @Override
  public void onCreate() {
    super.onCreate();
  }
}
