// Stand-in for LeanCloud IM (com.avos.avoscloud.im.v2) AVIMMessage: a chat message with the id, timestamp, sender,
// conversation and status that the in-process chat cloud gives it when it is sent.
package com.avos.avoscloud.im.v2;

public class AVIMMessage implements Cloneable {
	public enum AVIMMessageStatus {
		AVIMMessageStatusNone, AVIMMessageStatusSending, AVIMMessageStatusSent, AVIMMessageStatusFailed
	}

	String messageId;
	long timestamp;
	String from;
	String conversationId;
	AVIMMessageStatus status = AVIMMessageStatus.AVIMMessageStatusNone;

	public String getMessageId() {
		return messageId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getFrom() {
		return from;
	}

	public String getConversationId() {
		return conversationId;
	}

	public AVIMMessageStatus getMessageStatus() {
		return status;
	}

	// another message object with the same fields (the form a receiver or a query gets)
	AVIMMessage copy() {
		try {
			return (AVIMMessage) clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
