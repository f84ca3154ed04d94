/*
 * Callback that receives one untyped result object.
 */
package obtaRen.control;

public interface OnSimpleTaskAction {
	public abstract void OnAction(Object obj);
}
