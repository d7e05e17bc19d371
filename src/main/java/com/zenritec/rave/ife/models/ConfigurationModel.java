package com.zenritec.rave.ife.models;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.application.DefaultBrandingConfig;
import com.zenritec.rave.ife.enums.ConfigStatus;
import com.zenritec.rave.ife.enums.PageType;
import com.zenritec.rave.ife.pairing.PairingManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Downloaded version of main menu with second level menu items.
 * Download from server returns json with this format. It is used to create
 * structure of application pages.
 */
public class ConfigurationModel {

    /**
     * Opaque id of the current user
     */
    @JsonProperty("opaque_user_id")
    public String opaqueUserId;

    /**
     * Contains all second level menu items.
     */
    @JsonProperty("menu_items")
    public Category[] menuItems;

    /**
     * Key value object that holds different parameters.
     */
    public Map<String, Boolean> config;

    /**
     * Interval to send onscreen media items heartbeat to ottomat.
     */
    @JsonProperty("player_heartbeat_duration")
    public int playerHeartbeatDuration;

    /**
     * Contains url links for all important http actions that app must do.
     */
    @JsonProperty("_links")
    public Map<String, Link> links;

    /**
     * Key that represents current selected language.
     */
    @JsonProperty("current_language")
    public String currentLanguage;

    /**
     * All languages and their text values.
     */
    @JsonProperty("available_languages")
    public Language[] availableLanguages;

    /**
     * Default language to use when data is fetched.
     */
    @JsonProperty("default_language")
    public String defaultLanguage;

    /**
     * Version of current Ottomat.
     */
    @JsonProperty("server_version")
    public String serverVersion;

    /**
     * Password hash to protect current application settings
     */
    @JsonProperty("password_hash")
    public String passwordHash;

    /**
     * Is decompresion running.
     */
    public boolean decompression;

    /**
     * Remaining time to destination
     */
    @JsonProperty("time_to_destination")
    public int timeToDestination;

    /**
     * Distance between the city pair
     */
    @JsonProperty("city_pair_distance")
    public int cityPairDistance;

    /**
     * Remaining distance to destination
     */
    @JsonProperty("distance_to_destination")
    public int distanceToDestination;

    /**
     * How Ottomat responded on last server status call
     */
    public ConfigStatus status;

    /**
     * Zones of PA announcements
     */
    @JsonProperty("pa_zones")
    public String paZones;

    /**
     * Is if PA interrupt is on
     */
    @JsonProperty("pa_interrupt")
    public boolean paInterrupt;

    /**
     * Topic that sends zones of PA announcements
     */
    @JsonProperty("pa_zones_topic")
    public String paZonesTopic;

    /**
     * Topic that sends deactivation.
     */
    @JsonProperty("deactivation_topic")
    public String deactivationTopic;

    /**
     * Topic that sends decompression state
     */
    @JsonProperty("decompression_topic")
    public String decompressionTopic;

    /**
     * Topic that sends flight info
     */
    @JsonProperty("flight_info_topic")
    public String flightInfoTopic;

    /**
     * Topic that sends service interruption.
     */
    @JsonProperty("service_interruption_topic")
    public String serviceInterruptionTopic;


    /**
     * If Ottomat has online portal, extract that value from configuration.
     *
     * @return 1 if portal exists, 0 if no and -1 if there is no portal info in configuration
     */
    public int hasConnectivityPortal() {
        // Tri-state result: 1 is true, 0 is false, and -1 means the key is absent. A key present
        // with a null value would throw when unboxed.
        return config != null && config.containsKey("connected") ? (config.get("connected") ? 1 : 0) : -1;
    }

    /**
     * Extract url string to player state url from links object.
     *
     * @return Player state url.
     */
    public String getPlayerStateUrl() {
        return getLink("playerstate");
    }

    /**
     * Extract string for download url for theme package
     *
     * @return Url for download of correct theme package.
     */
    public String getBrandingUrl() {
        // Result shape: branding link + "/tsc.theme.android." + device segment + density + ".zip".
        // A missing or empty link gives null.
        String brandingPath = getLink("branding");
        if (TextUtils.isEmpty(brandingPath)) {
            return null;
        } else {
            brandingPath = brandingPath + "/" + "TSC".toLowerCase() + ".theme.android.";
            brandingPath += AppEnvironment.getInstance().isTablet() ? "tablet." : "phone.";
            return brandingPath + AppEnvironment.getInstance().getDeviceDensity() + ".zip";
        }
    }

    /**
     * Get url string to service status of current ottomat.
     *
     * @return Url to service status path of current ottomat.
     */
    public String getServiceStatusUrl() {
        return getLink("servicestatus");
    }

    /**
     * Downloaded collection of menu items, extended with the local pairing
     * and portal menu items where they apply.
     *
     * @return All menu items defined in Ottomat and returned in configuration.
     */
    public Category[] getMenuItemsAccordingToPairing() {
        List<Category> menuItemList = new ArrayList<>();
        // menuItems must be non-null here, since Collections.addAll reads it directly.
        Collections.addAll(menuItemList, menuItems);

        // Pairing menu item is added when the pairing manager is ready.
        if (PairingManager.getInstance().isNetworkReady()) {
            Category devicePairingMenuItem = new Category();
            devicePairingMenuItem.type = PageType.DEVICE_PAIRING.getPageName();
            devicePairingMenuItem.text = DefaultBrandingConfig.getInstance().getContext().getString(R.string.rw_device_pair_device);
            devicePairingMenuItem.view = "pairing";
            // Local items are numbered after what is already in the list, and their ids are offset
            // by 500. Example: 6 downloaded items give pairing order 7 with id 507, and VPCU order
            // 8 with id 508.
            devicePairingMenuItem.displayOrder = menuItemList.size() + 1;
            devicePairingMenuItem.menuItemId = devicePairingMenuItem.displayOrder + 500;
            devicePairingMenuItem.additionalData = "";
            menuItemList.add(devicePairingMenuItem);

            // If also paired add also VPCU menu item
            if (PairingManager.getInstance().isPaired()) {
                Category vpcuMenuItem = new Category();
                vpcuMenuItem.type = PageType.CONTROL_WEB_VIEW.getPageName();
                vpcuMenuItem.text = DefaultBrandingConfig.getInstance().getContext().getString(R.string.rw_pairing_vpcu_item_title);
                vpcuMenuItem.view = "vpcu";
                vpcuMenuItem.displayOrder = menuItemList.size() + 1;
                vpcuMenuItem.menuItemId = vpcuMenuItem.displayOrder + 500;
                vpcuMenuItem.additionalData = "";
                menuItemList.add(vpcuMenuItem);
            }
        }

        // Add internet portal page if enabled and connectivity portal is present.
        if (AppEnvironment.getInstance().backToPortalEnabled
                && (AppEnvironment.getInstance().configuration.hasConnectivityPortal() == 1
                || AppEnvironment.getInstance().configuration.hasConnectivityPortal() == -1)
                && AppEnvironment.getInstance().backToPortalButton.shouldShowLinkButton()) {
            // Only type is set. Text, view and additionalData stay null, and order and id stay 0.
            Category portalMenuItem = new Category();
            portalMenuItem.type = PageType.PORTAL.getPageName();
            menuItemList.add(portalMenuItem);
        }

        // A new array is returned, so reordering it does not touch menuItems. The elements
        // themselves are shared.
        Category[] returnMenuItems = new Category[menuItemList.size()];
        menuItemList.toArray(returnMenuItems);
        return returnMenuItems;
    }

    private String getLink(String key) {
        // Null when links is missing or the key is absent. A key mapped to a null Link would
        // throw.
        return (links == null || !links.containsKey(key)) ? null : links.get(key).href;
    }
}
