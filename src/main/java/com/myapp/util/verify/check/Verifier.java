package com.myapp.util.verify.check;

import com.myapp.util.verify.config.Config;
import com.myapp.util.verify.model.Health;
import com.myapp.util.verify.model.TimeoutException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Refer to {@link BackgroundChecker} for a traceable recipe on verifier workings.
 */
public class Verifier {

	public static final Logger logger = Logger.getLogger(Verifier.class);

	private final Config config;

	public Verifier(Config config) {
		this.config = config;
	}

	/**
	 * determine hostname in a portable way
	 */
	public static final String getHostName() {
		try {
			InetAddress addr = InetAddress.getLocalHost();
			return addr.getCanonicalHostName() + " (" + ipToString(addr.getAddress()) + ")";
		} catch (UnknownHostException e) {
			return "Could not determine local host name. Cause: " + e;
		}
	}

	public static final String ipToString(byte[] adr) {
		// Masking with 0xFF turns signed bytes into 0..255, so byte -64 prints as 192. At least
		// four bytes are expected, and only the first four are printed.
		return (adr[0] & 0xFF) + "." + (adr[1] & 0xFF) + "." + (adr[2] & 0xFF) + "." + (adr[3] & 0xFF);
	}

	/**
	 * @return true, if all itemsToCheck were OK.
	 */
	public boolean determineConnectivity() {

		Map<CheckItem, BackgroundChecker> checkers = new HashMap<>();

		// create all background checkers
		for (CheckItem item : config.getItemsToCheck()) {
			BackgroundChecker checker = new BackgroundChecker(item);
			checkers.put(item, checker);
		}

		// start them all
		for (BackgroundChecker checker : checkers.values()) {
			checker.start();
		}

		// wait for them to finish or until timeout is reached
		performWait(checkers.values());

		// attach all collected status to the items
		boolean everythingWorks = attachStatusToItems(checkers);

		return everythingWorks;
	}

	/**
	 * @return true, if all checks were successful
	 */
	private boolean attachStatusToItems(Map<CheckItem, BackgroundChecker> checkers) {

		boolean everythingWorks = true;

		// after wait, checkers may be
		// 1. still running -> report a timeout, keeping any error as cause
		// 2. finished -> report their own result
		for (Map.Entry<CheckItem, BackgroundChecker> e : checkers.entrySet()) {
			BackgroundChecker chk = e.getValue();

			// This is read once, before the interrupt. A checker that completes during the 50 ms
			// pause is still reported as a timeout.
			boolean wasStillRunning = !chk.isFinished();

			// if not yet interrupted, kill it with fire
			if (wasStillRunning || !chk.isInterrupted()) {
				// Each interrupted checker adds a 50 ms pause, so 20 items can add about one
				// second here.
				chk.interrupt();	// send interrupt flag
				try {
					Thread.sleep(50);	// give the interrupt some time to be processed
				} catch (InterruptedException interrupted) {
					// ok, ignore.
				}
			}

			if (wasStillRunning) {
				String message = "Timeout! Check took longer than " + config.getTimeout() + " ms.";
				if (chk.getError() != null) {
					// Any error recorded so far is kept as the cause of the timeout, so it is not
					// lost.
					chk.setError(new TimeoutException(message, chk.getError()));
				} else {
					chk.setError(new TimeoutException(message));
				}
				// A checker that never finished still has -1. The configured timeout is reported
				// in its place.
				if (chk.getDuration() < 0) {
					chk.setDuration(config.getTimeout());
				}
			}

			if (wasStillRunning || !chk.isSuccess()) {
				everythingWorks = false;
			}

			CheckItem checkItem = e.getKey();
			Health h = new Health(chk.getError(), chk.getDuration(), !wasStillRunning && chk.isSuccess());

			checkItem.setHealthStatus(h);
		}
		return everythingWorks;
	}

	/**
	 * Waits until all checkers finished or the timeout is reached.
	 */
	private void performWait(Collection<BackgroundChecker> checkers) {
		long started = System.currentTimeMillis();
		try {
			// started was taken before this sleep, so these 50 ms count against the timeout.
			Thread.sleep(50); // wait for threads to be ready.
		} catch (InterruptedException e) {
			// ignore
		}
		while (true) {

			boolean done = true;
			for (BackgroundChecker checker : checkers) {
				if (!checker.isFinished()) {
					done = false;
					break;
				}
			}

			if (done) {
				// all checks done within timeout
				return;
			}

			// The deadline is checked only between sleeps. With a 5000 ms timeout and a 1000 ms
			// poll interval, the wait can end about 6000 ms after start.
			long deadline = started + config.getTimeout();

			long currentTime = System.currentTimeMillis();
			if (currentTime > deadline) {
				return;
			}

			try {
				Thread.sleep(config.getPollInterval());
			} catch (InterruptedException e) {
				// An interrupt is only logged. Waiting goes on until all checkers finish or the
				// deadline passes.
				logger.warn(e.getMessage());
			}
		}
	}
}
