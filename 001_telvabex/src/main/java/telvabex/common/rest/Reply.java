/*
 * Success replies come from the one-argument constructor, with status OK and no errorMessage; the
 * error constructors leave data null. Only errorData is left out of the JSON when it is null.
 */
package telvabex.common.rest;

import telvabex.common.rest.serialization.DoNotSerializeIfNull;

// The envelope of every JSON answer: {status, data, errorMessage[, errorData]}
public class Reply {
	public String status;
	public Object data;
	public String errorMessage;
	@DoNotSerializeIfNull
	public Object errorData;

	public Reply(Object data) {
		this.status = "OK";
		this.data = data;
	}

	public Reply(String status, String errorMessage) {
		this(status, errorMessage, null);
	}

	public Reply(String status, String errorMessage, Object errorData) {
		this.status = status;
		this.errorMessage = errorMessage;
		this.errorData = errorData;
	}
}
