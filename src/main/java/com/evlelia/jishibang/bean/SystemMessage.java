/*
 * Holds one system message: title, content, send time, message id and read status, all set once by
 * the constructor and exposed through getters.
 */
package com.evlelia.jishibang.bean;

/**
 * A system message of the user; status 0 = unread.
 */
public class SystemMessage {
	private String title;
	private String content;
	private String sendTime;
	private String messageId;
	private int status;

	public SystemMessage(String title, String content, String sendTime, String messageId, int status) {
		this.title = title;
		this.content = content;
		this.sendTime = sendTime;
		this.messageId = messageId;
		this.status = status;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getSendTime() {
		return sendTime;
	}

	/**
	 * Returns the messageId passed to the constructor.
	 */
	public String getWebMessageId() {
		return messageId;
	}

	public int getStatus() {
		return status;
	}
}
