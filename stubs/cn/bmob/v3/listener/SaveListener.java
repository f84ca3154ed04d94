// Stands in for the cloud table service's save callback (cn.bmob.v3.listener).
package cn.bmob.v3.listener;

public abstract class SaveListener {

	public abstract void onSuccess();

	public abstract void onFailure(int code, String msg);
}
