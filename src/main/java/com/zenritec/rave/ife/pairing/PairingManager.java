/*
 * Singleton that pairs the seat with the device-pair server through a chain of Volley requests
 * driven by a Handler. startPairing submits a one-time code and saves the returned token, status
 * URI and poll interval to shared preferences. It then polls the status until a seat URI appears,
 * which starts a confirmation request. That request repeats every 30 seconds while the server
 * reports the seat as paired. A failure or an unpaired answer clears the fields and usually saves
 * the cleared state. resume picks up a half-finished pairing from preferences once both ready
 * flags are set. unpair clears the state whether its request succeeds or fails. Every request
 * carries the same tag and cancels earlier tagged requests before it is queued, so each new step
 * replaces any pairing request still running.
 */
package com.zenritec.rave.ife.pairing;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import timber.log.Timber;

import com.android.volley.Response;
import com.common.prefs.core.util.SharedPrefs;
import com.shared.core.util.text.StringUtils;
import com.android.volley.VolleyError;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.application.DefaultBrandingConfig;
import com.zenritec.rave.ife.models.PairingResponse;
import com.zenritec.rave.ife.request.PairingFetchRequest;
import com.zenritec.rave.ife.request.PairingRequest;
import com.zenritec.rave.ife.request.PairingStatusRequest;
import com.zenritec.rave.ife.request.PairingSubmitRequest;
import com.zenritec.rave.ife.server.ServerConfig;
import com.zenritec.rave.ife.service.WebSocketService;

public class PairingManager {

    private static final String TAG = PairingManager.class.getSimpleName();
    private static PairingManager instance = null;

    public static final String ACTION_PAIRING_STATUS_CHANGED = PairingManager.class.getPackage() + ".action.pairing.status.changed";

    private String token;
    private String seatUri;
    private String statusUri;
    private String vpcuUrl;
    private String seatId;
    private String seatZone;
    /**
     * Delay between status polls, taken from the server. With 0 the next poll is posted without
     * delay.
     */
    private int pollFrequencyInMs = 0;

    private boolean networkReady;
    private boolean appReady;
    private boolean paired;
    private boolean pending;

    /**
     * Created by the no-argument constructor, so it posts to the Looper of the thread that first
     * calls getInstance. All polls and confirmation checks run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Each task is created once on first use and then reused, which lets removeCallbacks cancel an
     * earlier posting before a new one is made.
     */
    private Runnable statusPollTask;
    private Runnable confirmTask;

    public static PairingManager getInstance() {
        if (instance == null) {
            instance = new PairingManager();
        }
        return instance;
    }

    /**
     * Removes any queued poll before posting, so at most one poll waits at a time. When delayed is
     * true the poll waits pollFrequencyInMs; otherwise it runs at once.
     */
    private void schedulePoll(boolean delayed) {
        if (statusPollTask != null) {
            handler.removeCallbacks(statusPollTask);
        } else {
            statusPollTask = new Runnable() {
                public void run() {
                    handler.removeCallbacks(statusPollTask);
                    requestPendingStatus();
                }
            };
        }

        handler.postDelayed(statusPollTask, delayed ? pollFrequencyInMs : 0L);
    }

    public static String getPairingsUrl() {
        return ServerConfig.getDevicePairUrl() + "/pairings";
    }

    public static String getConfigurationUrl() {
        return ServerConfig.getDevicePairUrl() + "/configuration";
    }

    /**
     * Asks the server whether the other side has accepted the pairing. A non-empty seat URI moves
     * on to confirmation; otherwise the poll task is posted again after the poll interval.
     * statusPollTask is non-null here because this method runs only from that task.
     */
    private void requestPendingStatus() {
        AppEnvironment.getInstance().cancelRequests(TAG);

        PairingStatusRequest request = new PairingStatusRequest(new Response.Listener<PairingResponse>() {

            @Override
            public void onResponse(PairingResponse response) {
                if (response != null && !TextUtils.isEmpty(response.seatUri)) {
                    Timber.d("Pairing status pending request success. seatUri = %s", response.seatUri);

                    seatUri = response.seatUri;
                    pollFrequencyInMs = response.pollFrequencyInMs;

                    requestConfirmation();

                } else {
                    Timber.d("Pairing status pending request success. Devices not accepted pairing yet.");
                    handler.postDelayed(statusPollTask, pollFrequencyInMs);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (volleyError.getMessage() != null) {
                    Timber.e(volleyError.getMessage(), volleyError);
                }
                Timber.e("Pairing status pending request failed. Seems like canceled by device or already unpaired.");

                // reset state
                reset();
                // Saving right after reset stores an empty token and status URI, so a later resume
                // does not restart polling.
                saveState();
            }

        });
        request.setTag(TAG);
        AppEnvironment.getInstance().sslRequestQueue.add(request);

    }

    /**
     * Fetches the final pairing result. confirmTask calls this method again for the 30-second
     * recheck, and removing any earlier posting first keeps only one recheck queued.
     */
    private void requestConfirmation() {
        if (confirmTask == null) {
            confirmTask = new Runnable() {
                public void run() {
                    handler.removeCallbacks(confirmTask);
                    requestConfirmation();
                }
            };
        } else {
            handler.removeCallbacks(confirmTask);
        }
        AppEnvironment.getInstance().cancelRequests(TAG);

        PairingFetchRequest request = new PairingFetchRequest(new Response.Listener<PairingResponse>() {

            @Override
            public void onResponse(PairingResponse response) {
                Timber.d("Pairing confirmation request success. response.isPaired = %b", response.isPaired);

                // changed is computed before paired is overwritten. Listeners and the service are
                // therefore told only about a transition, not about every 30-second recheck.
                final boolean changed = paired != response.isPaired;
                paired = response.isPaired;
                pending = false;

                if (paired) {
                    // these attributes are available upon completion of pairing
                    vpcuUrl = response.vpcuUrl;
                    seatId = response.seatId;
                    seatZone = response.seatZone;
                    // We still do a confirmation request as our way of querying pairing status every 30 seconds
                    handler.postDelayed(confirmTask, 30000L);
                } else {
                    // reset state
                    reset();
                    saveState();
                }
                if (changed) {
                    LocalBroadcastManager.getInstance(DefaultBrandingConfig.getInstance().getContext()).sendBroadcast(new Intent(ACTION_PAIRING_STATUS_CHANGED));
                    // Starts WebSocketService with the check action so it can respond to the new
                    // pairing state.
                    Intent serviceIntent = new Intent(DefaultBrandingConfig.getInstance().getContext(), WebSocketService.class);
                    serviceIntent.setAction(WebSocketService.ACTION_CHECK_SERVICE_STATUS);
                    DefaultBrandingConfig.getInstance().getContext().startService(serviceIntent);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (volleyError.getMessage() != null) {
                    Timber.e(volleyError.getMessage(), volleyError);
                }
                Timber.e("Pairing status pending request failed.");

                reset();
                saveState();
            }

        });

        request.setTag(TAG);
        AppEnvironment.getInstance().sslRequestQueue.add(request);

    }

    /**
     * Null fields are stored as "" and the delay as an Integer. restoreState reads the same three
     * keys, with "" and 0 as defaults.
     */
    private void saveState() {
        SharedPrefs.putValue(DefaultBrandingConfig.getInstance().getContext(), "PREF_KEY_TOKEN", token == null ? "" : token);
        SharedPrefs.putValue(DefaultBrandingConfig.getInstance().getContext(), "PREF_KEY_STATUS_URI", statusUri == null ? "" : statusUri);
        SharedPrefs.putValue(DefaultBrandingConfig.getInstance().getContext(), "PREF_KEY_PENDING_DELAY", Integer.valueOf(pollFrequencyInMs));
    }

    private void restoreState() {
        token = SharedPrefs.getPrefs(DefaultBrandingConfig.getInstance().getContext()).getString("PREF_KEY_TOKEN", "");
        statusUri = SharedPrefs.getPrefs(DefaultBrandingConfig.getInstance().getContext()).getString("PREF_KEY_STATUS_URI", "");
        pollFrequencyInMs = SharedPrefs.getPrefs(DefaultBrandingConfig.getInstance().getContext()).getInt("PREF_KEY_PENDING_DELAY", 0);

    }

    /**
     * pending is set before the request, so isPending is true while the code is being submitted.
     * On success the first poll waits one poll interval. On failure the state is reset but not
     * saved to preferences.
     */
    public void startPairing(String otp) {
        pending = true;
        AppEnvironment.getInstance().cancelRequests(TAG);

        PairingSubmitRequest request = new PairingSubmitRequest(otp, new Response.Listener<PairingResponse>() {

            @Override
            public void onResponse(PairingResponse response) {
                token = response.token;
                statusUri = response.statusUri;
                pollFrequencyInMs = response.pollFrequencyInMs;

                saveState();
                schedulePoll(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (volleyError.getMessage() != null) {
                    Timber.e(volleyError.getMessage(), volleyError);
                }
                reset();
            }

        });
        request.setTag(TAG);
        AppEnvironment.getInstance().sslRequestQueue.add(request);

    }

    public void setAppReady(boolean appReady) {
        this.appReady = appReady;
    }

    public String getToken() {
        return token;
    }

    public void setNetworkReady(boolean networkReady) {
        this.networkReady = networkReady;
    }

    public String getVpcuUrl() {
        return vpcuUrl;
    }

    public String getSeatId() {
        return seatId;
    }

    public String getStatusUri() {
        return statusUri;
    }

    public String getSeatUri() {
        return seatUri;
    }

    public boolean isAppReady() {
        return appReady;
    }

    public boolean isNetworkReady() {
        return networkReady;
    }

    public boolean isPaired() {
        return paired;
    }

    public boolean isPending() {
        return pending;
    }

    /**
     * Clears the pairing fields and cancels queued tasks and tagged requests. Preferences are not
     * touched, so a caller that must forget the pairing across restarts calls saveState
     * afterwards.
     */
    public void reset() {
        pending = false;
        paired = false;

        seatId = null;
        vpcuUrl = null;
        statusUri = null;
        token = null;
        seatZone = null;
        pollFrequencyInMs = 0;

        if (statusPollTask != null) {
            handler.removeCallbacks(statusPollTask);
        }
        if (confirmTask != null) {
            handler.removeCallbacks(confirmTask);
        }

        AppEnvironment.getInstance().cancelRequests(TAG);
    }

    /**
     * Does nothing until both setAppReady(true) and setNetworkReady(true) have been called.
     */
    public void resume() {
        // if we have tokens and pairing not completed, resume it
        if (appReady && networkReady) {
            restoreState();
            if (!TextUtils.isEmpty(statusUri) && !TextUtils.isEmpty(token)) {
                pending = true;
                // false posts the first poll with no delay; later polls use the restored interval.
                schedulePoll(false);
            } else {
                // reset state
                reset();
                saveState();
            }
        }

    }

    /**
     * pending stays true while the unpair request runs. Success and failure both end in the same
     * cleared and saved state.
     */
    public void unpair() {
        pending = true;
        AppEnvironment.getInstance().cancelRequests(TAG);

        PairingRequest request = new PairingRequest(new Response.Listener<PairingResponse>() {

            @Override
            public void onResponse(PairingResponse response) {
                Timber.d("UnPairing request success.");
                // reset state
                reset();
                saveState();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (volleyError.getMessage() != null) {
                    Timber.e(volleyError.getMessage(), volleyError);
                }
                Timber.e("UnPairing request failed.");
                reset();
                saveState();
            }

        });
        request.setTag(TAG);
        AppEnvironment.getInstance().sslRequestQueue.add(request);

    }

    /**
     * Built from seatId, which is set only when a confirmation reports the seat as paired.
     */
    public String getUnpairUrl() {
        return getPairingsUrl() + "/" + seatId + "/unpair";
    }
     
    /**
     * Returns an empty array when no seat zone is known, so zone matching in PaStatus finds no
     * overlap.
     */
    public String[] getSeatZones() {
    	if (TextUtils.isEmpty(seatZone)) {
    		return new String[0];
    	}
    	
    	return StringUtils.splitZones(seatZone);
    }
}
