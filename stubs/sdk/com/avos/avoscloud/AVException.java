// Stand-in for LeanCloud (com.avos.avoscloud) AVException: an error of the in-process cloud, with a code.
package com.avos.avoscloud;

public class AVException extends Exception {
	public static final int OBJECT_NOT_FOUND = 101;

	private final int code;

	public AVException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
