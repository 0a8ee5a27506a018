/*
 * Turns the reader's byte stream into frames with a state machine. The state, digit buffer, header
 * text and current message all persist between calls, so one instance must be fed every byte of
 * one stream, in order. The header is parsed here, but the body length comes from the caller
 * through startBody. A finished message must be taken before more bytes arrive, because the next
 * '|' resets and replaces it.
 */
package com.solvilio.mxconnect.connection;

import com.solvilio.mxconnect.usb.TrafficLogger;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Parses the reader's replies, byte by byte, into ReplyMessage objects.
 *
 * <p>Reply format (reader to app):
 * <pre>
 *   ||&lt;id&gt;:&lt;status&gt;&gt;&lt;text&gt;\r\n[&lt;body&gt;]
 * </pre>
 * <ul>
 * <li>{@code <id>}: decimal id of the command the reply answers; empty for frames the reader sends
 * on its own (results, events), which gives command id -1.</li>
 * <li>{@code <status>}: decimal StatusCode number (0 NO_ERROR, 1 READ_STRING, 2 XML_RESULT,
 * 3 XML_STATISTICS, 4 IMAGE, 5 IMAGE_GRAPHICS, 6 TRAINIG_RESULT, 7 CODE_QUALITY_DATA,
 * 8 STATUS_EVENT, 100..104 errors); any other number gives INVALID_STATUS_CODE.</li>
 * <li>{@code <text>}: everything up to the {@code \r\n}. For a plain NO_ERROR reply it is the value
 * (empty for SET commands and actions); for an error status the error text; for the bodied
 * statuses (XML_RESULT, XML_STATISTICS, IMAGE, IMAGE_GRAPHICS, CODE_QUALITY_DATA, STATUS_EVENT, and
 * READ_STRING when read as text) and for a NO_ERROR reply to a command sent expecting binary data,
 * the length N of the body in decimal.</li>
 * <li>{@code <body>}: exactly N bytes right after the {@code \r\n}, nothing after them.</li>
 * </ul>
 * Examples: {@code ||7:0>MX-1502\r\n}, {@code ||8:100>unknown command\r\n},
 * {@code ||:2>12\r\n<result/>...} (12 body bytes).
 *
 * <p>Which replies have a body is decided by the caller (DmccConnection), which knows its pending
 * commands: once the header's {@code \r\n} is read the state is FOOTER_LF, and the caller then calls
 * {@link #startBody(int)} with the body length (0 for none). With a body the state is BINARY_DATA
 * until {@link #appendBody} or {@link #processByte} has stored N bytes; a frame is complete in
 * state AT_MESSAGE_END, after which the caller takes {@link #getMessage()} and calls
 * {@link #reset()}. A byte that cannot start or continue a frame leaves the state ERROR: such bytes
 * (data the reader sends outside DMCC frames) belong to no message. A lone '|' that is not followed
 * by a second one is dropped with the frame it seemed to start.
 */
class ResponseParser {

    enum ParserState {
        /** Between frames, waiting for the first '|'. */
        IDLE,
        /** The first '|' has been read. */
        HEADER_START,
        /** Reading the command id, up to ':'. */
        COMMAND_ID,
        /** Reading the status number, up to '>'. */
        STATUS,
        /** Reading the header text, up to "\r\n". */
        TEXT,
        /** A '\r' has been read in the header text. */
        FOOTER_CR,
        /** The header's "\r\n" has been read; the caller sets the body length next. */
        FOOTER_LF,
        /** Reading the body. */
        BINARY_DATA,
        /** The frame is complete. */
        AT_MESSAGE_END,
        /** The last byte is outside any frame. */
        ERROR
    }

    /**
     * May be null; log checks for that before each use.
     */
    private final TrafficLogger logger;
    private ParserState state;
    private ReplyMessage message;
    private int bodyLength;
    /**
     * Shared by the command id and the status digits and cleared after each, so the status never
     * starts with leftover id digits.
     */
    private final StringBuilder number = new StringBuilder();
    /**
     * Raw header bytes, decoded as US-ASCII only at the final LF. A byte above 0x7F becomes the
     * replacement character.
     */
    private final ByteArrayOutputStream text = new ByteArrayOutputStream();

    ResponseParser(TrafficLogger logger) {
        this.logger = logger;
        reset();
    }

    /**
     * Starts over with an empty message, waiting for the next frame.
     */
    void reset() {
        state = ParserState.IDLE;
        // A new ReplyMessage, not a cleared one, so a message the caller already took is never
        // changed by later bytes.
        message = new ReplyMessage();
        bodyLength = 0;
        number.setLength(0);
        text.reset();
    }

    ParserState getState() {
        return state;
    }

    ReplyMessage getMessage() {
        return message;
    }

    int getBodyLength() {
        return bodyLength;
    }

    /**
     * Changes only the expected length. Unlike startBody, it leaves the state and the message's
     * recorded length alone.
     */
    void setBodyLength(int bodyLength) {
        this.bodyLength = bodyLength;
    }

    /**
     * Ends the header of the current message: with a length above zero the body is read next
     * (BINARY_DATA), otherwise the message is complete (AT_MESSAGE_END).
     */
    void startBody(int length) {
        bodyLength = length;
        message.setLength(length);
        // Example: after "||:2>12\r\n", startBody(12) moves to BINARY_DATA, and the twelfth body
        // byte ends the frame. A length of 0 or below completes it at once.
        if (length > 0) {
            message.setFormat(ResponseFormat.Binary);
            state = ParserState.BINARY_DATA;
        } else {
            message.setFormat(ResponseFormat.Text);
            state = ParserState.AT_MESSAGE_END;
        }
    }

    /**
     * Adds body bytes; the message is complete once the body holds its full length.
     */
    void appendBody(byte[] data, int offset, int length) {
        // The whole chunk is written, so the caller must pass at most the remaining bytes. With 10
        // of 12 stored, pass at most 2, or the extra bytes land in the body.
        message.getBody().write(data, offset, length);
        if (message.getBody().size() >= bodyLength) {
            state = ParserState.AT_MESSAGE_END;
        }
    }

    void processByte(byte b) {
        switch (state) {
            case HEADER_START:
                if (b == '|') {
                    state = ParserState.COMMAND_ID;
                } else {
                    state = ParserState.ERROR;
                }
                break;

            case COMMAND_ID:
                if (b == ':') {
                    // An empty id, "||:", marks the frame unsolicited and leaves the message's
                    // command id unset.
                    if (number.length() > 0) {
                        message.setCommandId(Integer.parseInt(number.toString()));
                        message.setType(ResponseType.CommandReply);
                    } else {
                        message.setType(ResponseType.Unsolicited);
                    }
                    number.setLength(0);
                    state = ParserState.STATUS;
                } else {
                    appendDigit(b);
                }
                break;

            case STATUS:
                // '>' with no digits falls through to appendDigit, which treats it as malformed.
                // So "||5:>" drops the frame.
                if (b == '>' && number.length() > 0) {
                    message.setStatusCode(Integer.parseInt(number.toString()));
                    number.setLength(0);
                    state = ParserState.TEXT;
                } else {
                    appendDigit(b);
                }
                break;

            case TEXT:
                if (b == '\r') {
                    state = ParserState.FOOTER_CR;
                } else {
                    // Any byte but CR joins the text, including '|' and a lone LF.
                    text.write(b);
                }
                break;

            case FOOTER_CR:
                if (b == '\n') {
                    message.setText(new String(text.toByteArray(), StandardCharsets.US_ASCII));
                    state = ParserState.FOOTER_LF;
                    log(String.format("Header read: command id %d, status %s, text \"%s\"", message.getCommandId(), message.getStatus(), message.getText()));
                } else {
                    // A '\r' inside the text.
                    text.write('\r');
                    state = ParserState.TEXT;
                    processByte(b);
                }
                break;

            case BINARY_DATA:
                appendBody(new byte[] {b}, 0, 1);
                break;

            default:
                // IDLE, ERROR, FOOTER_LF and AT_MESSAGE_END: a new frame starts with '|'.
                if (state != ParserState.IDLE && state != ParserState.ERROR) {
                    reset();
                }
                state = (b == '|') ? ParserState.HEADER_START : ParserState.ERROR;
                break;
        }
    }

    /**
     * Adds a digit of the command id or status; anything else breaks the frame, and a '|' starts
     * the next one.
     */
    private void appendDigit(byte b) {
        // Nine digits at most keep Integer.parseInt in range, since 999,999,999 is below
        // 2,147,483,647. A tenth digit breaks the frame.
        if (b >= '0' && b <= '9' && number.length() < 9) {
            number.append((char) b);
        } else {
            log(String.format("Malformed reply header, byte 0x%02x", b));
            reset();
            // Example: in "||1||7:0>ok\r\n", the third '|' breaks frame 1 and starts a new header,
            // so frame 7 still parses.
            state = (b == '|') ? ParserState.HEADER_START : ParserState.ERROR;
        }
    }

    private void log(String msg) {
        if (logger != null && logger.isEnabled()) {
            logger.log("ResponseParser", msg);
        }
    }
}
