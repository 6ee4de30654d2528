/*
 * Exercises picture upload and download through HttpUtils and the IM client held by
 * AVIClientManager, all under Robolectric against the test server. Each network step is
 * asynchronous, so every test records what its callbacks deliver in fields or one-element arrays
 * and polls them with TestServer.idleUntil before asserting. The picture test runs in order: write
 * a PNG, upload it, wait for success, then download it scaled to a dimension resource.
 */
package com.evlelia.jishibang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.evlelia.jishibang.utils.AVIClientManager;
import com.evlelia.jishibang.utils.HttpUtils;
import com.evlelia.jishibang.utils.OnImageDownFilsh;

/** Pictures stored and fetched through HttpUtils, and the IM client that AVIClientManager keeps. */
@RunWith(RobolectricTestRunner.class)
public class PictureAndImTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** What getImageBitmapFromeOSS handed over. */
	private static class Arrived implements OnImageDownFilsh {
		/**
		 * Volatile because the callbacks may set these on another thread while waitFor polls them
		 * from the test thread; done keeps only the last file, bitmap and error and ignores the
		 * position.
		 */
		volatile File file;
		volatile Bitmap bitmap;
		volatile Exception err;
		volatile boolean allDone;

		@Override
		public void done(int pos, File file, Bitmap bitmap, Exception err) {
			this.file = file;
			this.bitmap = bitmap;
			this.err = err;
		}

		/**
		 * Only the flag is kept: the error passed here is dropped, so failures are read from err
		 * as set by done.
		 */
		@Override
		public void allDone(Exception err) {
			allDone = true;
		}
	}

	/**
	 * Blocks until the download reports allDone, however it ended; callers then check err to tell
	 * success from failure.
	 */
	private static void waitFor(final Arrived arrived) throws Exception {
		TestServer.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return arrived.allDone;
			}
		});
	}

	@Test
	public void storedPictureComesBackScaled() throws Exception {
		// A blank 400 by 300 PNG in the cache directory is the picture to upload.
		File picture = new File(context.getCacheDir(), "taken.png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// A one-element array, because the anonymous callback cannot assign a local variable.
		final boolean[] stored = new boolean[1];
		String url = HttpUtils.uploadFile(context, picture, 1020, null,
				new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
					@Override
					public void onSuccess(PutObjectRequest request, PutObjectResult result) {
						stored[0] = true;
					}

					@Override
					public void onFailure(PutObjectRequest request, ClientException c, ServiceException s) {
					}
				});
		// The download must not start until the upload has succeeded, or the object would not be
		// found yet.
		TestServer.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return stored[0];
			}
		});
		Arrived arrived = new Arrived();
		HttpUtils.getImageBitmapFromeOSS(context, R.dimen.settings_user_image_width, url, arrived);
		waitFor(arrived);
		assertNull(arrived.err);
		assertTrue(arrived.file.length() > 0);
		int size = context.getResources().getDimensionPixelSize(R.dimen.settings_user_image_width);
		// The smaller side must fit the resource's pixel size; Math.max keeps the bound at 1 even
		// if that size resolves to 0.
		assertTrue(Math.min(arrived.bitmap.getWidth(), arrived.bitmap.getHeight()) <= Math.max(size, 1));
	}

	@Test
	public void missingPictureReachesTheFailurePath() throws Exception {
		Arrived arrived = new Arrived();
		// An address in the picture store where nothing was uploaded, so the download must fail.
		HttpUtils.getImageBitmapFromeOSS(context, R.dimen.settings_user_image_width,
				"http://jishibang.oss-cn-beijing.aliyuncs.com/none.jpg", arrived);
		waitFor(arrived);
		assertNotNull(arrived.err);
		assertNull(arrived.bitmap);
	}

	@Test
	public void clientIsOpenedOnceForAnId() throws Exception {
		// Starts from a reset app so the manager holds no client from an earlier test.
		TestServer.freshApp();
		final AVIMClient[] opened = new AVIMClient[1];
		final AVIMException[] error = { null };
		AVIClientManager.getInstance().getClient("42", new AVIMClientCallback() {
			@Override
			public void done(AVIMClient client, AVIMException e) {
				opened[0] = client;
				error[0] = e;
			}
		});
		TestServer.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return opened[0] != null;
			}
		});
		assertNull(error[0]);
		// The manager keeps the client it opened and returns that same instance afterwards.
		assertEquals(opened[0], AVIClientManager.getInstance().getAVIMClient());
		final boolean[] again = new boolean[1];
		// Asked again for the same id, the manager answers at once with no client and no error;
		// the assertion directly after the call shows the callback runs before getClient returns.
		AVIClientManager.getInstance().getClient("42", new AVIMClientCallback() {
			@Override
			public void done(AVIMClient client, AVIMException e) {
				again[0] = client == null && e == null;
			}
		});
		assertTrue(again[0]);
	}
}
