// Stand-in for Aliyun OSS (com.alibaba.sdk.android.oss.common.auth) OSSPlainTextAKSKCredentialProvider: keys given as
// plain text (kept; the local store checks none).
package com.alibaba.sdk.android.oss.common.auth;

public class OSSPlainTextAKSKCredentialProvider implements OSSCredentialProvider {
	private final String accessKeyId;
	private final String accessKeySecret;

	public OSSPlainTextAKSKCredentialProvider(String accessKeyId, String accessKeySecret) {
		this.accessKeyId = accessKeyId;
		this.accessKeySecret = accessKeySecret;
	}
}
