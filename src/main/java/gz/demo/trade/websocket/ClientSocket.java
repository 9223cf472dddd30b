/*
 * Connects as a java-websocket client, logs in as the given user once the connection opens, and
 * passes each received text frame to one listener. That listener must be set before the first
 * message arrives, since onMessage calls it directly.
 */
package gz.demo.trade.websocket;

import android.util.Log;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

/**
 * WebSocket 客户端，连接成功后发送登录消息
 */
public class ClientSocket extends WebSocketClient {
	private String userId;
	public ClientSocket(URI serverUri, Draft draft,String userId) {
		super(serverUri, draft);
		this.userId=userId;
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		Log.i("socket", "连接断开"+reason);
		
	}

	@Override
	public void onError(Exception ex) {
		Log.i("socket", "socketError");
		
	}

	@Override
	public void onMessage(String message) {
		Log.i("socket", "received: "+message);
		messageReceiverListener.onReceiver(message);
	}

	@Override
	public void onOpen(ServerHandshake handshake) {
		Log.i("socket", "connection");
		// For userId 42 this sends {"type":"login","loginUid":"42"}.
		String loginMsg="{\"type\":\"login\",\"loginUid\":\""+userId+"\"}";
		send(loginMsg);
	}
	public onMessageReceiverListener messageReceiverListener;
	public void setMessageReceiverListener(onMessageReceiverListener messageReceiverListener) {
		this.messageReceiverListener = messageReceiverListener;
	}
	public interface onMessageReceiverListener{
	    void onReceiver(String info);
	}
}
