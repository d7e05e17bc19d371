package com.zenritec.rave.ife.service;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.application.DefaultBrandingConfig;
import com.zenritec.rave.ife.enums.LogCategory;
import com.zenritec.rave.ife.pairing.PaStatus;
import com.zenritec.rave.ife.request.ServerRequest;
import com.zenritec.rave.ife.models.Server;
import com.zenritec.rave.ife.models.StompMessage;
import com.zenritec.rave.ife.server.ServerConfig;
import com.shared.core.util.text.StringUtils;
import com.zenritec.rave.ife.utils.StompParser;

import timber.log.Timber;

import java.util.Arrays;

public class WebSocketService extends Service implements WebSocket.ConnectionHandler {

  private static final String TAG = WebSocketService.class.getSimpleName();
  public static final  String ACTION_FLIGHT_INFO_CHANGED        = TAG + ".action.flight.info.changed";
  public static final  String ACTION_PA_STATE_CHANGED           = TAG + ".action.pa.state.changed";
  public static final  String ACTION_DECOMPRESSION_STATE_CHANGED = TAG + ".action.decompression.state.changed";
  public static final  String ACTION_SERVICE_STATUS_CHANGED     = TAG + ".action.service.status.changed";
  public static final  String ACTION_CHECK_SERVICE_STATUS       = TAG + ".action.check.service.status";
  public static final  String ACTION_DEACTIVATION_MESSAGE_RECEIVED = TAG + ".action.deactivation.message.received";
  public static final  String EXTRA_ANIMATE                     = TAG + ".extra.animate";
  public static final  String EXTRA_TIME_TO_DESTINATION         = TAG + ".extra.time.to.destination";
  public static final  String EXTRA_DISTANCE_TO_DESTINATION     = TAG + ".extra.distance.to.destination";
  public static final  String EXTRA_CITY_PAIR_DISTANCE          = TAG + ".extra.city.pair.distance";
  
  private static final Handler  handler           = new Handler();
  private static final int      TIMEOUT           = 61 * 1000;
  
  private LocalBinder binder;
  private WebSocketConnection webSocket;
  private String      uniqueId;
  private Runnable    disconnectRunnable;
  private Runnable    timeoutRunnable;
  
  private Runnable reconnectRunnable = new Runnable() {
    @Override
    public void run() {
      if (null != webSocket && !webSocket.isConnected()) {
        webSocket.reconnect();
      }
    }
  };
  
  private void notifyDeactivation(int countdown) {
    Timber.i(LogCategory.CONNECTION.getPrefix() + "deactivation message received with countdown of " + countdown + " seconds");
    if (!AppEnvironment.getInstance().deactivationPending) {
      Timber.i(LogCategory.CONNECTION.getPrefix() + "deactivation message was not yet presented to user. Notification will be posted.");
      AppEnvironment.getInstance().deactivationPending = true;
      AppEnvironment.getInstance().timeout = countdown * 1000;
      LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_DEACTIVATION_MESSAGE_RECEIVED));
    }
  }

  private void pushFlightInfo(int timeToDestination, int distanceToDestination, int cityPairDistance) {
    Timber.d(LogCategory.CONNECTION.getPrefix() + "pushFlightInfoMessage timeToDestination[" + timeToDestination + "] " +
        " distanceToDestination[" + distanceToDestination + "] cityPairDistance[" + cityPairDistance + "]");
    Intent broadcast = new Intent(ACTION_FLIGHT_INFO_CHANGED);
    broadcast.putExtra(EXTRA_TIME_TO_DESTINATION, timeToDestination);
    broadcast.putExtra(EXTRA_DISTANCE_TO_DESTINATION, distanceToDestination);
    broadcast.putExtra(EXTRA_CITY_PAIR_DISTANCE, cityPairDistance);
    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
  }
  
  private void handleServerStatus(Server server, boolean force) {
    Timber.i(LogCategory.CONNECTION.getPrefix() + "service status changed was forced: " + force);
    if (server.isEntertainmentOn() != AppEnvironment.getInstance().entertainmentOn || force) {
      Timber.i(LogCategory.CONNECTION.getPrefix() + "Entertainment changed from " + AppEnvironment.getInstance().entertainmentOn + " " + "to " + server.isEntertainmentOn());
      AppEnvironment.getInstance().entertainmentOn = server.isEntertainmentOn();
      if (!AppEnvironment.getInstance().entertainmentOn) {
        Timber.i(LogCategory.CONNECTION.getPrefix() + "service is not available message received. We need to restart app and send user home page with repeat dialog.");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_SERVICE_STATUS_CHANGED));
      }
    }
    if (null != server.decompression && (server.decompression != PaStatus.getInstance().isServiceActive() || force)) {
      Timber.i(LogCategory.CONNECTION.getPrefix() + "DECOMPRESSION status changed from " + PaStatus.getInstance().isServiceActive() + " to " + server.decompression);
      PaStatus.getInstance().setServiceActive(server.decompression);
      if (AppEnvironment.getInstance().entertainmentOn) {
        Timber.i(LogCategory.CONNECTION.getPrefix() + "DECOMPRESSION status changed with " + PaStatus.getInstance().isServiceActive());
        Intent broadcast = new Intent(ACTION_DECOMPRESSION_STATE_CHANGED);
        broadcast.putExtra(EXTRA_ANIMATE, !force);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
      }
    }
    if (null != server.pa_interrupt) {
      Timber.i(LogCategory.CONNECTION.getPrefix() + "PA status changed from " + PaStatus.getInstance().isPaOn() + " to " + server.pa_interrupt);
      if (server.pa_interrupt && !PaStatus.getInstance().isPaOn() && !force) {
        String ack = buildAcknowledgeMessage();
        Timber.d(LogCategory.CONNECTION.getPrefix() + "acknowledge: " + ack);
        webSocket.sendTextMessage(ack);
      }
      if (PaStatus.getInstance().setPaOn(server.pa_interrupt) || force) {
        if (AppEnvironment.getInstance().entertainmentOn) {
          Timber.i(LogCategory.CONNECTION.getPrefix() + "PA status changed with " + PaStatus.getInstance().isPaOn());
          Intent broadcast = new Intent(ACTION_PA_STATE_CHANGED);
          broadcast.putExtra(EXTRA_ANIMATE, !force);
          LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
        }
      }
    }
    if (null != server.pa_zones) {
      boolean was = PaStatus.getInstance().isZonalPaOn();
      if (PaStatus.getInstance().updateZonalPaStatus(server.pa_zones)) {
        Timber.i(LogCategory.CONNECTION.getPrefix() + "PA zones status changed from " + was + " to " + PaStatus.getInstance().isZonalPaOn());
        Intent broadcast = new Intent(ACTION_PA_STATE_CHANGED);
        broadcast.putExtra(EXTRA_ANIMATE, !force);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
      }
    }
  }
  
  private void restoreConnection() {
    Timber.d(LogCategory.CONNECTION.getPrefix() + "trying to restore connection after 1 min delay");
    if (null != webSocket && !webSocket.isConnected()) {
      webSocket.reconnect();
    }
  }
  
  private void rescheduleTimeout() {
    if (null != timeoutRunnable) {
      handler.removeCallbacks(timeoutRunnable);
      handler.postDelayed(timeoutRunnable, TIMEOUT);
    }
  }
  
  private static String buildAcknowledgeMessage() {
    long time = System.currentTimeMillis();
    String opaqueUserId = AppEnvironment.getInstance().getOpaqueUserId();
    
    // length of the JSON body: fixed characters plus user id and timestamp
    int contentLength = String.valueOf(time).length() +
        String.valueOf(opaqueUserId).length() +
        42;
    
    String ack = String.format("[\"SEND\\n" +
        "destination:/pa/receipt\\n" + "content-type:application/json\\n" +
        "content-length:%s\\n\\n" + "{\\\"opaque_user_id\\\":" + "\\\"%s\\\", \\\"time_ms_received\\\":%s}\\u0000\"]",
        contentLength, opaqueUserId, time);
    
    Timber.d(LogCategory.CONNECTION.getPrefix() + "buildAcknowledgeMessage, message = " + ack);
    return ack;
  }
  
  private void requestServerStatus() {
    String statusUrl = null;
    try {
      statusUrl = AppEnvironment.getInstance().configuration.getServiceStatusUrl();
    } catch (NullPointerException e) {
      // configuration may not be loaded yet
    }
    if (!TextUtils.isEmpty(statusUrl)) {
      AppEnvironment.getInstance().requestQueue.add(new ServerRequest(statusUrl,
          new Response.Listener<Server>() {
            @Override
            public void onResponse(Server response) {
              Timber.d(LogCategory.CONNECTION.getPrefix() + "ServerStatusRequest with status: " + response.status.name() + " and pa status: "
                  + response.pa_interrupt + " and pa status: " + response.decompression + " and pa zones: " + response.pa_zones);
              handleServerStatus(response, true);
            }
          },
          new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
              Timber.d(LogCategory.CONNECTION.getPrefix() + "ServerStatusRequest error: " + error.getMessage());
            }
          }));
    }
  }
  
  private void connectWebSocket() {
    uniqueId = StringUtils.randomString(8);
    timeoutRunnable = new Runnable() {
      @Override
      public void run() {
        restoreConnection();
      }
    };
    Timber.d(LogCategory.CONNECTION.getPrefix() + "service web socket connecting, mUnique = " + uniqueId);
    String wsUrl = "ws://" + ServerConfig.apiHost + "/broadcast/" + StringUtils.randomServerId() + "/" + uniqueId + "/websocket";
    Timber.d(LogCategory.CONNECTION.getPrefix() + "web socket URL: " + wsUrl);
    try {
      webSocket.connect(wsUrl, this);
    } catch (WebSocketException e) {
      Timber.d(e, LogCategory.CONNECTION.getPrefix() + "Wev socket connection failed.");
    }
  }
  
  private void disconnectWebSocket() {
    Timber.d(LogCategory.CONNECTION.getPrefix() + "service web socket disconnecting, mUnique = " + uniqueId);
    if (null != webSocket && webSocket.isConnected()) {
      webSocket.sendTextMessage(String.format("[\"UNSUBSCRIBE\\nid:%s-1\\n\\n\\u0000\"]", uniqueId));
      webSocket.sendTextMessage(String.format("[\"UNSUBSCRIBE\\nid:%s-2\\n\\n\\u0000\"]", uniqueId));
      webSocket.sendTextMessage(String.format("[\"UNSUBSCRIBE\\nid:%s-4\\n\\n\\u0000\"]", uniqueId));
      if (AppEnvironment.getInstance().flightInfoEnabled) {
        webSocket.sendTextMessage(String.format("[\"UNSUBSCRIBE\\nid:%s-3\\n\\n\\u0000\"]", uniqueId));
      }
      webSocket.sendTextMessage("[\"DISCONNECT\\n\\n\\u0000\"]");
      disconnectRunnable = new Runnable() {
        @Override
        public void run() {
          webSocket.disconnect();
        }
      };
      if (null != timeoutRunnable) {
        handler.removeCallbacks(timeoutRunnable);
      }
      timeoutRunnable = null;
      handler.postDelayed(disconnectRunnable, 200);
    }
  }
  
  public void reconnect() {
    Timber.d(LogCategory.CONNECTION.getPrefix() + "web socket reconnect");
    handler.postDelayed(reconnectRunnable, 1000);
  }
  
  @Override
  public IBinder onBind(Intent intent) {
    Timber.d(LogCategory.CONNECTION.getPrefix() + "service onBind");
    return binder;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    Timber.d(LogCategory.CONNECTION.getPrefix() + "web socket service has created");
    
    binder = new LocalBinder();
    webSocket = new WebSocketConnection();
    if (AppEnvironment.getInstance().isNetworkAvailable(getApplicationContext())) {
      requestServerStatus();
      if (!webSocket.isConnected()) {
        connectWebSocket();
      }
    } else {
      Timber.w(LogCategory.CONNECTION.getPrefix() + "No internet connection. Service will be stopped.");
      stopSelf();
    }
  }
  
  @Override
  public void onDestroy() {
    Timber.d(LogCategory.CONNECTION.getPrefix() + "web socket service will be destroyed soon");
    disconnectWebSocket();
    handler.removeCallbacks(reconnectRunnable);
    if (null != timeoutRunnable) {
      handler.removeCallbacks(timeoutRunnable);
    }
    super.onDestroy();
  }
  
  @Override
  public void onRebind(Intent intent) {
    Timber.d(LogCategory.CONNECTION.getPrefix() + "service onRebind");
    super.onRebind(intent);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Timber.d(LogCategory.CONNECTION.getPrefix() + "web socket service start called");
    if (AppEnvironment.getInstance().isNetworkAvailable(getApplicationContext())) {
      if (null != intent && ACTION_CHECK_SERVICE_STATUS.equals(intent.getAction())) {
        requestServerStatus();
      }
      if (!webSocket.isConnected()) {
        connectWebSocket();
      }
    } else {
      Timber.w(LogCategory.CONNECTION.getPrefix() + "No internet connection. Service will be stopped.");
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    Timber.d(LogCategory.CONNECTION.getPrefix() + "web socket service has to be stopped, because application was killed by the user or system");
    super.onTaskRemoved(rootIntent);
    stopSelf();
  }
  
  @Override
  public boolean onUnbind(Intent intent) {
    Timber.d(LogCategory.CONNECTION.getPrefix() + "service onUnbind");
    return super.onUnbind(intent);
  }
  
  @Override
  public void onClose(int code, String reason) {
    Timber.d(LogCategory.CONNECTION.getPrefix() + "service web socket closed (code[" + code + "] and with reason[" + reason + "])");
    if (null != disconnectRunnable) {
      handler.removeCallbacks(disconnectRunnable);
      disconnectRunnable = null;
    }
  }
  
  @Override
  public void onTextMessage(String payload) {
    rescheduleTimeout();
    Timber.d(LogCategory.CONNECTION.getPrefix() + "onTextMessage called with message:\n" + payload);
    // skip one-character frames and frames starting with "c["
    if (payload.length() == 1) {
      return;
    }
    if (!TextUtils.isEmpty(payload) && payload.startsWith("c[")) {
      return;
    }
    StompMessage stompMessage = StompParser.parse(payload);
    if ("MESSAGE".equals(stompMessage.command) && null != stompMessage.body) {
      if (PaStatus.getInstance().getServiceInterruptionTopic().equals(stompMessage.destination)) {
        handleServerStatus(stompMessage.body, false);
      } else if (PaStatus.getInstance().getPaZonesTopic().equals(stompMessage.destination)) {
        handleServerStatus(stompMessage.body, false);
      } else if (getDeactivationTopic().equals(stompMessage.destination)) {
        notifyDeactivation(stompMessage.body.duration);
      } else if (getFlightInfoTopic().equals(stompMessage.destination)) {
        pushFlightInfo(stompMessage.body.timeToDestination, stompMessage.body.distanceToDestination, stompMessage.body.cityPairDistance);
      } else if (PaStatus.getInstance().getDecompressionTopic().equals(stompMessage.destination)) {
        handleServerStatus(stompMessage.body, false);
      }
    }
  }
  
  @Override
  public void onRawTextMessage(byte[] bytes) {
    rescheduleTimeout();
    Timber.d(LogCategory.CONNECTION.getPrefix() + "onRawTextMessage called with message:\n" + Arrays.toString(bytes));
  }
  
  public String getDeactivationTopic() {
    if (AppEnvironment.getInstance().configuration != null && !TextUtils.isEmpty(AppEnvironment.getInstance().configuration.deactivationTopic)) {
      return AppEnvironment.getInstance().configuration.deactivationTopic;
    }
    return "/topic/deactivate";
  }

  @Override
  public void onBinaryMessage(byte[] bytes) {
    rescheduleTimeout();
    Timber.d(LogCategory.CONNECTION.getPrefix() + "onBinaryMessage called with message:\n" + Arrays.toString(bytes));
  }
  
  public String getFlightInfoTopic() {
    if (AppEnvironment.getInstance().configuration != null && !TextUtils.isEmpty(AppEnvironment.getInstance().configuration.flightInfoTopic)) {
      return AppEnvironment.getInstance().configuration.flightInfoTopic;
    }
    return "/topic/flightinfo";
  }

  @Override
  public void onOpen() {
    Timber.d(LogCategory.CONNECTION.getPrefix() + "service web socket opened");
    if (webSocket.isConnected()) {
      Timber.d(LogCategory.CONNECTION.getPrefix() + "service web socket opened and connected, mUnique = " + uniqueId
          + " App.app().getClientId() = " + DefaultBrandingConfig.getInstance().getOpaqueUserId());
      String paTopic;
      if (TextUtils.isEmpty(PaStatus.getInstance().getPaZonesTopic())) {
        paTopic = PaStatus.getInstance().getServiceInterruptionTopic();
      } else {
        paTopic = PaStatus.getInstance().getPaZonesTopic();
      }
      Timber.d(LogCategory.CONNECTION.getPrefix() + "pa topic: " + paTopic);
      webSocket.sendTextMessage(String.format("[\"SUBSCRIBE\\nid:%s-1\\ndestination:%s\\n\\n\\u0000\"]", uniqueId, paTopic));
      webSocket.sendTextMessage(String.format("[\"SUBSCRIBE\\nid:%s-2\\ndestination:%s\\n\\n\\u0000\"]", uniqueId, getDeactivationTopic()));
      webSocket.sendTextMessage(String.format("[\"SUBSCRIBE\\nid:%s-4\\ndestination:%s\\n\\n\\u0000\"]", uniqueId, PaStatus.getInstance().getDecompressionTopic()));
      if (AppEnvironment.getInstance().flightInfoEnabled) {
        webSocket.sendTextMessage(String.format("[\"SUBSCRIBE\\nid:%s-3\\ndestination:%s\\n\\n\\u0000\"]", uniqueId, getFlightInfoTopic()));
      }
      webSocket.sendTextMessage(String.format("[\"CONNECT\\naccept-version:1.0,1.1,1.2\\n" + "heart-beat:25000,25000\\nhost:%s\\n" + "login:%s\\npasscode:%s\\n\\n\\u0000\"]",
          ServerConfig.apiHost, DefaultBrandingConfig.getInstance().getOpaqueUserId(), DefaultBrandingConfig.getInstance().getOpaqueUserId()));
      rescheduleTimeout();
    }
  }
  
  public class LocalBinder extends Binder {
    public WebSocketService getService() {
      return WebSocketService.this;
    }
  }
}
