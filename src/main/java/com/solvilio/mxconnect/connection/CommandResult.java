/*
 * Carries the outcome of one reader exchange. The connection package fills it through
 * package-private setters from a parsed reply, while the exception constructor builds a failed
 * result with no reply. Outside code only reads it.
 */
package com.solvilio.mxconnect.connection;

/**
 * Result of one command sent to the reader, or of one frame the reader sent on its own: the
 * reply's command id, status, header text and body, or the exception the command failed with.
 */
public class CommandResult {

    /**
     * Stays -1 for a failed command and for a frame the reader sent on its own, whose header
     * carries no id.
     */
    private int commandId = -1;
    private StatusCode status;
    private String text;
    /**
     * The body length taken from the reply header; 0 when there is no body.
     */
    private int length;
    private byte[] data;
    private long executionTime;
    private Exception exception;

    /**
     * An empty result, filled from a reply frame.
     */
    public CommandResult() {
    }

    /**
     * The result of a command that failed: no reply text, and a status that is not NO_ERROR.
     */
    public CommandResult(Exception exception) {
        this.exception = exception;
        // Keeps status non-null and unequal to NO_ERROR, so a status check alone recognizes
        // failure. text and data stay null.
        this.status = StatusCode.INVALID_STATUS_CODE;
    }

    public int getCommandId() {
        return commandId;
    }

    void setCommandId(int commandId) {
        this.commandId = commandId;
    }

    public StatusCode getStatus() {
        return status;
    }

    void setStatus(StatusCode status) {
        this.status = status;
    }

    /**
     * The header text of the reply: the value for a plain reply, the body length for a bodied one.
     */
    public String getText() {
        return text;
    }

    void setText(String text) {
        this.text = text;
    }

    public int getLength() {
        return length;
    }

    void setLength(int length) {
        this.length = length;
    }

    /**
     * The body bytes of the reply; empty when the reply has no body.
     */
    public byte[] getData() {
        return data;
    }

    void setData(byte[] data) {
        this.data = data;
    }

    void setExecutionTime(long executionTime) {
        this.executionTime = executionTime;
    }

    /**
     * The exception the command failed with, or null when the reader answered with NO_ERROR.
     */
    public Exception getError() {
        return exception;
    }

    /**
     * The reader's answer, the header text of its reply; null when the command failed.
     */
    public String getResponse() {
        // Returns the same field as getText.
        return text;
    }
}
