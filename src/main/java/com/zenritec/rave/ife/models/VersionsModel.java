package com.zenritec.rave.ife.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * API versions the server supports; VersionsRequest chooses the one to use.
 */
public class VersionsModel {
    @JsonProperty("supported_versions")
    public String[] supportedVersions;
    public String usesVersion;
    public boolean versionIsNotSupported;

    /**
     * API 1.x takes the configuration by GET; later versions take the device data by POST.
     */
    public boolean useGetRequestForConfig() {
        return usesVersion == null || usesVersion.startsWith("1.");
    }
}
