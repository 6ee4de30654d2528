// Stand-in for LeanCloud (com.avos.avoscloud) AVInstallation: this device's installation, with a fixed id; saving calls back at once.
package com.avos.avoscloud;

import java.util.UUID;

public class AVInstallation {
	private static AVInstallation current;
	private final String installationId = UUID.randomUUID().toString().replace("-", "");

	public static synchronized AVInstallation getCurrentInstallation() {
		if (current == null)
			current = new AVInstallation();
		return current;
	}

	public String getInstallationId() {
		return installationId;
	}

	public void saveInBackground(SaveCallback callback) {
		if (callback != null)
			callback.done(null);
	}
}
