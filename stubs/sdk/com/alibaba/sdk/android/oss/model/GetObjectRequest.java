// Stand-in for Aliyun OSS (com.alibaba.sdk.android.oss.model) GetObjectRequest: download of bucket/key.
package com.alibaba.sdk.android.oss.model;

public class GetObjectRequest {
	private final String bucketName;
	private final String objectKey;

	public GetObjectRequest(String bucketName, String objectKey) {
		this.bucketName = bucketName;
		this.objectKey = objectKey;
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getObjectKey() {
		return objectKey;
	}
}
