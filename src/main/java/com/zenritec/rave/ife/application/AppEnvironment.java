/*
 * Keeps the app's shared runtime state: the loaded configuration and language, two Volley request
 * queues, branding views keyed by page id, per-id video playback state, the media list and a
 * cached opaque user id. init() has to run before most other calls, because it builds
 * requestQueue, builds the pairing SSL queue through configurePairing() when pairing is enabled,
 * clears the session and registers branding views, in that order. The single instance sits in the
 * static instance field and is set by the subclass's initialize(). An auth failure goes through
 * handleAuthError(), which re-posts the configuration request and refills the opaque id when the
 * answer arrives. Only the two menu-item methods are synchronized; every other field is read and
 * written without locking.
 */
package com.zenritec.rave.ife.application;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.shared.core.util.io.FileUtils;
import com.shared.core.util.view.TintHelper;
import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.enums.LanguageCode;
import com.zenritec.rave.ife.logging.LoggingTree;
import com.zenritec.rave.ife.models.AudioPlaybackState;
import com.zenritec.rave.ife.models.BackToPortalButtonModel;
import com.zenritec.rave.ife.models.BrandingView;
import com.zenritec.rave.ife.models.Category;
import com.zenritec.rave.ife.models.ConfigurationModel;
import com.zenritec.rave.ife.models.HomePageButtonModel;
import com.zenritec.rave.ife.models.Language;
import com.zenritec.rave.ife.models.Media;
import com.zenritec.rave.ife.models.MediaAsset;
import com.zenritec.rave.ife.models.VideoPlaybackState;
import com.zenritec.rave.ife.models.ViewModel;
import com.zenritec.rave.ife.pairing.PaStatus;
import com.zenritec.rave.ife.pairing.PairingManager;
import com.zenritec.rave.ife.request.ConfigurationPostRequest;
import com.zenritec.rave.ife.request.ssl.TrustedSslFactory;
import com.zenritec.rave.ife.server.ServerConfig;
import com.zenritec.rave.ife.utils.RequestBodies;
import com.zenritec.rave.ife.utils.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import timber.log.Timber;

public class AppEnvironment {
    // hosts accepted by the pairing hostname verifier
    private static final List<String> ALLOWED_HOSTS = new ArrayList<String>();

    static {
        ALLOWED_HOSTS.add("172.16.252.1");
        ALLOWED_HOSTS.add("link.cabin.example");
        ALLOWED_HOSTS.add("10.0.7.77");
        ALLOWED_HOSTS.add("10.0.7.78");
        ALLOWED_HOSTS.add("10.0.7.79");
        ALLOWED_HOSTS.add("link1.cabin.example");
        ALLOWED_HOSTS.add("link2.cabin.example");
        ALLOWED_HOSTS.add("link3.cabin.example");
    }

    /**
     * Typed as the subclass and set by DefaultBrandingConfig.initialize(), so getInstance()
     * returns null until that has run.
     */
    protected static DefaultBrandingConfig instance;
    public ConfigurationModel configuration;
    /**
     * Filled at construction time from the device locale, before init() runs; handleAuthError()
     * builds its configuration URL from language.apiLanguage.
     */
    public Language language = buildDefaultLanguage();
    public int timeout = 5000;

    public long lastSyncTime = 0;
    public boolean deactivationPending = false;

    public boolean checkApkVersion = true;
    public RequestQueue requestQueue;
    public RequestQueue sslRequestQueue;
    public boolean rememberPosition = true;
    /**
     * Keyed by media id; entries last until removeVideoPlaybackState(), so they survive both
     * resetState() and clearSession().
     */
    private HashMap<String, VideoPlaybackState> videoPlaybackStates = new HashMap<String, VideoPlaybackState>();
    protected final Context context;
    /**
     * Keyed by page id; the "default" entry is the fallback in getBrandingView() and the template
     * for new entries in updateBrandingView().
     */
    protected HashMap<String, BrandingView> brandingViews = new HashMap<String, BrandingView>();
    public final HomePageButtonModel homePageButton = new HomePageButtonModel();
    public final BackToPortalButtonModel backToPortalButton = new BackToPortalButtonModel();
    public float lineSpacing = 1.0f;
    private Category[] menuItems;
    public boolean backToPortalEnabled;
    public boolean showWelcome = true;
    /**
     * Set in init() from the rw_device_type string resource and read through isTablet().
     */
    boolean tablet;
    public int columnCount = 6;
    /**
     * Stays null if reading or loading the certificate fails, and the pairing queue is then built
     * with this null factory.
     */
    private SSLSocketFactory sslSocketFactory;
    /**
     * Copy of configuration.opaqueUserId, filled lazily by getOpaqueUserId() and cleared by
     * clearSession() and handleAuthError().
     */
    private String cachedOpaqueUserId;
    private AudioManager audioManager = null;
    /**
     * Final list whose contents setMediaList() replaces; getMediaList() hands out this same list
     * object, so callers see later replacements.
     */
    private final List<Media> mediaList = new ArrayList<Media>();
    private AudioPlaybackState audioPlaybackState;
    private MediaAsset mediaAsset;
    /**
     * Blocks a second re-request in handleAuthError() until the current one has answered or
     * failed.
     */
    private boolean reauthInProgress = false;
    public boolean networkAvailable = false;
    public boolean portalRequested = false;

    public boolean askForPassword = true;
    public boolean flightInfoEnabled = false;
    public boolean entertainmentOn = true;
    public int musicVolume;
    public boolean paused;
    public boolean active;
    public boolean debugEnabled = false;

    public AppEnvironment(Context context) {
        this.context = context;
    }

    public static DefaultBrandingConfig getInstance() {
        return instance;
    }

    /**
     * Starts from the locale's three-letter language code and display name, then, when
     * LanguageCode finds an entry for that code, takes the API code from the enum constant's name
     * and the GUI code and title from the entry. Example: for a locale whose getISO3Language() is
     * "eng" with no matching entry, both codes are "eng" and the title is the locale's display
     * name.
     */
    public static Language buildDefaultLanguage() {
        Locale defaultLocale = Locale.getDefault();
        Language language = new Language();
        language.guiLanguage = defaultLocale.getISO3Language();
        language.apiLanguage = defaultLocale.getISO3Language();
        language.title = defaultLocale.getDisplayName();
        LanguageCode enumLanguage = LanguageCode.findByIsoCode(defaultLocale.getISO3Language());
        if (enumLanguage != null) {
            language.apiLanguage = enumLanguage.name();
            language.guiLanguage = enumLanguage.isoCode3;
            language.title = enumLanguage.nativeName;
        }
        return language;
    }

    private String readCertificate() throws IOException {
        // Reads the whole PEM asset into a string; configurePairing() turns it back into bytes
        // with the platform default charset.
        return StreamUtils.readToString(context.getAssets().open("star_rave_zii_aero.pem"));
    }

    private void configurePairing() {
        // The resource flag is stored in PairingManager, and the rest of this class (this method,
        // registerBrandingViews() and cancelRequests()) asks PairingManager.isAppReady() instead
        // of rereading the resource.
        boolean isPairingEnabled = context.getResources().getBoolean(R.bool.rw_pairing_functionality_enabled);
        PairingManager.getInstance().setAppReady(isPairingEnabled);
        if (PairingManager.getInstance().isAppReady()) {
            // Set on the pairing connections only. Hosts are matched by exact string against
            // ALLOWED_HOSTS and must also pass the platform's certificate-name check.
            final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    Timber.d("hostname: " + hostname);
                    // Both checks must pass. The hostname seen here is the one after rewriteUrl()
                    // has run, so the configured pairing host must itself be in ALLOWED_HOSTS.
                    return ALLOWED_HOSTS.contains(hostname) && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            };

            try {
                final String certificate = readCertificate();
                // Any failure here, including a missing asset, is only logged and leaves
                // sslSocketFactory null; the queue below is built either way.
                sslSocketFactory = TrustedSslFactory.getInstance().createSocketFactory("BKS", new ByteArrayInputStream(certificate.getBytes()));
            } catch (Exception e) {
                Timber.d(e, "error while tried to read cert: " + e.getMessage());
            }

            // rewrites pairing hosts to the configured device pairing host and port
            sslRequestQueue = Volley.newRequestQueue(context, new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String url) {
                    if (url.contains("link.cabin.example") || url.contains("link.example")) {
                        try {
                            URL configuredURL = new URL(ServerConfig.getDevicePairUrl());
                            URL newURLAsSupplied = new URL(url);
                            url = url.replace("link.cabin.example", configuredURL.getHost())
                                    .replace("link.example", configuredURL.getHost());
                            if (newURLAsSupplied.getPort() != configuredURL.getPort()) {
                                url = url.replace(":" + newURLAsSupplied.getPort(), ":" + configuredURL.getPort());
                            }
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                    return url;
                }
            }, sslSocketFactory) {
                @Override
                protected HttpURLConnection createConnection(URL url) throws IOException {
                    // The verifier is set on each pairing connection only, so the process-wide
                    // default verifier used by other HTTPS connections is left unchanged.
                    HttpURLConnection connection = super.createConnection(url);
                    if (connection instanceof HttpsURLConnection) {
                        ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
                    }
                    return connection;
                }
            });
        }
    }

    private void initImageCache() {
        // Deletes the on-disk cache tree and Glide's memory cache; resetState() calls this on
        // every reset, soft or hard.
        FileUtils.deleteRecursively(getCacheDirectory());
        Glide.get(context).clearMemory();
    }

    protected void registerBrandingViews() {
        // Adds the "vpcu" view only when pairing is ready; the subclass calls this after it has
        // registered its own views.
        if (PairingManager.getInstance().isAppReady())
            this.brandingViews.put("vpcu", new BrandingView("vpcu",
                    android.R.color.black,
                    R.color.rw_text_view_main,
                    R.color.rw_text_view_main,
                    android.R.color.black,
                    R.color.rw_text_view_main,
                    R.color.rw_text_view_main,
                    R.drawable.rw_control_normal,
                    R.drawable.rw_control_selection));
    }

    public void handleAuthError(VolleyError volleyError) {
        // Acts only on a NoConnectionError, or an AuthFailureError whose status is 401. It also requires that
        // no re-request is pending and that configuration is non-null.
        if ((volleyError instanceof NoConnectionError || (volleyError instanceof AuthFailureError && volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED)) && !reauthInProgress) {
            if (configuration != null) {
                // Both copies of the id are cleared first, so getOpaqueUserId() returns null while
                // the re-request is in flight.
                this.cachedOpaqueUserId = null;
                this.configuration.opaqueUserId = null;
                ConfigurationPostRequest configurationPostRequest = new ConfigurationPostRequest(ServerConfig.buildConfigUrlForLanguage(language.apiLanguage), RequestBodies.configurationBody(),
                        new Response.Listener<ConfigurationModel>() {
                            @Override
                            public void onResponse(ConfigurationModel configuration) {
                                if (configuration != null && !TextUtils.isEmpty(configuration.opaqueUserId)) {
                                    Timber.i("Setting opaqueUserId to: " + configuration.opaqueUserId);
                                    // Writes into this environment's configuration, not into the
                                    // response object, then calls getOpaqueUserId() so the cleared
                                    // cache is refilled from it.
                                    AppEnvironment.this.configuration.opaqueUserId = configuration.opaqueUserId;
                                    AppEnvironment.this.getOpaqueUserId();
                                } else {
                                    Timber.w("re-request for user opaque id failed. response is null of opaque id is empty.");
                                }
                                // Cleared on success and on error alike, so a later auth error can
                                // start a new re-request.
                                reauthInProgress = false;
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Timber.w("re-request for user opaque id failed with error: " + volleyError.getMessage());
                        reauthInProgress = false;
                    }
                });
                configurationPostRequest.setTag(ConfigurationPostRequest.class.getSimpleName());
                // Set before enqueueing; requestQueue is created in init(), so init() must already
                // have run.
                reauthInProgress = true;
                this.requestQueue.add(configurationPostRequest);
            }
        }
    }

    /**
     * Merges only the non-empty fields into the existing button, so an empty manifest value never
     * wipes a stored one; translations are replaced as a whole, and only when non-empty. Ends by
     * rebuilding the menu items, a step that does nothing while configuration is null.
     */
    public void updateBackToPortalButton(BackToPortalButtonModel backToPortalButton) {
        if (backToPortalButton == null) {
            Timber.w("back to portal button theme cannot be loaded from manifest file");
            return;
        }
        if (!TextUtils.isEmpty(backToPortalButton.url)) {
            this.backToPortalButton.url = backToPortalButton.url;
        }

        if (!TextUtils.isEmpty(backToPortalButton.background)) {
            this.backToPortalButton.background = backToPortalButton.background;
        }
        if (!TextUtils.isEmpty(backToPortalButton.icon)) {
            this.backToPortalButton.icon = backToPortalButton.icon;
        }
        if (!TextUtils.isEmpty(backToPortalButton.textColor)) {
            this.backToPortalButton.textColor = backToPortalButton.textColor;
        }
        if (!TextUtils.isEmpty(backToPortalButton.labelDefault)) {
            this.backToPortalButton.labelDefault = backToPortalButton.labelDefault;
        }
        if (backToPortalButton.translations != null && backToPortalButton.translations.size() > 0) {
            this.backToPortalButton.translations = backToPortalButton.translations;
        }
        refreshMenuItems();
    }

    /**
     * Same merge rule as updateBackToPortalButton(), but with no icon field and no menu refresh
     * afterward.
     */
    public void updateHomePageButton(HomePageButtonModel homePageButton) {
        if (homePageButton == null) {
            Timber.w("home page link button theme cannot be loaded from manifest file");
            return;
        }
        if (!TextUtils.isEmpty(homePageButton.url)) {
            this.homePageButton.url = homePageButton.url;
        }

        if (!TextUtils.isEmpty(homePageButton.background)) {
            this.homePageButton.background = homePageButton.background;
        }
        if (!TextUtils.isEmpty(homePageButton.textColor)) {
            this.homePageButton.textColor = homePageButton.textColor;
        }
        if (!TextUtils.isEmpty(homePageButton.labelDefault)) {
            this.homePageButton.labelDefault = homePageButton.labelDefault;
        }
        if (homePageButton.translations != null && homePageButton.translations.size() > 0) {
            this.homePageButton.translations = homePageButton.translations;
        }
    }

    public void setMediaAsset(MediaAsset mediaAsset) {
        this.mediaAsset = mediaAsset;
    }

    /**
     * Matches requests by tag.equals(request.getTag()), so tag must not be null. The SSL queue is only touched
     * when pairing is ready, because only then is it built.
     */
    public void cancelRequests(final Object tag) {
        this.requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return tag.equals(request.getTag());
            }
        });
        if (PairingManager.getInstance().isAppReady()) {
            this.sslRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return tag.equals(request.getTag());
                }
            });
        }
    }

    /**
     * The playback state kept for the movie while the app runs, made on first use.
     */
    public VideoPlaybackState getVideoPlaybackState(String id) {
        // A null id is accepted and stored like any other key, since HashMap allows a null key.
        if (!this.videoPlaybackStates.containsKey(id)) {
            this.videoPlaybackStates.put(id, new VideoPlaybackState(id));
        }
        return this.videoPlaybackStates.get(id);
    }

    public void removeVideoPlaybackState(String id) {
        if (this.videoPlaybackStates.containsKey(id)) {
            this.videoPlaybackStates.remove(id);
        }
    }

    /**
     * viewModel must not be null. A view that is missing or mapped to null is first created as a
     * copy of "default" when one exists, otherwise blank. Each non-empty field of viewModel then
     * overwrites its counterpart, and empty fields keep the current value.
     */
    public void updateBrandingView(String idLink, ViewModel viewModel) {
        Timber.d("updateOrCreateBrandingViewFromExternalViewModel for key[" + idLink + "]");

        // checking and creating new branding view if required
        if (!this.brandingViews.containsKey(idLink) || this.brandingViews.get(idLink) == null) {
            BrandingView defaultBrandingView = null;
            if (this.brandingViews.containsKey("default")) {
                defaultBrandingView = this.brandingViews.get("default");
            }
            if (defaultBrandingView != null)
                this.brandingViews.put(idLink, BrandingView.initBrandingViewWithDefault(idLink, defaultBrandingView));
            else
                this.brandingViews.put(idLink, new BrandingView(idLink));
        }

        BrandingView brandingView = this.brandingViews.get(idLink);
        // The guide background prefers guidePageBg and falls back to the general background; when
        // both are empty it keeps its old value.
        if (!TextUtils.isEmpty(viewModel.guidePageBg)) {
            brandingView.guidePageBg = viewModel.guidePageBg;
        } else if (!TextUtils.isEmpty(viewModel.background)) {
            brandingView.guidePageBg = viewModel.background;
        }

        if (!TextUtils.isEmpty(viewModel.guidePagePrimaryTextColor)) {
            brandingView.guidePagePrimaryColor = viewModel.guidePagePrimaryTextColor;
        }

        if (!TextUtils.isEmpty(viewModel.guidePageSecondaryTextColor)) {
            brandingView.guidePageSecondaryColor = viewModel.guidePageSecondaryTextColor;
        }

        if (!TextUtils.isEmpty(viewModel.detailPageBg)) {
            brandingView.detailPageBg = viewModel.detailPageBg;
        }

        if (!TextUtils.isEmpty(viewModel.detailPagePrimaryTextColor)) {
            brandingView.detailPagePrimaryColor = viewModel.detailPagePrimaryTextColor;
        }

        if (!TextUtils.isEmpty(viewModel.detailPageSecondaryTextColor)) {
            brandingView.detailPageSecondaryColor = viewModel.detailPageSecondaryTextColor;
        }

        if (!TextUtils.isEmpty(viewModel.iconNormal)) {
            brandingView.iconNormal = viewModel.iconNormal;
        }

        if (!TextUtils.isEmpty(viewModel.iconSelected)) {
            brandingView.iconSelected = viewModel.iconSelected;
        }

        if (!TextUtils.isEmpty(viewModel.headerIcon)) {
            brandingView.headerIcon = viewModel.headerIcon;
        }
    }

    public void setMediaList(List<Media> mediaList) {
        // A null or empty list is ignored and the previous contents stay; otherwise the caller's
        // elements are copied into the internal list.
        if (mediaList != null && mediaList.size() > 0) {
            this.mediaList.clear();
            this.mediaList.addAll(mediaList);
        }
    }

    /**
     * A hard reset also clears ServerConfig.newsLightTheme. appVersion always returns to "1.0".
     */
    public void resetState(boolean hardReset) {
        if (hardReset) {
            ServerConfig.newsLightTheme = false;
        }
        // apiHost and configuration are cleared on both soft and hard resets, and the image cache
        // is wiped each time as well.
        ServerConfig.apiHost = null;
        ServerConfig.appVersion = "1.0";
        configuration = null;
        deactivationPending = false;
        initImageCache();
    }

    public BrandingView getBrandingView(String idLink) {
        // Empty or unregistered ids fall back to "default", which is null if no default was
        // registered; an id registered with a null value returns null.
        if (TextUtils.isEmpty(idLink) || !this.brandingViews.containsKey(idLink)) {
            return this.brandingViews.get("default");
        }
        return this.brandingViews.get(idLink);
    }

    public boolean refreshNetworkStatus(Context context) {
        this.networkAvailable = isNetworkAvailable(context);
        return this.networkAvailable;
    }

    public void init() {
        TypedValue typedValue = new TypedValue();
        // Reads rw_text_line_spacing as a raw float rather than as a dimension scaled to the
        // screen.
        context.getResources().getValue(R.dimen.rw_text_line_spacing, typedValue, true);
        this.lineSpacing = typedValue.getFloat();
        this.requestQueue = Volley.newRequestQueue(context);
        // Each call plants another LoggingTree, so calling init() again would log every message
        // once more.
        Timber.plant(new LoggingTree());
        refreshNetworkStatus(context);
        // The resource is looked up by name at run time. Any value other than exactly "Phone"
        // counts as a tablet, and if the resource is missing getString() throws
        // Resources.NotFoundException.
        this.tablet = !"Phone".equals(context.getString(context.getResources().getIdentifier("rw_device_type", "string", context.getPackageName())));
        // Must come before registerBrandingViews(), which checks the pairing readiness set here.
        configurePairing();
        this.backToPortalEnabled = context.getResources().getBoolean(R.bool.rw_back_to_portal_functionality_enabled);
        // Every launch starts from a cleared session; the hard reset inside it also drops
        // configuration and deletes the image cache.
        clearSession();
        registerBrandingViews();
    }

    public boolean isNetworkAvailable(Context context) {
        // Checks only that some active network exists, not that it is connected.
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null;
    }

    public Context getContext() {
        return context;
    }

    public AudioPlaybackState getAudioPlaybackState() {
        if (this.audioPlaybackState == null) {
            this.audioPlaybackState = new AudioPlaybackState();
        }
        return this.audioPlaybackState;
    }

    public String getOpaqueUserId() {
        // Fills the cache once from configuration. A later change to configuration.opaqueUserId is
        // not seen until clearSession() or handleAuthError() clears the cache.
        if (cachedOpaqueUserId == null && this.configuration != null && !TextUtils.isEmpty(this.configuration.opaqueUserId)) {
            this.cachedOpaqueUserId = this.configuration.opaqueUserId;
        }
        return this.cachedOpaqueUserId;
    }

    public boolean isTablet() {
        return this.tablet;
    }

    public void clearSession() {
        PairingManager.getInstance().reset();
        PaStatus.getInstance().reset();
        this.cachedOpaqueUserId = null;
        resetState(true);
    }

    public AudioManager getAudioManager() {
        if (this.audioManager == null) {
            this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        }
        return this.audioManager;
    }

    public List<Media> getMediaList() {
        return this.mediaList;
    }

    public String getThemeDirectory() {
        // The theme and cache folders share the same files-dir/package-name prefix.
        return this.context.getFilesDir().getPath() + "/" + this.context.getPackageName() + "/theme/";
    }

    public String getDeviceDensity() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        String densityName = TintHelper.getDensityName(metrics.density);
        Timber.i("DEVICE DENSITY: " + densityName + "[" + metrics.density + "]");
        return densityName;
    }

    public File getCacheDirectory() {
        return new File(context.getFilesDir().getPath() + "/" + context.getPackageName() + "/cache/");
    }

    public MediaAsset getMediaAsset() {
        return mediaAsset;
    }

    /**
     * Built lazily from configuration and then kept: it stays null while configuration is null,
     * and after that only refreshMenuItems() rebuilds it.
     */
    public synchronized Category[] getMenuItems() {
        if (this.menuItems == null) {
            if (this.configuration != null) {
                this.menuItems = configuration.getMenuItemsAccordingToPairing();
            }
        }
        return this.menuItems;
    }

    public synchronized void refreshMenuItems() {
        // Leaves the old items in place when configuration is null.
        if (this.configuration != null) {
            this.menuItems = configuration.getMenuItemsAccordingToPairing();
        }
    }

}
