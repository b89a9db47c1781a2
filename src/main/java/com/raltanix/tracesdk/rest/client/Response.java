package com.raltanix.tracesdk.rest.client;

public class Response {

	private final int httpStatus;

	Response(int httpStatus) {
		this.httpStatus = httpStatus;
	}

	/**
	 * The server's status, or -1 when no answer came.
	 */
	public int getHttpStatus() {
		return httpStatus;
	}

}
