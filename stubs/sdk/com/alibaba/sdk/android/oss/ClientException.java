// Stand-in for Aliyun OSS (com.alibaba.sdk.android.oss) ClientException: a failure on the client side (a missing
// object or upload file, a failed read or write).
package com.alibaba.sdk.android.oss;

public class ClientException extends Exception {
	public ClientException(String message) {
		super(message);
	}

	public ClientException(Throwable cause) {
		super(cause);
	}
}
