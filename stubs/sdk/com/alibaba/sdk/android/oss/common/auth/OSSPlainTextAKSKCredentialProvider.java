// Stand-in for Aliyun OSS (com.alibaba.sdk.android.oss.common.auth) OSSPlainTextAKSKCredentialProvider: keys given as
// plain text (not kept; the local store checks none).
package com.alibaba.sdk.android.oss.common.auth;

public class OSSPlainTextAKSKCredentialProvider implements OSSCredentialProvider {
	public OSSPlainTextAKSKCredentialProvider(String accessKeyId, String accessKeySecret) {
	}
}
