// Stands in for the cloud table service's query callback (cn.bmob.v3.listener).
package cn.bmob.v3.listener;

import java.util.List;

public abstract class FindListener<T> {

	public abstract void onSuccess(List<T> list);

	public abstract void onError(int code, String msg);
}
