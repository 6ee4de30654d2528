// Stand-in for LeanCloud (com.avos.avoscloud) AVQuery: a query on the objects of one class in the in-process cloud
// (AVObject's store): equality conditions, a descending order, a limit; results are copies of the saved objects.
package com.avos.avoscloud;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AVQuery<T extends AVObject> {
	private final String className;
	private final Map<String, Object> equalTo = new LinkedHashMap<>();
	private String descendingKey;
	private int limit = 100;

	public AVQuery(String className) {
		this.className = className;
	}

	public static <T extends AVObject> AVQuery<T> getQuery(String className) {
		return new AVQuery<T>(className);
	}

	public AVQuery<T> whereEqualTo(String key, Object value) {
		equalTo.put(key, value);
		return this;
	}

	public AVQuery<T> orderByDescending(String key) {
		descendingKey = key;
		return this;
	}

	public AVQuery<T> setLimit(int limit) {
		this.limit = limit;
		return this;
	}

	@SuppressWarnings("unchecked")
	public void findInBackground(final FindCallback<T> callback) {
		final List<T> list = (List<T>) AVObject.find(className, equalTo, descendingKey, limit);
		AVObject.post(new Runnable() {
			@Override
			public void run() {
				callback.done(list, null);
			}
		});
	}

	@SuppressWarnings("unchecked")
	public T get(String objectId) throws AVException {
		AVObject object = AVObject.fetch(className, objectId);
		if (object == null)
			throw new AVException("Object is not found.");
		return (T) object;
	}
}
