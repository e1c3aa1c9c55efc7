/*
 * Routes app launch: it creates the shared configuration, opens settings when no language is
 * stored, and otherwise opens the side-menu or tabbed main screen as a fresh task.
 */
package com.bradabex.ttb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bradabex.ttb.codebase.AppConfig;
import com.bradabex.ttb.codebase.SettingsActivity;
import com.bradabex.ttb.codebase.SideMenuActivity;
import com.bradabex.ttb.codebase.TabsMainActivity;

public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Creates the singleton with this context, so later no-argument getInstance calls return
		// it.
		AppConfig.getInstance(MainActivity.this);

		if (!AppConfig.getInstance().isLanguageSet()) {
			Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
			startActivity(intent);
		} else {
			// A missing app.useSideMenu key falls back to the tabbed screen.
			if (AppConfig.getInstance().getObject("app.useSideMenu") != null && (Boolean) AppConfig.getInstance().getObject("app.useSideMenu")) {
				Intent intent = new Intent(MainActivity.this, SideMenuActivity.class);
				// NEW_TASK with CLEAR_TASK drops this launcher screen and any earlier ones from
				// the back stack.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			} else {
				Intent intent = new Intent(MainActivity.this, TabsMainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}
		}
	}
}
