/*
 * Checked exception with a message-only constructor and a message-plus-cause constructor, both
 * passing straight to Exception.
 */
package sse.ngts.common.core.exception;

/**
 * 同步等待应答超时。
 */
public class TimeOutException extends Exception {
	private static final long serialVersionUID = 1L;

	public TimeOutException(String message) {
		super(message);
	}

	public TimeOutException(String message, Throwable cause) {
		super(message, cause);
	}
}
