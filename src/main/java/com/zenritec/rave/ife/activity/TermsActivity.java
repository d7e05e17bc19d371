/*
 * Shows the terms and conditions once and hands off to SplashActivity after they are accepted.
 * onCreate reads a boolean from shared preferences: when it is set, acceptTermsAndContinue runs at
 * once. Otherwise a WebView shows the terms.html asset with its {{content}} placeholder replaced
 * by the rw_terms string, and the agree button calls the same method, which stores the flag so
 * later launches skip this screen.
 */
package com.zenritec.rave.ife.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.common.prefs.core.util.SharedPrefs;
import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.enums.UiResourceKey;
import com.zenritec.rave.ife.server.ServerConfig;
import com.zenritec.rave.ife.utils.FontUtils;
import com.zenritec.rave.ife.utils.ThemeUtils;

import logging.core.AppLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TermsActivity extends FragmentActivity implements View.OnClickListener {

	private Button agreeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Theme and orientation are set before super.onCreate so they apply to the first layout.
		// Tablets run in landscape, other devices in portrait.
		setTheme(R.style.rw_AppThemeRave);
		setRequestedOrientation(AppEnvironment.getInstance().isTablet() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		super.onCreate(savedInstanceState);

		// A relaunch from the launcher or a browsable link while this is not the task root
		// finishes at once, instead of starting a second run on top of the existing task.
		if (!isTaskRoot()) {
			final Intent intent = getIntent();
			final String intentAction = intent.getAction();

			// && binds tighter than ||, so the test reads as (launcher category and MAIN) or
			// (browsable category and VIEW).
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction) || intent.hasCategory(Intent.CATEGORY_BROWSABLE) && Intent.ACTION_VIEW.equals(intentAction)) {
				AppLogger.warn("Main Activity is not the root.  Finishing Main Activity instead of launching.");

				finish();

				return;
			}
		}


		final SharedPreferences sharedPreferences = SharedPrefs.getPrefs(getApplicationContext());

		if (sharedPreferences.getBoolean("com.zenritec.rave.ife.terms.and.conditions", false)) {
			acceptTermsAndContinue();
		} else {
			setContentView(R.layout.rw_activity_terms_and_conditions);

			agreeButton = (Button) findViewById(R.id.rw_terms_agree_button);
			FontUtils.applyFont(agreeButton, ServerConfig.regularFontFile);

			agreeButton.setText(ThemeUtils.resolveString(getApplicationContext(), UiResourceKey.STR_TERMS_AGREE));

			WebView termsWebView = (WebView) findViewById(R.id.rw_terms_text);
			termsWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			termsWebView.setScrollbarFadingEnabled(true);
			termsWebView.getSettings().setSupportZoom(false);
			termsWebView.getSettings().setAllowFileAccess(true);
			termsWebView.getSettings().setBuiltInZoomControls(false);

			termsWebView.setBackgroundColor(Color.TRANSPARENT);

			String data = loadTermsHtml().replace("{{content}}", getResources().getString(R.string.rw_terms));

			termsWebView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "utf-8", null);

			FrameLayout agreeLayout = (FrameLayout) findViewById(R.id.rw_terms_agree_layout);

			agreeLayout.setBackgroundColor(getResources().getColor(R.color.rw_terms_agree_layout_bg));
			agreeLayout.getRootView().setBackgroundColor(getResources().getColor(R.color.rw_app_background));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The click listener is attached in onResume and removed in onPause, so taps count only
		// while the screen is in the foreground.
		agreeButton.setOnClickListener(null);
	}

	@Override
	protected void onResume() {
		super.onResume();

		agreeButton.setOnClickListener(this);
	}

	/**
	 * Records acceptance before leaving, so the next onCreate sees the flag and skips straight to
	 * SplashActivity.
	 */
	private void acceptTermsAndContinue() {
		SharedPrefs.putValue(getApplicationContext(), "com.zenritec.rave.ife.terms.and.conditions", Boolean.valueOf(true));

		Intent intent = new Intent(this, SplashActivity.class);
		startActivity(intent);

		finish();
	}

	/**
	 * Reads terms.html from assets line by line. readLine drops line breaks, so the lines are
	 * joined without them. After an IOException, whatever was read so far is returned, possibly an
	 * empty string.
	 */
	private String loadTermsHtml() {
		StringBuilder buf = new StringBuilder();
		InputStream htmlStream;

		try {
			htmlStream = getAssets().open("terms.html");
			BufferedReader in = new BufferedReader(new InputStreamReader(htmlStream, "UTF-8"));
			String line;

			while ((line = in.readLine()) != null) {
				buf.append(line);
			}

			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return buf.toString();
	}

	@Override
	public void onClick(View v) {
		// Only the agree button is handled; it records acceptance and moves on.
		if (v.getId() == R.id.rw_terms_agree_button) {
			acceptTermsAndContinue();
		}
	}
}
