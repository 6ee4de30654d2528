// Stand-in for LeanCloud IM (com.avos.avoscloud.im.v2) AVIMException: an error of the in-process chat cloud.
package com.avos.avoscloud.im.v2;

public class AVIMException extends Exception {
	public AVIMException(String message) {
		super(message);
	}
}
