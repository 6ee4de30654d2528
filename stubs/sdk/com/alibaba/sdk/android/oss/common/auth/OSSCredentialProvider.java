// Stand-in for Aliyun OSS (com.alibaba.sdk.android.oss.common.auth) OSSCredentialProvider: what gives the client its keys.
package com.alibaba.sdk.android.oss.common.auth;

public interface OSSCredentialProvider {
}
