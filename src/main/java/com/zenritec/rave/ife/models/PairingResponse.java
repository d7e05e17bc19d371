/*
 * Holds the pairing server's JSON reply: status code and reason, token, seat id and zone, pairing
 * code, API version, poll interval, and the control, seat and status URIs.
 */
package com.zenritec.rave.ife.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Parsed response from pairing server.
 */
public class PairingResponse {
    public int responseCode;

    public String reason;
    public String token;

    @JsonProperty("seat_id")
    public String seatId;

    @JsonProperty("pairing_code")
    public int pairingCode;

    @JsonProperty("api_version")
    public int apiVersion;

    @JsonProperty("poll_frequency_ms")
    public int pollFrequencyInMs;

    @JsonProperty("virtual_pcu_uri")
    public String vpcuUrl;

    @JsonProperty("seat_uri")
    public String seatUri;

    @JsonProperty("status_uri")
    public String statusUri;

    @JsonProperty("seat_zone")
    public String seatZone;

    /**
     * Stays false, meaning unpaired, when the reply omits the field.
     */
    @JsonProperty("is_paired")
    public boolean isPaired = false;
}
