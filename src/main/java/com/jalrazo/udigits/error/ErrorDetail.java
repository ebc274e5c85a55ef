package com.jalrazo.udigits.error;

/**
 * The outcome of a billing step: code 0 is a success, any other code a failure.
 */
public class ErrorDetail {
	private int code;
	private String message;

	public ErrorDetail(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return code == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	/**
	 * For logging, e.g. "ErrorDetail: Success (code 0)".
	 */
	public String toString() {
		return "ErrorDetail: " + message + " (code " + code + ")";
	}
}
