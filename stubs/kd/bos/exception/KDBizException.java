// Stand-in for the platform business exception: message is the error code's message formatted with the args.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public KDBizException(String message) {
		super(message);
	}

	public KDBizException(ErrorCode errorCode, Object... args) {
		super(format(errorCode, args));
	}

	public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(format(errorCode, args), cause);
	}

	private static String format(ErrorCode errorCode, Object[] args) {
		String msg = errorCode.getMessage();
		return msg == null || args == null || args.length == 0 ? msg : String.format(msg, args);
	}
}
