package com.myapp.util.verify.check;

import org.apache.log4j.Logger;

/**
 * Checks a single item in a separate thread.
 * 
 * <pre> Verifier performs following steps:
 *     For each Item:
 * 
 *     1. Start one instance per CheckItem, that checks exactly one CheckItem in a new Thread.
 *     2. After all instances finished or the timeout is reached, iterate over all
 *        instances and call interrupt()
 *     3. Check states: Convert all number and state information into a Health status.
 *        This means:
 *    	    * if the checker was still running, report a timeout error.
 *    	    * otherwise, if the checker has an error, report it as "failure"
 *          * otherwise, report success
 * </pre>
 */
class BackgroundChecker extends Thread {

	private Logger logger = Logger.getLogger(this.getClass());

	private CheckItem itemToCheck;

	private volatile boolean finished = false;
	private volatile Exception error = null;
	/**
	 * A value of -1 means no duration was measured. The Verifier replaces it with the timeout when
	 * the check never finished.
	 */
	private volatile long duration = -1;
	private volatile boolean success = false;

	public BackgroundChecker(CheckItem itemToCheck) {
		// The thread is named after the item id, so thread dumps and log lines show which item
		// each thread checks.
		this.setName(itemToCheck.getId());
		this.itemToCheck = itemToCheck;
	}

	/**
	 * Runs one check item and keeps track of state, success, result.
	 */
	@Override
	public void run() {
		// finished is set in the finally block, so calling run() again after a completed check
		// throws instead of checking twice.
		if (isFinished()) {
			throw new IllegalStateException("can only run once");
		}
		long start = System.currentTimeMillis();
		try {
			// Any exception from check() counts as a failure. A normal return is the only way to
			// succeed.
			itemToCheck.check();
			setSuccess(true);
		} catch (Exception ex) {
			setError(ex);
			// Success stays false and error keeps the cause. The finally block still marks the
			// check finished and records the duration.
			return;
		} finally {
			setDuration(System.currentTimeMillis() - start);
			setFinished(true);
			logger.info("Check " + (isSuccess() ? " OK      " : " FAILURE ") + "Time: " + getDuration() + " ms Item: " + itemToCheck.getId() + " URL: " + itemToCheck.getUrl());
		}

	}

	// getters and setters -------------------------------------------------------------------------------------------
	public boolean isFinished() {
		return finished;
	}

	private void setFinished(boolean finished) {
		this.finished = finished;
	}

	public Exception getError() {
		return error;
	}

	void setError(Exception error) {
		this.error = error;
	}

	public long getDuration() {
		return duration;
	}

	void setDuration(long duration) {
		this.duration = duration;
	}

	public boolean isSuccess() {
		return success;
	}

	private void setSuccess(boolean success) {
		this.success = success;
	}

}
