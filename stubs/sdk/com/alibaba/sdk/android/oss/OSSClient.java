// Stand-in for Aliyun OSS (com.alibaba.sdk.android.oss) OSSClient: an object store kept as files under
// context.getFilesDir()/oss/<bucket>/<key>; put copies the upload file there (reporting progress), get reads it back;
// each request runs and calls back on a worker thread.
package com.alibaba.sdk.android.oss;

import android.content.Context;

import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Nothing goes over the network here, unlike the real client, so no request reaches a server and
 * no service error can arise.
 */
public class OSSClient {
	private final File root;

	/**
	 * The endpoint and credential provider are ignored. The real client sends signed requests to
	 * that endpoint using these credentials.
	 */
	public OSSClient(Context context, String endpoint, OSSCredentialProvider credentialProvider) {
		this.root = new File(context.getFilesDir(), "oss");
	}

	private File objectFile(String bucketName, String objectKey) {
		return new File(new File(root, bucketName), objectKey);
	}

	/**
	 * This stub returns nothing. The real client returns a task that can wait on the upload or
	 * cancel it.
	 */
	public void asyncPutObject(final PutObjectRequest request, final OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File source = new File(request.getUploadFilePath());
				if (!source.isFile()) {
					callback.onFailure(request, new ClientException("upload file not found: " + source), null);
					return;
				}
				File target = objectFile(request.getBucketName(), request.getObjectKey());
				OSSProgressCallback<PutObjectRequest> progress = request.getProgressCallback();
				long total = source.length();
				long step = Math.max(1, total / 4);
				long next = step;
				long done = 0;
				target.getParentFile().mkdirs();
				try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
						done += n;
						if (progress != null && (done >= next || done == total)) {
							progress.onProgress(request, done, total);
							next = done + step;
						}
					}
					if (progress != null && done == 0)
						progress.onProgress(request, 0, 0);
				} catch (IOException e) {
					target.delete();
					callback.onFailure(request, new ClientException(e), null);
					return;
				}
				callback.onSuccess(request, new PutObjectResult());
			}
		}).start();
	}

	public void asyncGetObject(final GetObjectRequest request, final OSSCompletedCallback<GetObjectRequest, GetObjectResult> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File file = objectFile(request.getBucketName(), request.getObjectKey());
				if (!file.isFile()) {
					callback.onFailure(request, new ClientException("object not found: "
							+ request.getBucketName() + "/" + request.getObjectKey()), null);
					return;
				}
				GetObjectResult result = new GetObjectResult();
				try {
					result.setObjectContent(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
				} catch (IOException e) {
					callback.onFailure(request, new ClientException(e), null);
					return;
				}
				callback.onSuccess(request, result);
			}
		}).start();
	}
}
