/*
 * Checked error carrying a StatusCode with its message and cause; helpers wrap I/O failures in it.
 */
package com.norvatia.ml.wrapper.exception;

public class MLException extends Exception {

	private final StatusCode statusCode;

	public MLException(StatusCode statusCode, String message, Throwable cause) {
		super(message, cause);
		this.statusCode = statusCode;
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}
}
