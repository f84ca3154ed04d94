// Stands in for the cloud table service's update callback (cn.bmob.v3.listener).
package cn.bmob.v3.listener;

public abstract class UpdateListener {

	public abstract void onSuccess();

	public abstract void onFailure(int code, String msg);
}
