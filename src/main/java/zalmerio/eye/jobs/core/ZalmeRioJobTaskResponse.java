/*
 * The result of one job execution: code 1 is success, 2 failure, with an optional message.
 */
package zalmerio.eye.jobs.core;

import java.io.Serializable;

public class ZalmeRioJobTaskResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int SUCCESS = 1;
	public static final int FAILURE = 2;

	protected int code;
	protected String message;

	public ZalmeRioJobTaskResponse(int code) {
		this.code = code;
	}

	public ZalmeRioJobTaskResponse(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
