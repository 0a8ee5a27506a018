package com.solvilio.mxconnect.connection;

import java.io.ByteArrayOutputStream;

/**
 * Represents a reader reply message.
 *
 *
 */

class ReplyMessage {

	/**
	 * -1 marks a value absent from the header. DmccConnection.handleFrame treats a command id of
	 * -1 as an unsolicited reply.
	 */
	private int length = -1;
	private int commandId = -1;
	private String text = "";
	private StatusCode status = StatusCode.NO_ERROR;
	/**
	 * Body bytes accumulate here across the chunks appended while the body is read.
	 */
	private ByteArrayOutputStream body = new ByteArrayOutputStream();

	/**
	 * Returns the content of the message body.
	 * @return Byte array output stream containing the body value.
	 */
	ByteArrayOutputStream getBody() {
		return body;
	}

	/**
	 * Returns the Unique Identifier associated to the command sent to the reader.
	 * @return A number representing the command ID.
	 */
	int getCommandId() {
		return commandId;
	}

	/**
	 * Returns the text header of the message.
	 * @return The message text header.
	 */
	String getText() {
		return text;
	}

	/**
	 * Returns the number of bytes the message body contains.
	 * @return A number that indicates the body content length.
	 */
	int getLength() {
		return length;
	}

	/**
	 * Returns the status value obtained from the reader's response message.
	 * @return An instance of the status enum type.
	 */
	StatusCode getStatus() {
		return status;
	}

	/**
	 * Sets the message body.
	 * @param body The Byte array output stream containing the body value.
	 */
	void setBody(ByteArrayOutputStream body) {
		this.body = body;
	}

	/**
	 * Sets the unique identifier associated to the command sent to the reader.
	 * @param commandId The integer value of the command ID.
	 */
	void setCommandId(int commandId) {
		this.commandId = commandId;
	}

	/**
	 * Sets the text value of the message.
	 * @param text The message text value.
	 */
	void setText(String text) {
		this.text = text;
	}

	/**
	 * Accepts the format of the response.
	 * @param format An instance of the ResponseFormat enum.
	 */
	void setFormat(ResponseFormat format) {
		// The format is not retained.
	}

	/**
	 * Sets the number of bytes the message body contains.
	 * @param length Integer that represents the body data length.
	 */
	void setLength(int length) {
		this.length = length;
	}

	/**
	 * Sets the status value of the message. Sets the instance of status enum according to the status code sent.
	 * @param statusCode The status value of the message as a number.
	 */
	void setStatusCode(int statusCode) {
		// Linear search over all status codes. The first code with a matching number wins.
		for (StatusCode status : StatusCode.values()) {
			if (status.getCode() == statusCode) {
				this.status = status;
				return;
			}
		}
		// Unknown numbers map to INVALID_STATUS_CODE instead of throwing, so an unexpected status
		// still completes the frame.
		status = StatusCode.INVALID_STATUS_CODE;
	}

	/**
	 * Accepts the message response type.
	 * @param type An instance of the ResponseType enum.
	 */
	void setType(ResponseType type) {
		// The type is not retained.
	}
}
