/*
 * Holds the server, version check, branding and pairing URLs plus a file-logging flag.
 */
package com.zenritec.rave.ife.models;

public class Config {
    public String serverUrl;
    public String serverFallbackUrl;
    public String externalVersionCheckUrl;
    public String externalBrandingUrl;
    public String devicePairUrl;
    public boolean logToFile;
}
