/*
 * Checked exception that carries an ErrorDetail alongside its message and an optional cause.
 */
package com.jalrazo.udigits.error;

public class CodedGameException extends Exception {
	ErrorDetail error;

	public CodedGameException(int errorCode, String errorDescription) {
		this(new ErrorDetail(errorCode, errorDescription));
	}

	public CodedGameException(int errorCode, String errorDescription, Exception e) {
		this(new ErrorDetail(errorCode, errorDescription), e);
	}

	public CodedGameException(ErrorDetail error) {
		this(error, null);
	}

	public CodedGameException(ErrorDetail error, Exception e) {
		// Every other constructor chains here, so the message always comes from the detail, and a
		// null detail throws NullPointerException.
		super(error.getMessage(), e);
		this.error = error;
	}

	public ErrorDetail getError() {
		return error;
	}
}
