package com.lanretro.android.common;

/**
 * Pass an object of this class as a callback argument into functions
 * which do work in the background.  The background thread will
 * assign the parameters to reflect the success/failure of the
 * operation.  It is up to the method that does the callback to
 * check the failed state and take appropriate action.
 */
public interface Callback<ResultType> {

	/**
	 * Called when the background method completes.
	 * 
	 * @param success
	 *            - true if the background method completed successfully.
	 * @param result
	 *            - the result of the background operation (can be null)
	 * @param error
	 *            - any errors that occurred during the background operation (can be null)
	 */
	public void exec(boolean success, ResultType result, Throwable error);

}
