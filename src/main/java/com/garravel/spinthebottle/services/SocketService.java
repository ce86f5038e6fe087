/*
 * Keeps a socket.io connection to the game server open, applies each incoming game event to the
 * shared CommonUtils state and rebroadcasts it to the app. onStartCommand opens the connection,
 * using as its channel the socket token read in onCreate. A connect error or timeout tears the
 * socket down and builds a new one, and a disconnect stops the game. Events on the token channel
 * pass through handleEvent, which updates the current table, spinner and target. Every event,
 * known or not, is then sent out as a broadcast with the SOCKET_ACTION action.
 */
package com.garravel.spinthebottle.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.garravel.spinthebottle.api.APIClient;
import com.garravel.spinthebottle.models.SPKGift;
import com.garravel.spinthebottle.models.SPKTable;
import com.garravel.spinthebottle.models.SPKUser;
import com.garravel.spinthebottle.utils.CommonUtils;
import com.garravel.spinthebottle.utils.LocalStorage;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import org.json.JSONObject;

public class SocketService extends Service {
    /**
     * Action of the broadcast intents; the extra "event" carries the event name and the extra
     * "data" carries the payload as a JSON string.
     */
    public static final String SOCKET_ACTION = "spk.socket.event";

    Socket ioSocket;
    String socketToken;
    CommonUtils helperUtils;

    @Override
    public void onCreate() {
        super.onCreate();
        helperUtils = CommonUtils.getInstance();
        // Read once per service instance, so a token stored later is used only after the service
        // is created again.
        socketToken = LocalStorage.getInstance().getStringPreference("SOCKET_TOKEN");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        initConnection();
        // START_STICKY asks Android to recreate the service after it is killed; a repeated start
        // keeps a connection that is already live.
        return START_STICKY;
    }

    /**
     * Synchronized like reconnect and disconnect, so two callers cannot build two sockets at once;
     * a socket that is already connected is left as it is.
     */
    private synchronized void initConnection() {
        if(ioSocket == null || !ioSocket.connected()) {
            IO.Options options = new IO.Options();
            options.query = "channel=" + socketToken;
            // A zero delay with up to 1000 attempts makes the client retry at once and many times
            // before giving up.
            options.reconnectionDelay = 0;
            options.reconnection = true;
            options.reconnectionAttempts = 1000;
            // forceNew makes the client open a new connection each time instead of reusing a
            // cached one for the same URL.
            options.forceNew = true;
            try {
                // a socket still connecting goes first, with its listeners and reconnection
                disconnect();
                ioSocket = IO.socket(APIClient.getSocketUrl(), options);
                ioSocket.on(Socket.EVENT_CONNECT, onConnect);
                ioSocket.on(Socket.EVENT_RECONNECT, onReconnect);
                ioSocket.on(Socket.EVENT_DISCONNECT, onDisconnect);
                ioSocket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
                ioSocket.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
                // game events arrive on a channel named after the socket token
                ioSocket.on(socketToken, onNewEvent);
                ioSocket.connect();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disconnect();
    }

    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.e("SocketEvent", "socket connect");
        }
    };

    private Emitter.Listener onReconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.e("SocketEvent", "socket reconnect");
        }
    };

    private Emitter.Listener onDisconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // A dropped connection ends the local game through CommonUtils.
            helperUtils.stopGame();
        }
    };

    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.e("SocketEvent", "socket connect error");
            // Connect errors and timeouts both land here; the socket is torn down and a new one is
            // opened with the same options and listeners.
            reconnect();
        }
    };

    private Emitter.Listener onNewEvent = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // The first argument is cast to a JSONObject of the form {event, data}.
            JSONObject response = (JSONObject) args[0];
            String event = response.optString("event");
            Object data = response.opt("data");
            // When data is absent or not an object it is replaced by an empty object, so
            // handleEvent never gets null.
            if (data instanceof JSONObject) {
                handleEvent(event, (JSONObject) data);
            } else {
                handleEvent(event, new JSONObject());
            }
        }
    };

    /**
     * Both calls are also synchronized; Java locks are reentrant, so nesting them while holding
     * this lock does not deadlock.
     */
    private synchronized void reconnect() {
        disconnect();
        initConnection();
    }

    private synchronized void disconnect() {
        if (ioSocket != null) {
            // off() removes every listener before disconnecting, so this disconnect does not reach
            // onDisconnect and stop the game.
            ioSocket.off();
            ioSocket.disconnect();
            ioSocket = null;
        }
    }

    /**
     * Unknown event names match no case, so they skip the state update and are only broadcast.
     */
    private void handleEvent(String event, JSONObject eventData) {
        SPKTable table;
        SPKUser user;
        Log.e("SocketEvent", event);
        switch (event) {
            case "TableUserJoinedEvent":
                user = SPKUser.optFromJson(eventData.optJSONObject("user"));
                helperUtils.joinAndUpdate(user);
                break;
            case "TableUserLeftEvent":
            // Leaving a table and being dropped from it are handled the same way.
            case "TableUserDroppedEvent":
                user = SPKUser.optFromJson(eventData.optJSONObject("user"));
                helperUtils.dropAndUpdate(user);
                break;
            case "TableNewTurnEvent":
                table = SPKTable.optFromJson(eventData.optJSONObject("table"));
                // A new turn sets the table and the spinner and clears the target, which is only
                // filled in once the bottle is spun.
                helperUtils.currentTable = table;
                helperUtils.currentSpinner = table.spinner;
                helperUtils.currentTarget = null;
                helperUtils.joinAndUpdate(table.spinner);
                break;
            case "TableBottleSpinnedEvent":
                table = SPKTable.optFromJson(eventData.optJSONObject("table"));
                helperUtils.currentTable = table;
                helperUtils.currentSpinner = table.spinner;
                // A spin sets both players and passes each of them to joinAndUpdate.
                helperUtils.currentTarget = table.target;
                helperUtils.joinAndUpdate(table.spinner);
                helperUtils.joinAndUpdate(table.target);
                break;
            case "TableTurnFinishedEvent":
                JSONObject turnResult = eventData.optJSONObject("turn_result");
                // The turn result replaces spinner and target and leaves currentTable unchanged.
                helperUtils.currentSpinner = SPKUser.optFromJson(turnResult.optJSONObject("spinner"));
                helperUtils.currentTarget = SPKUser.optFromJson(turnResult.optJSONObject("target"));
                helperUtils.joinAndUpdate(helperUtils.currentSpinner);
                helperUtils.joinAndUpdate(helperUtils.currentTarget);
                break;
            case "TableBottleChangedEvent":
                table = SPKTable.optFromJson(eventData.optJSONObject("table"));
                helperUtils.currentTable = table;
                break;
            case "GiftSentEvent":
                JSONObject userGift = eventData.optJSONObject("user_gift");
                user = SPKUser.optFromJson(userGift.optJSONObject("to_user"));

                // The gift fields are read from the user_gift object itself, and the recipient
                // from the to_user object nested inside it.
                SPKGift gift = SPKGift.optFromJSON(userGift);
                helperUtils.addGiftToPlayer(gift, user);
                break;
            case "TableGameStoppedEvent":
                // A stopped game clears spinner and target but keeps currentTable.
                helperUtils.currentSpinner = null;
                helperUtils.currentTarget = null;
                break;
            case "UserUpdatedProfileEvent":
                user = SPKUser.optFromJson(eventData.optJSONObject("user"));
                helperUtils.joinAndUpdate(user);
                break;
        }
        // The broadcast goes out after the shared state is updated, so a receiver that reads
        // CommonUtils sees the new values.
        broadcastEvent(event, eventData);
    }

    private void broadcastEvent(String event, JSONObject eventData) {
        Intent intent = new Intent(SOCKET_ACTION);
        intent.putExtra("event", event);
        // The payload is sent as a JSON string, so receivers must parse it back into an object.
        intent.putExtra("data", eventData.toString());
        sendBroadcast(intent);
    }
}
