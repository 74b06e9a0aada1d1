/*
 * Checks a deadline against the clock, using int-truncated millisecond timestamps.
 */
package app.html;

import java.util.concurrent.TimeoutException;

public final class TimeoutCalculator {
	public static final TimeoutCalculator instance = new TimeoutCalculator();

	private TimeoutCalculator() {
	}

	/**
	 * With startTime 1000, a current time of 1300 and timeout 500, it returns 200. A result of
	 * exactly 0 is still returned.
	 */
	public final int remainingTime(int startTime, int timeout) throws TimeoutException {
		int remaining = timeout - (((int) System.currentTimeMillis()) - startTime);
		if (remaining >= 0) {
			return remaining;
		}
		throw new TimeoutException();
	}
}
