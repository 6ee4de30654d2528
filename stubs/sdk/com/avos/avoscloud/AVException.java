// Stand-in for LeanCloud (com.avos.avoscloud) AVException: an error of the in-process cloud.
package com.avos.avoscloud;

public class AVException extends Exception {
	public AVException(String message) {
		super(message);
	}
}
