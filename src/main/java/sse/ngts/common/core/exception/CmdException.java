/*
 * Checked exception that carries an integer result code and a command time string along with the
 * message; both are set once, in the constructor.
 */
package sse.ngts.common.core.exception;

/**
 * 命令文件处理失败，带结果码和命令的时间戳。
 */
public class CmdException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int errorCode;
	private final String time;

	public CmdException(int errorCode, String message, String time) {
		super(message);
		this.errorCode = errorCode;
		this.time = time;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getTime() {
		return time;
	}
}
