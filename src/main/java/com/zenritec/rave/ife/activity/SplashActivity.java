/*
 * Drives startup from the splash screen to MainActivity through a chain of asynchronous Volley
 * requests, where each callback starts the next step. onStart, or a regained connection, calls
 * requestPairingConfiguration. continueStartup then picks the API host: first a versions probe,
 * then a HEAD probe on the config URL, then the fallback URL. Next it requests the configuration
 * by GET or POST, and processConfiguration applies it before a language request and a theme
 * download lead to startMainActivity. State is shared through the AppEnvironment singleton and the
 * static ServerConfig.apiHost, and three flags are kept in the saved Bundle across recreation.
 * Failures stop at a RestartDialog whose positive button reruns the whole chain.
 */
package com.zenritec.rave.ife.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.application.DefaultBrandingConfig;
import com.zenritec.rave.ife.dialog.NoConnectionDialog;
import com.zenritec.rave.ife.dialog.OpenUrlDialog;
import com.zenritec.rave.ife.dialog.PasswordDialog;
import com.zenritec.rave.ife.dialog.RestartDialog;
import com.zenritec.rave.ife.enums.ConfigStatus;
import com.zenritec.rave.ife.enums.LanguageCode;
import com.zenritec.rave.ife.models.ConfigurationModel;
import com.zenritec.rave.ife.models.Language;
import com.zenritec.rave.ife.models.PairingResponse;
import com.zenritec.rave.ife.models.VersionsModel;
import com.zenritec.rave.ife.pairing.PaStatus;
import com.zenritec.rave.ife.pairing.PairingManager;
import com.zenritec.rave.ife.request.ConfigurationPostRequest;
import com.zenritec.rave.ife.request.ConfigurationRequest;
import com.zenritec.rave.ife.request.HeadRequest;
import com.zenritec.rave.ife.request.LanguageRequest;
import com.zenritec.rave.ife.request.PairingVersionRequest;
import com.zenritec.rave.ife.request.ThemeUnzipRequest;
import com.zenritec.rave.ife.request.VersionCheckRequest;
import com.zenritec.rave.ife.request.VersionsRequest;
import com.zenritec.rave.ife.server.ServerConfig;
import com.zenritec.rave.ife.utils.HashUtils;
import com.zenritec.rave.ife.utils.RequestBodies;
import com.zenritec.rave.ife.utils.ThemeUtils;

import logging.core.AppLogger;

public class SplashActivity extends BaseActivity {
	// state
	private boolean configRequestInProgress;

	/**
	 * Set true when the host probe starts, and false when the probe ends in success or error; it
	 * is kept in the saved Bundle.
	 */
	private boolean serverCheckInProgress;

	/**
	 * Chooses GET over POST for the configuration request. It comes from the versions response, or
	 * is forced true when only the HEAD probe of the config URL succeeds.
	 */
	private boolean useGetForConfig;

	/**
	 * When the host is already known, this makes continueStartup run requestVersions before
	 * fetching configuration.
	 */
	private boolean shouldCheckVersions;

	// ui
	private ProgressBar progressBar;

	/**
	 * Opens MainActivity with no transition animation in either direction and finishes the splash,
	 * so Back does not return here.
	 */
	private void startMainActivity() {
		AppLogger.info("startMainActivity");
		final Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();
	}

	/**
	 * Stores the configuration globally, then either stops at a password or restart dialog, or
	 * applies language and topic settings and sends the chosen language to the server. It runs
	 * again from the password dialog, and from requestConfigurationIfNeeded when a configuration
	 * is already stored.
	 */
	private void processConfiguration(final ConfigurationModel config) {

		AppEnvironment.getInstance().configuration = config;
		AppEnvironment.getInstance().refreshMenuItems();
		AppLogger.info("processConfigurationResponse");
		AppLogger.info("password hash is empty" + String.valueOf(TextUtils.isEmpty(config.passwordHash)));
		AppLogger.info("shouldAskForPasswordIdDefinedServer" + AppEnvironment.getInstance().askForPassword);
		// The password dialog appears only if the hash is non-empty, differs from this fixed hash,
		// and askForPassword is still true. A correct password clears askForPassword, so the rerun
		// skips this branch.
		if (!TextUtils.isEmpty(config.passwordHash) && !"9c54c962f0a63b1c8b7d442c070f5a79".equals(config.passwordHash) && AppEnvironment.getInstance().askForPassword) {
			showPasswordDialog();

			// The spinner is hidden while the dialog waits; its positive button shows it again and
			// calls this method once more.
			setProgressVisible(false);
		} else {
			AppLogger.info("response.status = " + config.status.name());
			// Any status other than READY stops startup behind the restart dialog.
			if (config.status != ConfigStatus.READY) {
				showRestartDialog();
				setProgressVisible(false);
			} else {
				if (config.availableLanguages != null && config.availableLanguages.length > 0) {
					// Every language is resolved, and the last one whose apiLanguage equals
					// currentLanguage becomes active; if none matches, the language set earlier
					// stays.
					for (final Language language : config.availableLanguages) {
						LanguageCode.resolveLanguage(language);

						if (language.apiLanguage.equals(config.currentLanguage)) {
							AppEnvironment.getInstance().language = language;
						}
					}
				} else {
					// With no languages from the server, a default language is built and made the
					// only available one, so availableLanguages is never left empty here.
					AppEnvironment.getInstance().language = AppEnvironment.buildDefaultLanguage();

					config.availableLanguages = new Language[] { AppEnvironment.getInstance().language };
				}

				// Flight info is switched on only when the configuration names a topic for it.
				AppEnvironment.getInstance().flightInfoEnabled = !TextUtils.isEmpty(config.flightInfoTopic);

				PaStatus.getInstance().setDecompressionTopic(config.decompressionTopic);
				PaStatus.getInstance().setPaZonesTopic(config.paZonesTopic);
				PaStatus.getInstance().setServiceInterruptionTopic(config.serviceInterruptionTopic);

				// Uses the same tag that the new request below receives, so it targets an earlier
				// language request still pending.
				AppEnvironment.getInstance().cancelRequests(LanguageRequest.class.getSimpleName());

				// Theme loading follows whether the server accepts the language or rejects it, so
				// a refused change never blocks startup.
				final LanguageRequest languageRequest = new LanguageRequest(ServerConfig.buildLanguageChangeUrl(), AppEnvironment.getInstance().language.apiLanguage, new Response.Listener<Boolean>() {
					@Override
					public void onResponse(final Boolean response) {
						AppLogger.info("language change accepted by server");

						loadTheme();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						AppLogger.error("language change not accepted by server");

						loadTheme();
					}
				});

				languageRequest.setTag(LanguageRequest.class.getSimpleName());

				AppEnvironment.getInstance().requestQueue.add(languageRequest);
			}
		}
	}

	/**
	 * Probes a candidate host with a versions request. Success with a supported version makes it
	 * the API host and takes the GET/POST choice from the response. An unsupported version ends at
	 * the restart dialog, and a failed request falls back to checkBaseServerUrl for the same host.
	 */
	private void checkServerUrl(final String serverUrl) {
		AppLogger.info("makeDomainCheckWithVersionsRequest, serverUrl = " + serverUrl);

		AppEnvironment.getInstance().requestQueue.add(new VersionsRequest(ServerConfig.buildVersionsUrl(serverUrl), new Response.Listener<VersionsModel>() {
			@Override
			public void onResponse(final VersionsModel response) {
				if (response.versionIsNotSupported) {
					AppLogger.error("error: application does not support the server API version, serverUrl = " + serverUrl);

					onServerCheckError();
				} else {
					AppLogger.info("Versions method exists on server, serverUrl = " + serverUrl);

					// apiHost is static, and once it is non-empty continueStartup skips probing on
					// later runs.
					ServerConfig.apiHost = serverUrl;
					useGetForConfig = response.useGetRequestForConfig();

					serverCheckInProgress = false;

					onServerChecked();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AppLogger.info("was not loaded with versions request. Error: "+error.getMessage()+ " and time: "+ error.getNetworkTimeMs());

				checkBaseServerUrl(serverUrl);
			}
		}).setTag(VersionsRequest.class.getSimpleName()));
	}

	/**
	 * Second probe: a HEAD request to the host's config URL. If it answers, the host is used with
	 * GET for configuration.
	 */
	private void checkBaseServerUrl(final String serverUrl) {
		AppEnvironment.getInstance().requestQueue.add(new HeadRequest(ServerConfig.buildConfigUrlForHost(serverUrl), new Response.Listener<Boolean>() {
			@Override
			public void onResponse(final Boolean response) {
				AppLogger.info("base server [" + serverUrl + "] available and will be used");
				serverCheckInProgress = false;
				ServerConfig.apiHost = serverUrl;
				useGetForConfig = true;
				// Cleared because this host gave no usable versions response, so later runs of
				// continueStartup go straight to configuration instead of requestVersions.
				shouldCheckVersions = false;

				onServerChecked();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AppLogger.info("was not loaded with config request. KEY.FALLBACK_URL = " + ServerConfig.getServerFallbackUrl() + " \nError: "+error.getMessage()+ " and time: "+ error.getNetworkTimeMs());

				// Falls back only when a fallback URL exists, the failed host was the primary, and
				// the two differ. Example: the primary fails both probes, so checkServerUrl probes
				// the fallback; if the fallback also fails, serverUrl no longer equals the primary
				// and onServerCheckError ends the chain instead of looping.
				if (!TextUtils.isEmpty(ServerConfig.getServerFallbackUrl()) && serverUrl.equals(ServerConfig.getServerUrl()) && !ServerConfig.getServerUrl().equals(ServerConfig.getServerFallbackUrl())) {
					AppLogger.info("Will use fallback server, KEY.getConfigFallbackServerUrl() = " + ServerConfig.getServerFallbackUrl());

					checkServerUrl(ServerConfig.getServerFallbackUrl());
				} else {
					onServerCheckError();
				}
			}
		}).setTag(HeadRequest.class.getSimpleName()));
	}

	private void setProgressVisible(final boolean value) {
		if (progressBar != null) {
			// GONE rather than INVISIBLE, so the hidden bar gives up its layout space.
			progressBar.setVisibility(value ? View.VISIBLE : View.GONE);
		}
	}

	private void startMainWithMessage(final String message) {
		AppLogger.info(message);
		setProgressVisible(false);
		startMainActivity();
	}

	/**
	 * First step of each run from onStart and from the restart dialog. Pairing configuration is
	 * fetched on the SSL queue only when PairingManager reports the app ready; its result is not
	 * used, and continueStartup follows on success and error alike.
	 */
	private void requestPairingConfiguration() {
		if (!PairingManager.getInstance().isAppReady()) {
			AppLogger.info("Pairing is not allowed for current airlines. Skipping pairing config check.");
			continueStartup();
		} else {
			AppLogger.info("makePairingConfigurationRequest");

			AppEnvironment.getInstance().sslRequestQueue.add(new PairingVersionRequest(new Response.Listener<PairingResponse>() {
				@Override
				public void onResponse(final PairingResponse pairingResponse) {
					continueStartup();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					AppLogger.info(error, error.getMessage());
					continueStartup();
				}
			}).setTag(PairingVersionRequest.class.getSimpleName()));
		}
	}

	/**
	 * Dismisses a leftover restart dialog, then picks the next step: probe for a host when none is
	 * known, recheck versions when shouldCheckVersions is set, or go to configuration.
	 */
	private void continueStartup() {
		final RestartDialog restartDialog = findFragment(RestartDialog.class);

		AppLogger.info("checking available server, server url = " + ServerConfig.apiHost + " should check " + shouldCheckVersions);
		AppLogger.info("ServiceNotAvailableDialog visible = " + (restartDialog != null));

		if (restartDialog != null) {
			restartDialog.dismiss();
		}

		if (TextUtils.isEmpty(ServerConfig.apiHost)) {
			serverCheckInProgress = true;
			// Set before probing so that, after the versions probe finds a host, later runs
			// recheck versions on it; checkBaseServerUrl clears it when only the HEAD probe
			// succeeds.
			shouldCheckVersions = true;

			setProgressVisible(true);
			checkServerUrl(ServerConfig.getServerUrl());
		} else if (shouldCheckVersions) {
			requestVersions();
		} else {
			requestConfigurationIfNeeded();
		}
	}

	/**
	 * Both probe successes end here and go to configuration without a second versions request,
	 * since the probe already read the version.
	 */
	private void onServerChecked() {
		requestConfigurationIfNeeded();
	}

	/**
	 * Rechecks the API version on a known host and refreshes useGetForConfig before configuration.
	 * Without network nothing is sent, and onConnected restarts the chain when a connection
	 * transition arrives.
	 */
	private void requestVersions() {
		AppLogger.info("makeVersionsRequest");

		if (AppEnvironment.getInstance().networkAvailable) {
			AppEnvironment.getInstance().cancelRequests(VersionsRequest.class.getSimpleName());

			AppEnvironment.getInstance().requestQueue.add(new VersionsRequest(ServerConfig.buildVersionsUrl(ServerConfig.apiHost), new Response.Listener<VersionsModel>() {
				@Override
				public void onResponse(final VersionsModel response) {
					AppLogger.info("on versions request success, versionIsNotSupported = " + response.versionIsNotSupported);

					if (response.versionIsNotSupported) {
						AppLogger.error("error: application does not support the server API version.");
						showRestartDialog();
						setProgressVisible(false);
					} else {
						useGetForConfig = response.useGetRequestForConfig();
						requestConfigurationIfNeeded();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					AppLogger.error("on versions request failed, error: " + error.getMessage());

					showRestartDialog();
					setProgressVisible(false);
				}
			}).setTag(VersionsRequest.class.getSimpleName()));
		}
	}

	/**
	 * Ends a failed host search at the restart dialog. apiHost is still empty, so the next run
	 * probes again.
	 */
	private void onServerCheckError() {
		AppLogger.info("onServerCheckError");

		showRestartDialog();
		setProgressVisible(false);

		serverCheckInProgress = false;
	}

	/**
	 * Gate before configuration. Without network nothing happens, and while checkApkVersion is set
	 * an APK version check runs first. A stored configuration is reused without a request;
	 * otherwise one GET or POST request starts, and configRequestInProgress keeps a second one
	 * from starting while it is pending.
	 */
	private void requestConfigurationIfNeeded() {
		AppLogger.info("makeConfigurationRequestIfNeeded, connection = " + AppEnvironment.getInstance().networkAvailable);

		if (AppEnvironment.getInstance().networkAvailable) {

			AppLogger.info("shouldCheckNewerAPKVersionOnTheServer = " + AppEnvironment.getInstance().checkApkVersion);

			// On error the version check clears checkApkVersion and calls this method again, which
			// then goes on to configuration.
			if (AppEnvironment.getInstance().checkApkVersion) {
				requestApkVersionCheck();
			} else {
				AppLogger.info("configurationModel = " + AppEnvironment.getInstance().configuration);

				if (AppEnvironment.getInstance().configuration != null) {
					processConfiguration(AppEnvironment.getInstance().configuration);
				} else {
					AppLogger.info("mConfigurationRequestInProgress = " + configRequestInProgress);

					if (!configRequestInProgress) {
						setProgressVisible(true);

						configRequestInProgress = true;

						AppLogger.info("Will use get request for config request: "+ useGetForConfig);

						if (useGetForConfig) {
							requestConfigurationGet();
						} else {
							requestConfigurationPost();
						}

						AppLogger.info(this + " request added here");
					}
				}
			}
		}
	}

	/**
	 * A successful response means the server has a newer APK, so startup stops and the
	 * OpenUrlDialog is offered. An error, which includes a same or older version, clears
	 * checkApkVersion and resumes configuration.
	 */
	private void requestApkVersionCheck() {
		AppLogger.info("makeApkVersionCheckRequest");

		AppEnvironment.getInstance().requestQueue.add(new VersionCheckRequest(new Response.Listener<Boolean>() {
			@Override
			public void onResponse(final Boolean response) {
				AppLogger.info("version on server is newer.");

				setProgressVisible(false);
				showOpenUrlDialog();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AppLogger.info("version on server is same or older or error while loading: " + error.getMessage());

				AppEnvironment.getInstance().checkApkVersion = false;
				requestConfigurationIfNeeded();
			}
		}).setTag(VersionCheckRequest.class.getSimpleName()));
	}

	private void requestConfigurationPost() {
		AppLogger.info("makeConfiguration*Post*Request");

		AppEnvironment.getInstance().cancelRequests(ConfigurationPostRequest.class.getSimpleName());

		// The URL is built from the current language's apiLanguage, so AppEnvironment.language
		// must be set before this call; the body comes from RequestBodies.configurationBody().
		AppEnvironment.getInstance().requestQueue.add(new ConfigurationPostRequest(ServerConfig.buildConfigUrlForLanguage(AppEnvironment.getInstance().language.apiLanguage), RequestBodies.configurationBody(), new Response.Listener<ConfigurationModel>() {
			@Override
			public void onResponse(final ConfigurationModel response) {
				AppLogger.info("makeConfiguration*Post*Request success");

				processConfiguration(response);

				configRequestInProgress = false;
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(final VolleyError error) {
				AppLogger.error("makeConfiguration*Post*Request error: " + error.getMessage());

				// A failed configuration request stops at the restart dialog, and the flag is
				// cleared so the rerun can send a new request.
				showRestartDialog();
				setProgressVisible(false);

				configRequestInProgress = false;
			}
		}).setTag(ConfigurationPostRequest.class.getSimpleName()));
	}

	private void requestConfigurationGet() {
		AppLogger.info("makeConfiguration*Get*Request");

		AppEnvironment.getInstance().cancelRequests(ConfigurationRequest.class.getSimpleName());

		// GET variant of the request above: same language-based URL, no body, and the same success
		// and error handling.
		AppEnvironment.getInstance().requestQueue.add(new ConfigurationRequest(ServerConfig.buildConfigUrlForLanguage(AppEnvironment.getInstance().language.apiLanguage), new Response.Listener<ConfigurationModel>() {
			@Override
			public void onResponse(final ConfigurationModel response) {
				AppLogger.info("makeConfiguration*Get*Request success");

				processConfiguration(response);

				configRequestInProgress = false;
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(final VolleyError error) {
				AppLogger.error("makeConfiguration*Get*Request error: " + error.getMessage());

				showRestartDialog();
				setProgressVisible(false);

				configRequestInProgress = false;
			}
		}).setTag(ConfigurationRequest.class.getSimpleName()));
	}

	/**
	 * Last step before MainActivity. An already initialized theme skips the download; otherwise
	 * the branding URL of the stored configuration is downloaded and unzipped. MainActivity starts
	 * whether that succeeds, fails, or no URL is given.
	 */
	private void loadTheme() {
		if (ThemeUtils.isInitialized()) {
			startMainActivity();
		} else {
			setProgressVisible(true);
			AppLogger.info("Start loading theme file.");
			AppEnvironment.getInstance().cancelRequests(ThemeUnzipRequest.class.getSimpleName());

			final String themeUrl = AppEnvironment.getInstance().configuration.getBrandingUrl();

			if (!TextUtils.isEmpty(themeUrl)) {
				final ThemeUnzipRequest request = new ThemeUnzipRequest(themeUrl, new Response.Listener<Boolean>() {
					@Override
					public void onResponse(final Boolean response) {
						startMainWithMessage("Theme successfully downloaded, unzipped and parsed");
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(final VolleyError error) {
						startMainWithMessage("Theme was not received nor processed.");
					}
				});
				request.setTag(ThemeUnzipRequest.class.getSimpleName());
				AppEnvironment.getInstance().requestQueue.add(request);
			} else {
				startMainWithMessage("Theme url is not available. Skip theme loading.");
			}
		}
	}

	// dialog listeners
	@Override
	public void onDialogPositive(final DialogFragment dialog) {
		// Positive buttons: NoConnectionDialog opens Wi-Fi settings, RestartDialog resets branding
		// state and reruns from pairing, OpenUrlDialog opens the web client URL and closes the
		// splash, and PasswordDialog checks the entry and reruns processConfiguration.
		dialog.dismiss();

		setProgressVisible(true);

		if (dialog instanceof NoConnectionDialog) {
			final Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			// Settings opens as a new task; when the user returns, onStart runs
			// requestPairingConfiguration again if the network is up.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else if (dialog instanceof RestartDialog) {
			DefaultBrandingConfig.getInstance().resetState(true);
			requestPairingConfiguration();
		} else if (dialog instanceof OpenUrlDialog) {
			final Intent intent = new Intent(Intent.ACTION_VIEW);

			intent.setData(Uri.parse(ServerConfig.buildWebClientUrl()));
			startActivity(intent);

			finish();
		} else if (dialog instanceof PasswordDialog) {
			final PasswordDialog passwordDialog = (PasswordDialog) dialog;

			// Compares hashes, never plain text. Empty input never matches, and a wrong password
			// leaves askForPassword set, so the dialog is shown again.
			if (!TextUtils.isEmpty(passwordDialog.password) && AppEnvironment.getInstance().configuration.passwordHash.equals(HashUtils.md5Hex(passwordDialog.password))) {
				AppEnvironment.getInstance().askForPassword = false;
			}

			// Runs in both cases: after a match it goes past the password branch, after a miss it
			// brings the dialog back.
			processConfiguration(AppEnvironment.getInstance().configuration);
		}
	}

	@Override
	public void onDialogNegative(final DialogFragment dialog) {
		// Declining any of these dialogs clears the session and leaves through onBackPressed,
		// which also cancels pending requests.
		if (dialog instanceof NoConnectionDialog || dialog instanceof RestartDialog || dialog instanceof OpenUrlDialog || dialog instanceof PasswordDialog) {
			AppEnvironment.getInstance().clearSession();
			onBackPressed();
		}
	}

	// connection state

	@Override
	protected void onConnected(final boolean isTransition) {
		super.onConnected(isTransition);

		// Only a call with isTransition true restarts the chain; other calls send nothing.
		if (isTransition) {
			continueStartup();
		}
	}

	// base activity overrides
	@Override
	public void onBackPressed() {
		// Cancels each request tag this activity uses before leaving, so pending steps do not go
		// on after the user backs out.
		AppEnvironment.getInstance().cancelRequests(VersionsRequest.class.getSimpleName());
		AppEnvironment.getInstance().cancelRequests(HeadRequest.class.getSimpleName());
		AppEnvironment.getInstance().cancelRequests(VersionCheckRequest.class.getSimpleName());
		AppEnvironment.getInstance().cancelRequests(PairingVersionRequest.class.getSimpleName());
		AppEnvironment.getInstance().cancelRequests(ConfigurationRequest.class.getSimpleName());
		AppEnvironment.getInstance().cancelRequests(ConfigurationPostRequest.class.getSimpleName());
		AppEnvironment.getInstance().cancelRequests(LanguageRequest.class.getSimpleName());
		AppEnvironment.getInstance().cancelRequests(ThemeUnzipRequest.class.getSimpleName());

		super.onBackPressed();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rw_activity_splash);

		progressBar = (ProgressBar) findViewById(R.id.rw_splash_progress);

		// Restores the three flags written in onSaveInstanceState. configRequestInProgress is not
		// saved and starts false after recreation.
		if (savedInstanceState != null) {
			serverCheckInProgress = savedInstanceState.getBoolean("ServerCheckRequestInProgress");
			useGetForConfig = savedInstanceState.getBoolean("UseGetForConfig");
			shouldCheckVersions = savedInstanceState.getBoolean("ShouldCheckVersions");
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		outState.putBoolean("ServerCheckRequestInProgress", serverCheckInProgress);
		outState.putBoolean("UseGetForConfig", useGetForConfig);
		outState.putBoolean("ShouldCheckVersions", shouldCheckVersions);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// On start, the flow is restarted only when the network is available. Otherwise
		// onConnected drives it.
		if (DefaultBrandingConfig.getInstance().refreshNetworkStatus(this)) {
			requestPairingConfiguration();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
