// Stands in for the cloud table service's client (cn.bmob.v3): tables kept in this process.
package cn.bmob.v3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.bmob.v3.listener.DeleteListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BmobObject implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Rows live only in this static map, keyed by class name and then by objectId, so they vanish
	 * with the process, unlike Bmob, which keeps them on its server.
	 */
	static final Map<String, Map<String, BmobObject>> tables = new HashMap<String, Map<String, BmobObject>>();
	private static int seq = 0;

	private String objectId;
	private String createdAt;

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	/**
	 * Save never fails here and takes its ids from a counter, whereas Bmob's server assigns the id
	 * and can report failure through onFailure.
	 */
	public void save(Context context, final SaveListener l) {
		final BmobObject c = copy(this);
		post(() -> {
			c.objectId = objectId = String.format("%010d", ++seq);
			c.createdAt = createdAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			table(getClass()).put(objectId, c);
			l.onSuccess();
		});
	}

	// Fields left null here keep the row's values, as only set fields are sent.
	public void update(Context context, final String objectId, final UpdateListener l) {
		final BmobObject c = copy(this);
		post(() -> {
			BmobObject row = table(getClass()).get(objectId);
			if (row == null) {
				l.onFailure(101, "object not found for " + objectId);
				return;
			}
			try {
				for (Class<?> k = c.getClass(); k != Object.class; k = k.getSuperclass())
					for (Field f : k.getDeclaredFields()) {
						f.setAccessible(true);
						if (f.get(c) == null) f.set(c, f.get(row));
					}
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			c.objectId = row.objectId;
			c.createdAt = row.createdAt;
			table(getClass()).put(objectId, c);
			l.onSuccess();
		});
	}

	public void delete(Context context, final DeleteListener l) {
		post(() -> {
			if (table(getClass()).remove(objectId) == null) l.onFailure(101, "object not found for " + objectId);
			else l.onSuccess();
		});
	}

	static Map<String, BmobObject> table(Class<?> c) {
		Map<String, BmobObject> t = tables.get(c.getName());
		if (t == null) tables.put(c.getName(), t = new LinkedHashMap<String, BmobObject>());
		return t;
	}

	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	static BmobObject copy(BmobObject o) {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(b);
			out.writeObject(o);
			out.close();
			return (BmobObject) new ObjectInputStream(new ByteArrayInputStream(b.toByteArray())).readObject();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Object value(Object o, String name) {
		for (Class<?> k = o.getClass(); k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		return null;
	}
}
