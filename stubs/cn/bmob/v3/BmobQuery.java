// Stands in for the cloud table service's query (cn.bmob.v3), read from BmobObject's in-process tables.
package cn.bmob.v3;

import android.content.Context;

import cn.bmob.v3.listener.FindListener;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BmobQuery<T> {

	private final Map<String, Object> where = new HashMap<String, Object>();
	private String order = null;
	/**
	 * No limit applies unless setLimit is called, whereas Bmob returns 10 rows by default.
	 */
	private int limit = Integer.MAX_VALUE;

	public void addWhereEqualTo(String field, Object value) {
		where.put(field, value);
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void order(String order) {
		this.order = order;
	}

	public void findObjects(Context context, final FindListener<T> l) {
		final Class<?> c = (Class<?>) ((ParameterizedType) l.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		BmobObject.post(() -> {
			List<T> rows = new ArrayList<T>();
			for (BmobObject o : BmobObject.table(c).values()) {
				boolean ok = true;
				for (Map.Entry<String, Object> w : where.entrySet())
					ok &= w.getValue().equals(BmobObject.value(o, w.getKey()));
				if (ok) rows.add((T) BmobObject.copy(o));
			}
			if (order != null) {
				final boolean desc = order.startsWith("-");
				final String f = desc ? order.substring(1) : order;
				Collections.sort(rows, (a, b) -> {
					int r = compare(BmobObject.value(a, f), BmobObject.value(b, f));
					if (r == 0) r = ((BmobObject) a).getObjectId().compareTo(((BmobObject) b).getObjectId());
					return desc ? -r : r;
				});
			}
			l.onSuccess(rows.size() > limit ? new ArrayList<T>(rows.subList(0, limit)) : rows);
		});
	}

	private static int compare(Object a, Object b) {
		if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
		return ((Comparable<Object>) a).compareTo(b);
	}
}
