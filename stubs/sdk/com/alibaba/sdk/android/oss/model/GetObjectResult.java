// Stand-in for Aliyun OSS (com.alibaba.sdk.android.oss.model) GetObjectResult: the downloaded object's bytes.
package com.alibaba.sdk.android.oss.model;

import java.io.InputStream;

public class GetObjectResult {
	private InputStream objectContent;

	public InputStream getObjectContent() {
		return objectContent;
	}

	public void setObjectContent(InputStream objectContent) {
		this.objectContent = objectContent;
	}
}
