package com.zenritec.rave.ife.models;

import com.zenritec.rave.ife.enums.ConfigStatus;

/**
 * This model class represents a parsed playerState data sent from Ottomat to check status and playback state.
 */
public class Server {

    public ConfigStatus status;
    public int timeToDestination;
    public int distanceToDestination;
    public int cityPairDistance;
    public int duration;

    // Status boolean flags
    public Boolean decompression;
    /**
     * These wrapper flags are null when absent, so unboxing them without a check would throw.
     */
    public Boolean pa_interrupt;

    public String pa_zones;

    /**
     * The status is compared with ==, so a null status gives false without an exception.
     */
    public boolean isEntertainmentOn() {
        return ConfigStatus.READY == status;
    }
}
