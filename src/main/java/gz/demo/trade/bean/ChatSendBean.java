/*
 * Has setters only, so its five fields leave the object only through reflection, such as JSON
 * serialisation.
 */
package gz.demo.trade.bean;

/**
 * 发送的聊天消息，由Gson转为JSON
 */
public class ChatSendBean {
	private String fromUid, toUid, username, type, msg;

	public void setFromUid(String fromUid) {
		this.fromUid = fromUid;
	}

	public void setToUid(String toUid) {
		this.toUid = toUid;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
