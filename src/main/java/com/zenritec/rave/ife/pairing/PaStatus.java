/*
 * Single shared holder of PA state: a plain on flag, a zonal on flag derived from announced zones,
 * a service-active flag and three topic strings. setPaOn, setServiceActive and updateZonalPaStatus
 * return true only when a flag really changes, so callers can act on transitions alone.
 * setServiceActive sends the decompression-state broadcast itself. isPaActive reads either the
 * zonal or the plain flag, depending on whether a zones topic is set. updateZonalPaStatus asks
 * PairingManager whether the seat is paired and for its zones, and matches those against the
 * announced zones.
 */
package com.zenritec.rave.ife.pairing;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import timber.log.Timber;

import com.shared.core.util.text.StringUtils;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.service.WebSocketService;

import java.util.ArrayList;
import java.util.List;

public class PaStatus {

    private static PaStatus instance;

    private boolean zonalPaOverride;
    private boolean paOn;
    private boolean zonalPaOn;
    private boolean serviceActive;
    private String decompressionTopic;
    private String serviceInterruptionTopic;
    private String paZonesTopic;

    private PaStatus() {
        zonalPaOverride = false;
        paOn = false;
        zonalPaOn = false;
        serviceActive = false;
    }

    public static PaStatus getInstance() {
        if (instance == null) {
            instance = new PaStatus();
        }
        return instance;
    }

    /**
     * Returns true only when the stored value differs, so repeating the same value reports no
     * change.
     */
    public boolean setPaOn(boolean paOn) {
        if (this.paOn != paOn) {
            this.paOn = paOn;
            return true;
        }
        return false;
    }

    /**
     * Returns true only when zonalPaOn flips. Null input leaves the state as it is. An empty
     * string means no zones are announced and turns the flag off.
     */
    public boolean updateZonalPaStatus(String paZones) {
        if (paZones == null) {
            Timber.w("checkZonalPaStatusChanged received pa zones are null, zonal PA status was not changed");
            return false;
        } else if ("".equals(paZones)) {
            if (zonalPaOn) {
                zonalPaOn = false;
                Timber.d("checkZonalPaStatusChanged zonal PA off received and state will be changed from ON to OFF");
                return true;
            }
        } else {
            String zones[] = StringUtils.splitZones(paZones);
            List<String> zoneList = new ArrayList<String>();
            boolean anyZone = false;
            boolean spaZone = false;
            for (String zone : zones) {
                // The markers "-1" and "0" become flags instead of zones, so zoneList holds only
                // the specific zones to compare with the seat.
                if ("-1".equals(zone)) {
                    anyZone = true;
                } else if ("0".equals(zone)) {
                    spaZone = true;
                } else {
                    zoneList.add(zone);
                }
            }
            // Example: the seat is paired with zones {"3"} and the zones split to {"2","3"}. Then
            // intersect is true, so a flag that is off turns on and the method returns true. With
            // {"2"} alone, a flag that is on turns off.
            if (PairingManager.getInstance().isPaired()) {
                boolean intersect = containsAny(PairingManager.getInstance().getSeatZones(), zoneList);
                if (zonalPaOn) {
                    if (!spaZone && !anyZone && !intersect) {
                        zonalPaOn = false;
                        return true;
                    }
                } else {
                    if (anyZone || spaZone || intersect) {
                        zonalPaOn = true;
                        return true;
                    }
                }
            } else {
                // Without pairing the seat has no zones to compare, so only the "-1" and "0"
                // markers can change the flag.
                if (!zonalPaOn && (spaZone || anyZone)) {
                   zonalPaOn = true;
                   return true;
                }
                if (zonalPaOn && !spaZone && !anyZone) {
                    zonalPaOn = false;
                    return true;
                }
            }

        }
        Timber.d("checkZonalPaStatusChanged exits with false at the end");
        return false;
    }

    /**
     * True when any element of ar is in list. An empty ar, as getSeatZones returns for a seat with
     * no zone, gives false.
     */
    private boolean containsAny(String ar[], List<String> list) {
        for (String a : ar) {
            if (list.contains(a)) {
                return true;
            }
        }
        return false;
    }

    public boolean isServiceActive() {
        return serviceActive;
    }

    /**
     * The broadcast is sent only on a real change, so receivers see one notification per
     * transition.
     */
    public boolean setServiceActive(boolean active) {
        if (serviceActive != active) {
            serviceActive = active;
            LocalBroadcastManager.getInstance(AppEnvironment.getInstance().getContext())
                    .sendBroadcast(new Intent(WebSocketService.ACTION_DECOMPRESSION_STATE_CHANGED));
            return true;
        }

        return false;
    }

    public synchronized void setDecompressionTopic(String decompressionTopic) {
        this.decompressionTopic = decompressionTopic;
    }

    public synchronized void setServiceInterruptionTopic(String serviceInterruptionTopic) {
        this.serviceInterruptionTopic = serviceInterruptionTopic;
    }

    /**
     * A non-empty zones topic makes isPaActive follow zonalPaOn instead of paOn.
     */
    public synchronized void setPaZonesTopic(String paZonesTopic) {
        // The override is computed again on every call, so passing null or "" makes isPaActive
        // follow paOn again.
        this.paZonesTopic = paZonesTopic;
        zonalPaOverride = !TextUtils.isEmpty(paZonesTopic);
    }

    public boolean isPaActive() {
        return zonalPaOverride ? zonalPaOn : paOn;
    }

    public boolean isPaOn() {
        return paOn;
    }

    public boolean isZonalPaOn() {
        return zonalPaOn;
    }

    public synchronized String getDecompressionTopic() {
        // These getters return "" instead of null, so callers need no null check.
        return decompressionTopic != null ? decompressionTopic : "";
    }

    public synchronized String getServiceInterruptionTopic() {
        return serviceInterruptionTopic != null ? serviceInterruptionTopic : "";
    }

    public synchronized String getPaZonesTopic() {
        return paZonesTopic != null ? paZonesTopic : "";
    }

    /**
     * Puts every flag and topic back to the state of a new instance. The topics are cleared
     * through their synchronized setters, so the topic lock is taken.
     */
    public void reset() {
        zonalPaOverride = false;
        zonalPaOn = false;
        paOn = false;
        serviceActive = false;
        setDecompressionTopic(null);
        setServiceInterruptionTopic(null);
        // setPaZonesTopic(null) also clears zonalPaOverride.
        setPaZonesTopic(null);
    }
}
