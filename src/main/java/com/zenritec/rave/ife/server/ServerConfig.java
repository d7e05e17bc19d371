/*
 * Holds static app settings and builds service URLs. Most of the URLs come from apiHost, which is
 * set elsewhere. Server, pairing, branding, version-check and logging settings come from a Config
 * that loadConfig creates once. It starts from built-in defaults and overrides them with non-empty
 * values from a rave.config XML file at the root of external storage. Later calls return the
 * cached object, so changes to the file take effect only in a new process.
 */
package com.zenritec.rave.ife.server;

import android.os.Environment;
import android.text.TextUtils;

import com.shared.core.util.io.XmlUtils;
import com.zenritec.rave.ife.models.Config;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ServerConfig {
    public static String regularFontFile = "Roboto-Regular.ttf";
    public static String mediumFontFile = "Roboto-Medium.ttf";
    public static String lightFontFile = "Roboto-Light.ttf";
    public static String appVersion = "1.0";
    /**
     * Null until assigned elsewhere. buildWebClientUrl and getVersionCheckUrl call endsWith on it,
     * so it must be set before they run.
     */
    public static String apiHost = null;
    public static boolean newsLightTheme = false;
    /**
     * Once assigned, it is never rebuilt.
     */
    private static Config config = null;

    public static String getServerUrl() {
        return loadConfig().serverUrl;
    }

    public static String buildConfigUrlForLanguage(String language) {
        return String.format("http://%s/configuration?language=%s", apiHost, language);
    }

    public static String getServerFallbackUrl() {
        return loadConfig().serverFallbackUrl;
    }

    public static String buildConfigUrlForHost(String host) {
        return String.format("http://%s/configuration", host);
    }

    public static String buildLanguageChangeUrl() {
        return String.format("http://%s/languagechange", apiHost);
    }

    /**
     * Uses the host the caller passes in rather than apiHost.
     */
    public static String buildVersionsUrl(String base) {
        return String.format("http://%s/versions", base);
    }

    public static String buildWebClientUrl() {
        String base = apiHost.endsWith("/api") ? apiHost.substring(0, apiHost.length() - 4) : apiHost;
        return String.format("http://%s/webclient/", base);
    }

    public static String getVersionCheckUrl() {
        if (!TextUtils.isEmpty(loadConfig().externalVersionCheckUrl)) {
            return String.format("%s%s", loadConfig().externalVersionCheckUrl, "version.txt");
        }
        String base = apiHost.endsWith("/api") ? apiHost.substring(0, apiHost.length() - 4) : apiHost;
        return String.format("http://%s/apps/version.txt", base);
    }

    public static String getDevicePairUrl() {
        return loadConfig().devicePairUrl;
    }

    public static String getExternalBrandingUrl() {
        return loadConfig().externalBrandingUrl;
    }

    public static boolean isLogToFile() {
        return loadConfig().logToFile;
    }

    /**
     * Synchronized so that concurrent first calls build a single Config.
     */
    private static synchronized Config loadConfig() {
        if (config != null) {
            return config;
        } else {
            String xpath;
            // Cached before the file is read. A parse failure partway through keeps the defaults
            // plus any values already read, and that Config is returned from then on.
            config = new Config();
            config.serverUrl = "content.example:80/api";
            config.serverFallbackUrl = "";
            config.devicePairUrl = String.format("https://%s", "devicelink.example:11015");
            config.logToFile = false;
            File sdcard = Environment.getExternalStorageDirectory();
            // Resolves to a file named rave.config directly under the external storage directory.
            // Without that file, only the defaults are used.
            File file = new File(sdcard, File.separatorChar + "rave.config");
            if (file.exists()) {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                try {
                    // Turns off external entity resolution. A parser that rejects these features
                    // falls through and parses with its own settings.
                    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException exception) {
                    // the parser does not support switching these features
                }
                try {
                    DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                    Document doc = documentBuilder.parse(file);
                    doc.getDocumentElement().normalize();
                    xpath = "/RaveWirelessConfig/ServerUrl";
                    String serverUrl = XmlUtils.evaluate(doc, xpath);
                    // Each element overrides its default only when present and non-empty; a
                    // missing or empty element keeps the default.
                    if (!TextUtils.isEmpty(serverUrl)) {
                        config.serverUrl = serverUrl;
                    }
                    xpath = "/RaveWirelessConfig/OverrideBrandingUrlWith";
                    String overrideBrandingUrlWith = XmlUtils.evaluate(doc, xpath);
                    if (!TextUtils.isEmpty(overrideBrandingUrlWith)) {
                        config.externalBrandingUrl = overrideBrandingUrlWith;
                    }
                    xpath = "/RaveWirelessConfig/VersionCheckFileUrl";
                    String versionCheckFileUrl = XmlUtils.evaluate(doc, xpath);
                    if (!TextUtils.isEmpty(versionCheckFileUrl)) {
                        config.externalVersionCheckUrl = versionCheckFileUrl;
                    }
                    xpath = "/RaveWirelessConfig/PairingDomain";
                    String pairingDomain = XmlUtils.evaluate(doc, xpath);
                    if (!TextUtils.isEmpty(pairingDomain)) {
                        // Only the domain is read from the file; the https scheme is added here.
                        config.devicePairUrl = String.format("https://%s", pairingDomain);
                    }
                    String serverFallbackUrl;
                    xpath = "/RaveWirelessConfig/ServerFallbackUrl";
                    serverFallbackUrl = XmlUtils.evaluate(doc, xpath);
                    if (!TextUtils.isEmpty(serverFallbackUrl)) {
                        config.serverFallbackUrl = serverFallbackUrl;
                    }

                    String logToFile;
                    xpath = "/RaveWirelessConfig/LogToFile";
                    logToFile = XmlUtils.evaluate(doc, xpath);
                    if (!TextUtils.isEmpty(logToFile)) {
                        // Only "true", in any letter case, gives true; any other text gives false.
                        config.logToFile = Boolean.parseBoolean(logToFile);
                    }
                } catch (ParserConfigurationException | SAXException exception) {
                    exception.printStackTrace();
                } catch (IOException exception) {
                    exception.printStackTrace();
                } catch (XPathExpressionException exception) {
                    exception.printStackTrace();
                }
            }
            return config;
        }
    }
}
