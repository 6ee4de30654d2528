// Stand-in for LeanCloud (com.avos.avoscloud) AVObject: an object of the in-process cloud, which keeps every saved
// object in memory by class and id (one store for the process); a fetched object is a copy of what was saved.
package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Nothing reaches a server or survives a restart here, and a save never fails, so save callbacks
 * always get a null error.
 */
public class AVObject {
	// class name -> object id -> saved fields (with objectId and createdAt)
	private static final Map<String, Map<String, Map<String, Object>>> store = new HashMap<>();
	private static long lastTime;
	private static int lastId;

	private final String className;
	private String objectId;
	private final Map<String, Object> data = new HashMap<>();

	public AVObject(String className) {
		this.className = className;
	}

	public static AVObject createWithoutData(String className, String objectId) {
		AVObject object = new AVObject(className);
		object.objectId = objectId;
		return object;
	}

	public void put(String key, Object value) {
		data.put(key, value);
	}

	public Object get(String key) {
		return data.get(key);
	}

	public String getObjectId() {
		return objectId;
	}

	public void saveInBackground() {
		saveInBackground(null);
	}

	public void saveInBackground(final SaveCallback callback) {
		// The save finishes before this method returns, and only the callback is deferred. The
		// real SDK does the save itself in the background.
		save();
		if (callback != null) {
			post(new Runnable() {
				@Override
				public void run() {
					callback.done(null);
				}
			});
		}
	}

	private void save() {
		synchronized (store) {
			Map<String, Map<String, Object>> table = store.get(className);
			if (table == null) {
				table = new LinkedHashMap<>();
				store.put(className, table);
			}
			if (objectId == null)
				objectId = String.format("%024x", ++lastId);
			Map<String, Object> record = table.get(objectId);
			if (record == null) {
				record = new HashMap<>();
				lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
				record.put("objectId", objectId);
				record.put("createdAt", new Date(lastTime));
				table.put(objectId, record);
			}
			for (Map.Entry<String, Object> entry : data.entrySet())
				record.put(entry.getKey(), copyValue(entry.getValue()));
		}
	}

	// a list is kept (and handed back) as a list of its own, as the cloud keeps arrays
	private static Object copyValue(Object value) {
		return value instanceof List ? new ArrayList<Object>((List<?>) value) : value;
	}

	private static AVObject fromRecord(String className, Map<String, Object> record) {
		AVObject object = createWithoutData(className, (String) record.get("objectId"));
		for (Map.Entry<String, Object> entry : record.entrySet())
			object.data.put(entry.getKey(), copyValue(entry.getValue()));
		return object;
	}

	static AVObject fetch(String className, String objectId) {
		synchronized (store) {
			Map<String, Map<String, Object>> table = store.get(className);
			Map<String, Object> record = table == null ? null : table.get(objectId);
			return record == null ? null : fromRecord(className, record);
		}
	}

	static List<AVObject> find(String className, Map<String, Object> equalTo, final String descendingKey, int limit) {
		List<Map<String, Object>> records = new ArrayList<>();
		synchronized (store) {
			Map<String, Map<String, Object>> table = store.get(className);
			if (table != null) {
				for (Map<String, Object> record : table.values()) {
					boolean match = true;
					for (Map.Entry<String, Object> condition : equalTo.entrySet()) {
						Object value = record.get(condition.getKey());
						if (value == null ? condition.getValue() != null : !value.equals(condition.getValue()))
							match = false;
					}
					if (match)
						records.add(record);
				}
			}
			if (descendingKey != null) {
				Collections.sort(records, new Comparator<Map<String, Object>>() {
					@SuppressWarnings({"unchecked", "rawtypes"})
					@Override
					public int compare(Map<String, Object> a, Map<String, Object> b) {
						return ((Comparable) b.get(descendingKey)).compareTo(a.get(descendingKey));
					}
				});
			}
			List<AVObject> result = new ArrayList<>();
			for (int i = 0; i < records.size() && i < limit; i++)
				result.add(fromRecord(className, records.get(i)));
			return result;
		}
	}

	static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
