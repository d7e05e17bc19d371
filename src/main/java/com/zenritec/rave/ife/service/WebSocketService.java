package com.zenritec.rave.ife.service;

import a.a.a.d;
import a.a.a.e;
import a.a.a.f;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.a.a.p;
import com.a.a.u;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.application.DefaultBrandingConfig;
import com.zenritec.rave.ife.enums.LogCategory;
import com.zenritec.rave.ife.pairing.PaStatus;
import com.zenritec.rave.ife.request.ServerRequest;
import com.zenritec.rave.ife.models.Server;
import com.zenritec.rave.ife.models.StompMessage;
import com.zenritec.rave.ife.server.ServerConfig;
import com.zenritec.rave.ife.utils.StompParser;

import b.a.a_2;

import java.util.Arrays;

public class WebSocketService extends Service implements d.a_2 {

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
  private e webSocket;
  private String      uniqueId;
  private Runnable    disconnectRunnable;
  private Runnable    timeoutRunnable;
  
  private Runnable reconnectRunnable = new Runnable() {
    @Override
    public void run() {
      if (null != webSocket && !webSocket.a()) {
        webSocket.c();
      }
    }
  };
  
  private void notifyDeactivation(int countdown) {
    a_2.c(LogCategory.CONNECTION.getPrefix() + "deactivation message received with countdown of " + countdown + " seconds");
    if (!AppEnvironment.getInstance().configLoaded) {
      a_2.c(LogCategory.CONNECTION.getPrefix() + "deactivation message was not yet presented to user. Notification will be posted.");
      AppEnvironment.getInstance().configLoaded = true;
      AppEnvironment.getInstance().timeout = countdown * 1000;
      android.support.v4.b.d.a(getApplicationContext()).a(new Intent(ACTION_DEACTIVATION_MESSAGE_RECEIVED));
    }
  }

  private void pushFlightInfo(int timeToDestination, int distanceToDestination, int cityPairDistance) {
    a_2.b(LogCategory.CONNECTION.getPrefix() + "pushFlightInfoMessage timeToDestination[" + timeToDestination + "] " +
        " distanceToDestination[" + distanceToDestination + "] cityPairDistance[" + cityPairDistance + "]");
    Intent broadcast = new Intent(ACTION_FLIGHT_INFO_CHANGED);
    broadcast.putExtra(EXTRA_TIME_TO_DESTINATION, timeToDestination);
    broadcast.putExtra(EXTRA_DISTANCE_TO_DESTINATION, distanceToDestination);
    broadcast.putExtra(EXTRA_CITY_PAIR_DISTANCE, cityPairDistance);
    android.support.v4.b.d.a(getApplicationContext()).a(broadcast);
  }
  
  private void handleServerStatus(Server server, boolean force) {
    a_2.c(LogCategory.CONNECTION.getPrefix() + "service status changed was forced: " + force);
    if (server.isEntertainmentOn() != AppEnvironment.getInstance().useCache || force) {
      a_2.c(LogCategory.CONNECTION.getPrefix() + "Entertainment changed from " + AppEnvironment.getInstance().useCache + " " + "to " + server.isEntertainmentOn());
      AppEnvironment.getInstance().useCache = server.isEntertainmentOn();
      if (!AppEnvironment.getInstance().useCache) {
        a_2.c(LogCategory.CONNECTION.getPrefix() + "service is not available message received. We need to restart app and send user home page with repeat dialog.");
        android.support.v4.b.d.a(getApplicationContext()).a(new Intent(ACTION_SERVICE_STATUS_CHANGED));
      }
    }
    if (null != server.decompression && (server.decompression != PaStatus.getInstance().isServiceActive() || force)) {
      a_2.c(LogCategory.CONNECTION.getPrefix() + "DECOMPRESSION status changed from " + PaStatus.getInstance().isServiceActive() + " to " + server.decompression);
      PaStatus.getInstance().setServiceActive(server.decompression);
      if (AppEnvironment.getInstance().useCache) {
        a_2.c(LogCategory.CONNECTION.getPrefix() + "DECOMPRESSION status changed with " + PaStatus.getInstance().isServiceActive());
        Intent broadcast = new Intent(ACTION_DECOMPRESSION_STATE_CHANGED);
        broadcast.putExtra(EXTRA_ANIMATE, !force);
        android.support.v4.b.d.a(getApplicationContext()).a(broadcast);
      }
    }
    if (null != server.pa_interrupt) {
      a_2.c(LogCategory.CONNECTION.getPrefix() + "PA status changed from " + PaStatus.getInstance().isPaOn() + " to " + server.pa_interrupt);
      if (server.pa_interrupt && !PaStatus.getInstance().isPaOn() && !force) {
        String ack = buildAcknowledgeMessage();
        a_2.b(LogCategory.CONNECTION.getPrefix() + "acknowledge: " + ack);
        webSocket.a(ack);
      }
      if (PaStatus.getInstance().setPaOn(server.pa_interrupt) || force) {
        if (AppEnvironment.getInstance().useCache) {
          a_2.c(LogCategory.CONNECTION.getPrefix() + "PA status changed with " + PaStatus.getInstance().isPaOn());
          Intent broadcast = new Intent(ACTION_PA_STATE_CHANGED);
          broadcast.putExtra(EXTRA_ANIMATE, !force);
          android.support.v4.b.d.a(getApplicationContext()).a(broadcast);
        }
      }
    }
    if (null != server.pa_zones) {
      boolean was = PaStatus.getInstance().isZonalPaOn();
      if (PaStatus.getInstance().updateZonalPaStatus(server.pa_zones)) {
        a_2.c(LogCategory.CONNECTION.getPrefix() + "PA zones status changed from " + was + " to " + PaStatus.getInstance().isZonalPaOn());
        Intent broadcast = new Intent(ACTION_PA_STATE_CHANGED);
        broadcast.putExtra(EXTRA_ANIMATE, !force);
        android.support.v4.b.d.a(getApplicationContext()).a(broadcast);
      }
    }
  }
  
  private void restoreConnection() {
    a_2.b(LogCategory.CONNECTION.getPrefix() + "trying to restore connection after 1 min delay");
    if (null != webSocket && !webSocket.a()) {
      webSocket.c();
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
        ((null == opaqueUserId) ? 0 : opaqueUserId.length()) +
        42;
    
    String ack = String.format("[\"SEND\\n" +
        "destination:/pa/receipt\\n" + "content-type:application/json\\n" +
        "content-length:%s\\n\\n" + "{\\\"opaque_user_id\\\":" + "\\\"%s\\\", \\\"time_ms_received\\\":%s}\\u0000\"]",
        contentLength, opaqueUserId, time);
    
    a_2.b(LogCategory.CONNECTION.getPrefix() + "buildAcknowledgeMessage, message = " + ack);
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
      AppEnvironment.getInstance().requestQueue.a(new ServerRequest(statusUrl,
          new p.b_2<Server>() {
            @Override
            public void a(Server response) {
              a_2.b(LogCategory.CONNECTION.getPrefix() + "ServerStatusRequest with status: " + response.status.name() + " and pa status: "
                  + response.pa_interrupt + " and pa status: " + response.decompression + " and pa zones: " + response.pa_zones);
              handleServerStatus(response, true);
            }
          },
          new p.a_2() {
            @Override
            public void a(u error) {
              a_2.b(LogCategory.CONNECTION.getPrefix() + "ServerStatusRequest error: " + error.getMessage());
            }
          }));
    }
  }
  
  private void connectWebSocket() {
    uniqueId = com.b.a.a.d.b_2.b(8);
    timeoutRunnable = new Runnable() {
      @Override
      public void run() {
        restoreConnection();
      }
    };
    a_2.b(LogCategory.CONNECTION.getPrefix() + "service web socket connecting, mUnique = " + uniqueId);
    String wsUrl = "ws://" + ServerConfig.apiHost + "/broadcast/" + com.b.a.a.d.b_2.a() + "/" + uniqueId + "/websocket";
    a_2.b(LogCategory.CONNECTION.getPrefix() + "web socket URL: " + wsUrl);
    try {
      webSocket.a(wsUrl, this);
    } catch (f e) {
      a_2.b(e, LogCategory.CONNECTION.getPrefix() + "Wev socket connection failed.");
    }
  }
  
  private void disconnectWebSocket() {
    a_2.b(LogCategory.CONNECTION.getPrefix() + "service web socket disconnecting, mUnique = " + uniqueId);
    if (null != webSocket && webSocket.a()) {
      webSocket.a(String.format("[\"UNSUBSCRIBE\\nid:%s-1\\n\\n\\u0000\"]", uniqueId));
      webSocket.a(String.format("[\"UNSUBSCRIBE\\nid:%s-2\\n\\n\\u0000\"]", uniqueId));
      webSocket.a(String.format("[\"UNSUBSCRIBE\\nid:%s-4\\n\\n\\u0000\"]", uniqueId));
      if (AppEnvironment.getInstance().reconnecting) {
        webSocket.a(String.format("[\"UNSUBSCRIBE\\nid:%s-3\\n\\n\\u0000\"]", uniqueId));
      }
      webSocket.a("[\"DISCONNECT\\n\\n\\u0000\"]");
      disconnectRunnable = new Runnable() {
        @Override
        public void run() {
          webSocket.b();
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
    a_2.b(LogCategory.CONNECTION.getPrefix() + "web socket reconnect");
    handler.postDelayed(reconnectRunnable, 1000);
  }
  
  @Override
  public IBinder onBind(Intent intent) {
    a_2.b(LogCategory.CONNECTION.getPrefix() + "service onBind");
    return binder;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    a_2.b(LogCategory.CONNECTION.getPrefix() + "web socket service has created");
    
    binder = new LocalBinder();
    webSocket = new e();
    if (AppEnvironment.getInstance().isNetworkAvailable(getApplicationContext())) {
      requestServerStatus();
      if (!webSocket.a()) {
        connectWebSocket();
      }
    } else {
      a_2.d(LogCategory.CONNECTION.getPrefix() + "No internet connection. Service will be stopped.");
      stopSelf();
    }
  }
  
  @Override
  public void onDestroy() {
    a_2.b(LogCategory.CONNECTION.getPrefix() + "web socket service will be destroyed soon");
    disconnectWebSocket();
    handler.removeCallbacks(reconnectRunnable);
    if (null != timeoutRunnable) {
      handler.removeCallbacks(timeoutRunnable);
    }
    super.onDestroy();
  }
  
  @Override
  public void onRebind(Intent intent) {
    a_2.b(LogCategory.CONNECTION.getPrefix() + "service onRebind");
    super.onRebind(intent);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    a_2.b(LogCategory.CONNECTION.getPrefix() + "web socket service start called");
    if (AppEnvironment.getInstance().isNetworkAvailable(getApplicationContext())) {
      if (null != intent && ACTION_CHECK_SERVICE_STATUS.equals(intent.getAction())) {
        requestServerStatus();
      }
      if (!webSocket.a()) {
        connectWebSocket();
      }
    } else {
      a_2.d(LogCategory.CONNECTION.getPrefix() + "No internet connection. Service will be stopped.");
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    a_2.b(LogCategory.CONNECTION.getPrefix() + "web socket service has to be stopped, because application was killed by the user or system");
    super.onTaskRemoved(rootIntent);
    stopSelf();
  }
  
  @Override
  public boolean onUnbind(Intent intent) {
    a_2.b(LogCategory.CONNECTION.getPrefix() + "service onUnbind");
    return super.onUnbind(intent);
  }
  
  @Override
  public void a(int i, String s) {
    a_2.b(LogCategory.CONNECTION.getPrefix() + "service web socket closed (code[" + i + "] and with reason[" + s + "])");
    if (null != disconnectRunnable) {
      handler.removeCallbacks(disconnectRunnable);
      disconnectRunnable = null;
    }
  }
  
  @Override
  public void a(String s) {
    rescheduleTimeout();
    a_2.b(LogCategory.CONNECTION.getPrefix() + "onTextMessage called with message:\n" + s);
    // skip one-character frames and frames starting with "c["
    if (s.length() == 1) {
      return;
    }
    if (!TextUtils.isEmpty(s) && s.startsWith("c[")) {
      return;
    }
    StompMessage stompMessage = StompParser.parse(s);
    if ("MESSAGE".equals(stompMessage.command) && null != stompMessage.body) {
      if (PaStatus.getInstance().getPaZonesOff().equals(stompMessage.destination)) {
        handleServerStatus(stompMessage.body, false);
      } else if (PaStatus.getInstance().getPaZones().equals(stompMessage.destination)) {
        handleServerStatus(stompMessage.body, false);
      } else if (getDeactivationTopic().equals(stompMessage.destination)) {
        notifyDeactivation(stompMessage.body.duration);
      } else if (getFlightInfoTopic().equals(stompMessage.destination)) {
        pushFlightInfo(stompMessage.body.timeToDestination, stompMessage.body.distanceToDestination, stompMessage.body.cityPairDistance);
      } else if (PaStatus.getInstance().getPaZonesOn().equals(stompMessage.destination)) {
        handleServerStatus(stompMessage.body, false);
      }
    }
  }
  
  @Override
  public void a(byte[] bytes) {
    rescheduleTimeout();
    a_2.b(LogCategory.CONNECTION.getPrefix() + "onRawTextMessage called with message:\n" + Arrays.toString(bytes));
  }
  
  public String getDeactivationTopic() {
    if (AppEnvironment.getInstance().configuration != null && !TextUtils.isEmpty(AppEnvironment.getInstance().configuration.deactivationTopic)) {
      return AppEnvironment.getInstance().configuration.deactivationTopic;
    }
    return "/topic/deactivate";
  }

  @Override
  public void b(byte[] bytes) {
    rescheduleTimeout();
    a_2.b(LogCategory.CONNECTION.getPrefix() + "onBinaryMessage called with message:\n" + Arrays.toString(bytes));
  }
  
  public String getFlightInfoTopic() {
    if (AppEnvironment.getInstance().configuration != null && !TextUtils.isEmpty(AppEnvironment.getInstance().configuration.flightInfoTopic)) {
      return AppEnvironment.getInstance().configuration.flightInfoTopic;
    }
    return "/topic/flightinfo";
  }

  @Override
  public void d() {
    a_2.b(LogCategory.CONNECTION.getPrefix() + "service web socket opened");
    if (webSocket.a()) {
      a_2.b(LogCategory.CONNECTION.getPrefix() + "service web socket opened and connected, mUnique = " + uniqueId
          + " App.app().getClientId() = " + DefaultBrandingConfig.getInstance().getClientId());
      String paTopic;
      if (TextUtils.isEmpty(PaStatus.getInstance().getPaZones())) {
        paTopic = PaStatus.getInstance().getPaZonesOff();
      } else {
        paTopic = PaStatus.getInstance().getPaZones();
      }
      a_2.b(LogCategory.CONNECTION.getPrefix() + "pa topic: " + paTopic);
      webSocket.a(String.format("[\"SUBSCRIBE\\nid:%s-1\\ndestination:%s\\n\\n\\u0000\"]", uniqueId, paTopic));
      webSocket.a(String.format("[\"SUBSCRIBE\\nid:%s-2\\ndestination:%s\\n\\n\\u0000\"]", uniqueId, getDeactivationTopic()));
      webSocket.a(String.format("[\"SUBSCRIBE\\nid:%s-4\\ndestination:%s\\n\\n\\u0000\"]", uniqueId, PaStatus.getInstance().getPaZonesOn()));
      if (AppEnvironment.getInstance().reconnecting) {
        webSocket.a(String.format("[\"SUBSCRIBE\\nid:%s-3\\ndestination:%s\\n\\n\\u0000\"]", uniqueId, getFlightInfoTopic()));
      }
      webSocket.a(String.format("[\"CONNECT\\naccept-version:1.0,1.1,1.2\\n" + "heart-beat:25000,25000\\nhost:%s\\n" + "login:%s\\npasscode:%s\\n\\n\\u0000\"]",
          ServerConfig.apiHost, DefaultBrandingConfig.getInstance().getClientId(), DefaultBrandingConfig.getInstance().getClientId()));
      rescheduleTimeout();
    }
  }
  
  public class LocalBinder extends Binder {
    public WebSocketService getService() {
      return WebSocketService.this;
    }
  }
}
