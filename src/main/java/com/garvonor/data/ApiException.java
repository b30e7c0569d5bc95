/*
 * Checked exception for failed API calls, carrying a message or a wrapped cause.
 */
package com.garvonor.data;

public class ApiException extends Exception {

	public ApiException() {
		super();
	}

	public ApiException(String detailMessage) {
		super(detailMessage);
	}

	public ApiException(Throwable cause) {
		super(cause);
	}
}
