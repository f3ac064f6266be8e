/*
 * Keeps one OkHttp websocket open and turns its JSON messages into RxPayload "UPDATE" items on a
 * PublishSubject. A client binds, takes the subject from LocalBinder, then calls startWebSocket
 * with a url and token. Each text frame goes to processResponse, which answers auth_required with
 * the token and, after auth_ok, subscribes to state_changed and asks for lovelace/config. It then
 * forwards entity events and view results. Outgoing requests share the nextNum id counter. A
 * close, a current-socket failure, a bad message or a broadcast clears mWebSocket, and all but the
 * broadcast publish a SOCKET_DISCONNECTED result.
 */
package com.client.smarthomeassistant.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.client.smarthomeassistant.MainActivity;
import com.client.smarthomeassistant.services.rest.RxPayload;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataSyncService extends Service {

    /**
     * The same binder is handed to every client. It gives direct access to this service object and
     * its subject.
     */
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public DataSyncService getService() {
            return DataSyncService.this;
        }

        /**
         * Returns a PublishSubject, which does not replay, so a subscriber sees only payloads
         * emitted after it subscribes.
         */
        public Subject<RxPayload> getEventSubject() {
            return mEventEmitter;
        }
    }

    private WebSocket mWebSocket;
    private String mToken;
    /**
     * Id for the next numbered request. Each command takes one and the counter rises by one; the
     * auth message carries none. startWebSocket does not reset it.
     */
    private int nextNum = 1;
    private Subject<RxPayload> mEventEmitter = PublishSubject.create();
    /**
     * Last state seen per entity id. It is used to drop events whose lastChanged matches the
     * stored state.
     */
    private HashMap<String, Entity> mEntities = new HashMap<String, Entity>();


    @Override
    public IBinder onBind(Intent intent) {
        Show_Debug("DataSyncService", "Binding...");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Show_Debug("DataSyncService", "UnBinding...");
        stopWebSocket();
        return super.onUnbind(intent);
    }

    /**
     * web socket listener
     */
    private final class EchoWebSocketListener extends WebSocketListener {
        /**
         * 1000 is the websocket close code for a normal closure.
         */
        private static final int NORMAL_CLOSURE_STATUS = 1000;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            Show_Debug("Websocket", "OnOpen:" + response);
        }
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            Show_Debug("Websocket", "Got Message:" + text);
            // Runs on OkHttp's thread and waits on the service lock that processResponse shares
            // with startWebSocket.
            processResponse(text);
        }
        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            // Binary frames are only logged.
            Show_Debug("Websocket", "Got Bytes:" + bytes.hex());
        }
        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the server's close, then clears and cancels the socket and tells
            // subscribers.
            webSocket.close(NORMAL_CLOSURE_STATUS, null);
            Show_Debug("Websocket", "Close... Reason: " + reason);
            stopWebSocket();
            Notify_Disconnect();
        }
        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            Show_Debug("Websocket", "Error.. Reason: " + t.getLocalizedMessage());
            // A socket already stopped or replaced reports its own cancel here: only the current
            // one is stopped and announced. Read under startWebSocket's lock, so a failure that
            // comes before newWebSocket has returned waits for mWebSocket to be set.
            synchronized (DataSyncService.this) {
                if (webSocket != mWebSocket) return;
            }
            stopWebSocket();
            Notify_Disconnect();
        }
    };

    /**
     * True from startWebSocket until the next stopWebSocket.
     */
    public boolean isWebSocketRunning() {
        return mWebSocket != null;
    }

    // Synchronized with processResponse: the socket can deliver auth_required before
    // newWebSocket has returned and mWebSocket is set.
    public synchronized void startWebSocket(String url, String token) {
        Show_Debug("DataSyncService","Starting Websocket.. ["+url+"]");

        mToken = token;

        // While a socket exists, a second call only replaces the token and ignores the new url.
        if (mWebSocket == null) {
            Request request = new Request.Builder().url(url).build();
            EchoWebSocketListener listener = new EchoWebSocketListener();

            // Connects asynchronously; the listener gets its callbacks later on OkHttp threads.
            mWebSocket = ServiceProvider.getWebSocketOkHttpClientInstance().newWebSocket(request, listener);
        }

    }

    public void stopWebSocket() {
        Show_Debug("DataSyncService", "Closing Websocket.");
        // Cleared before the cancel, so the failure that the cancel reports finds this socket
        // no longer current. Safe to call repeatedly. cancel drops any queued messages.
        WebSocket socket = mWebSocket;
        mWebSocket = null;
        if (socket != null) {
            socket.cancel();
        }
    }

    /**
     * Static, so it reaches the service through mInstance and does nothing before the first
     * onCreate. It publishes no disconnect of its own, and the failure its cancel triggers finds
     * the socket no longer current.
     */
    public static class TerminateConnectionReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            Show_Debug("Websocket", "Received Cancelled Event");
            if (mInstance != null) {
                mInstance.stopWebSocket();
            }
        }
    }

    /**
     * Set in onCreate to the service being created.
     */
    private static DataSyncService mInstance;

    /**
     * The payload carries only a ResultResponse whose Back_Result is SOCKET_DISCONNECTED;
     * evt_response is not set here.
     */
    private void Notify_Disconnect() {
        RxPayload rx = RxPayload.getInstance("UPDATE");

        ResultResponse resp = new ResultResponse();
        resp.Back_Result = MainActivity.SOCKET_DISCONNECTED;
        rx.rst_response = resp;

        mEventEmitter.onNext(rx);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Show_Debug("DataSyncService", "onCreate");

        mInstance = DataSyncService.this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Show_Debug("DataSyncService", "onDestroy");

        stopWebSocket();

        // Ends the stream for every subscriber, and a PublishSubject ignores any later onNext.
        mEventEmitter.onComplete();
    }

    public void sendCommand(String message) {
        Show_Debug("Websocket", "Send Command:" + message);
        // Needs a started socket: mWebSocket is used directly, so calling this after a stop
        // throws.
        mWebSocket.send(message);
    }

    /**
     * With nextNum 5, ("light", "toggle", "light.kitchen") sends
     * {"id":5,"type":"call_service","domain":"light","service":"toggle","service_data":{"entity_id":"light.kitchen"}}.
     * The id is used up even if sending fails, and every exception is only logged.
     */
    public void Trogle_Button(String domain, String action, String entity)
    {
        try {
            JSONObject service = new JSONObject()
                    .put("id", nextNum++)
                    .put("type", "call_service")
                    .put("domain", domain)
                    .put("service", action)
                    .put("service_data",
                            new JSONObject()
                                    .put("entity_id", entity)
                    );
            sendCommand(service.toString());
        } catch(Exception e)  {
            Show_Debug("Trogle_Button", "Exception:" + e.getLocalizedMessage());
        }
    }

    /**
     * The colour list becomes a JSON array inside service_data, e.g. [255,0,0].
     */
    public void Set_Light_RGB(String domain, String action, String entity, ArrayList<Integer> rgb_color)
    {
        try {
            JSONObject service = new JSONObject()
                    .put("id", nextNum++)
                    .put("type", "call_service")
                    .put("domain", domain)
                    .put("service", action)
                    .put("service_data",
                            new JSONObject()
                                    .put("entity_id", entity)
                                    .put("rgb_color", new JSONArray(rgb_color))
                    );
            sendCommand(service.toString());
        } catch(Exception e)  {
            Show_Debug("Trogle_Button", "Exception:" + e.getLocalizedMessage());
        }
    }

    /**
     * The brightness is put in as a JSON string, not a number.
     */
    public void Service_Light_Brightness(String domain, String action, String entity, String brightness)
    {
        try {
            JSONObject service = new JSONObject()
                    .put("id", nextNum++)
                    .put("type", "call_service")
                    .put("domain", domain)
                    .put("service", action)
                    .put("service_data",
                            new JSONObject()
                                    .put("entity_id", entity)
                                    .put("brightness", brightness)
                    );
            sendCommand(service.toString());
        } catch(Exception e)  {
            Show_Debug("Trogle_Button", "Exception:" + e.getLocalizedMessage());
        }
    }







    /**
     * Same message as Trogle_Button, with no extra service_data.
     */
    public void callService(String domain, String action, String entity)
    {
        Trogle_Button(domain, action, entity);
    }

    /***********************************************
     * Websocket Handler
     ***********************************************/
    public synchronized void processResponse(String message) {
        // Dispatches on the message's "type". Any exception, such as malformed JSON or a missing
        // field, stops the socket and publishes a disconnect.
        try {
            String type = (new JSONObject(message)).getString("type");
            switch (type) {
                case "auth_required":
                    // Uses the token saved by the latest startWebSocket.
                    JSONObject auth = new JSONObject()
                            .put("type", "auth")
                            .put("access_token", mToken);
                    // Sent directly so the access token is not written to the debug log
                    mWebSocket.send(auth.toString());
                    break;
                case "auth_ok":
                    // Each request takes its own id: with nextNum 1, the subscription gets id 1
                    // and the lovelace request id 2.
                    JSONObject state_changed = new JSONObject()
                                    .put("id", nextNum++)
                                    .put("type", "subscribe_events")
                                    .put("event_type", "state_changed");
                    sendCommand(state_changed.toString());
                    JSONObject lovelace = new JSONObject()
                            .put("id", nextNum++)
                            .put("type", "lovelace/config")
                            .put("force", false);
                    sendCommand(lovelace.toString());
                    break;
                case "event":
                    EventResponse evt_response = CommonUtil.inflate(message, EventResponse.class);
                    if (evt_response != null) {
                        evt_response.Back_Result = MainActivity.SOCKET_EVENT;

                        Entity cur_entity = evt_response.event.data.newState;
                        String entity_id = cur_entity.entityId;

                        Entity old_entity = mEntities.get(entity_id);
                        // Publishes only for an entity not seen before or one whose lastChanged
                        // differs. A repeat with the same lastChanged is stored below but not
                        // forwarded.
                        if((old_entity == null) || (!old_entity.lastChanged.equals(cur_entity.lastChanged))) {
                            // Store the new state of the entity
                            if (MainActivity.Entities_DbMan != null) {
                                MainActivity.Entities_DbMan.updateEntity(entity_id, cur_entity);
                            }

                            RxPayload rx = RxPayload.getInstance("UPDATE");
                            rx.evt_response = evt_response;
                            rx.rst_response = null;
                            mEventEmitter.onNext(rx);
                        }
                        // The cache is updated even when nothing was published.
                        mEntities.put(entity_id, evt_response.event.data.newState);
                    }
                    break;
                case "result":
                    ResultResponse rst_response = CommonUtil.inflate(message, ResultResponse.class);
                    if (rst_response != null) {
                        // Only results that carry views are forwarded; other results, such as
                        // call_service replies, are dropped.
                        if ((rst_response.result != null) && (rst_response.result.view != null)) {
                            rst_response.Back_Result = MainActivity.SOCKET_RESULT;
                            RxPayload rx = RxPayload.getInstance("UPDATE");
                            rx.evt_response = null;
                            rx.rst_response = rst_response;
                            mEventEmitter.onNext(rx);
                        }
                    } else {
                        Show_Debug("Websocket", "Unknown json data");
                        // A result that inflates to null counts as a broken stream.
                        stopWebSocket();
                        Notify_Disconnect();
                    }
                    break;
                default:
                    // Other message types are ignored and the connection stays open.
                    Show_Debug("Websocket", "Message not mapped.");
                    break;
            }
        } catch(Exception e) {
            Show_Debug("Websocket","Exception:" + e.getLocalizedMessage());
            stopWebSocket();
            Notify_Disconnect();
        }
    }

    // --------------------------------------------------------------------------------------------
    private static void Show_Debug(String item, String message) {
        // Static, so the static receiver can log too.
        MainActivity.Show_Debug(item, message);
    }
}
