// Stand-in for Aliyun OSS (com.alibaba.sdk.android.oss.model) PutObjectResult: the answer to a finished upload.
package com.alibaba.sdk.android.oss.model;

public class PutObjectResult {
}
