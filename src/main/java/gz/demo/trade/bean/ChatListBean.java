/*
 * Serializable holder for one conversation row: message text, two user ids, a user name, a head
 * portrait and the last chat time, all as strings.
 */
package gz.demo.trade.bean;

import java.io.Serializable;

/**
 * 消息列表中的一条会话
 */
public class ChatListBean implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * fromUid has a setter but no getter, so code using this class can set it but never read it
	 * back.
	 */
	private String msg, toUid, fromUid, username, headPortrait, lastChatTime;

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getToUid() {
		return toUid;
	}

	public void setToUid(String toUid) {
		this.toUid = toUid;
	}

	public void setFromUid(String fromUid) {
		this.fromUid = fromUid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getHeadPortrait() {
		return headPortrait;
	}

	public void setHeadPortrait(String headPortrait) {
		this.headPortrait = headPortrait;
	}

	public String getLastChatTime() {
		return lastChatTime;
	}

	public void setLastChatTime(String lastChatTime) {
		this.lastChatTime = lastChatTime;
	}
}
