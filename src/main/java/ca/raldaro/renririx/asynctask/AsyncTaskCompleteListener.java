package ca.raldaro.renririx.asynctask;

/**
 * Callback for the login task: the result text and the task constant.
 */
public interface AsyncTaskCompleteListener<T> {

	/**
	 * task says which task finished, so one listener can serve several.
	 */
	public void onTaskComplete(T result, int task);
}
