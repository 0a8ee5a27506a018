package com.solvilio.mxconnect.connection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

import com.solvilio.mxconnect.response.error.BadRequestException;
import com.solvilio.mxconnect.response.error.ConflictException;
import com.solvilio.mxconnect.response.error.ForbiddenException;
import com.solvilio.mxconnect.response.error.NotFoundException;
import com.solvilio.mxconnect.response.error.ServerErrorException;
import com.solvilio.mxconnect.response.error.ServiceUnavailableException;
import com.solvilio.mxconnect.response.error.UnauthorizedException;
import com.solvilio.mxconnect.usb.TrafficLogger;
import com.solvilio.mxconnect.usb.connection.Connection;
import com.solvilio.mxconnect.usb.connection.ConnectionManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Establishes a DMCC connection to a reader and allows to exchange data/commands and errors.
 * Register listeners to receive data and errors from the reader.
 *
 */

public class DmccConnection {

	/**
	 * Receives notification when a connection with the scanner has been established
	 */
	public interface ConnectCallback {
		/**
		 * Notifies the scanner when has been established and ready to use
		 *
		 * @param connection The connection to the scanner.
		 */
		void onConnected(DmccConnection connection);
	}

	/**
	 * Receives notification when connection with a reader has been terminated. Use this
	 * interface to clean up allocated context and resources.
	 */
	public interface DisconnectCallback {
		/**
		 * Indicates that the connection with the reader has been closed.
		 *
		 * @param connection The connection to the reader.
		 */
		void onDisconnected(DmccConnection connection);
	}

	/**
	 * Receives the results once a background command is completed.
	 */
	public interface CommandCallback {
		/**
		 * Receives the command result.
		 *
		 * @param connection The connection to the scanner.
		 * @param result     Object that contains the command result.
		 */
		void onCommandResult(DmccConnection connection, CommandResult result);
	}

	public interface ByteListener {
		void onByte(DmccConnection connection, byte data);
	}

	public interface BinaryListener {
		void onBinary(DmccConnection connection, int length, final byte[] data);
	}

	public interface ReadListener {
		void onText(DmccConnection connection, final String text);
	}

	public interface StringCallback {
		void onMessage(DmccConnection connection, final String msg);
	}

	public interface ErrorListener {
		void onStringEvent(DmccConnection connection, String msg);
	}

	public interface FailureListener {
		void onFailure(DmccConnection connection, Exception ex);
	}

	public interface CodeListener {
		void onStatus(DmccConnection connection, int statusCode, String xml);
	}

	public interface ImageListener {
		void onResult(DmccConnection connection, int length, String xml);
	}

	public interface StatisticsListener {
		void onXml(DmccConnection connection, int length, String xml);
	}

	public interface ConnectedListener {
		void onConnected(DmccConnection connection);
	}

	public interface DisconnectedListener {
		void onDisconnected(DmccConnection connection);
	}

	public interface FrameListener {
		void onProgress(DmccConnection connection, DataDirection direction, int current, int total);
	}

	public interface StatusListener {
		void onInfo(DmccConnection connection, String data);
	}

	/**
	 * Shared by every DmccConnection instance; see nextCommandId.
	 */
	private static AtomicInteger commandCounter = new AtomicInteger(0);

	private ConnectionManager transport;
	private ResponseParser parser;
	private TrafficLogger logger;
	private ScheduledExecutorService commandScheduler;
	/**
	 * Volatile because the connect thread, writer tasks and callers all read and write it without
	 * a common lock.
	 */
	private volatile ConnectionState state = ConnectionState.Disconnected;
	private EventDispatcher eventDispatcher;
	/**
	 * Keyed by command id. A command is added just before its header is written and is removed by
	 * its reply, its timeout, a failed write or cancelPendingAndShutdown. The wrapper is synchronized, but iteration still
	 * needs a lock on the map.
	 */
	@SuppressLint("UseSparseArrays") private Map<Integer, CommandInfo> pendingCommands = Collections.synchronizedMap(new HashMap<Integer, CommandInfo>());
	/**
	 * Used both to encode outgoing commands and to decode incoming XML and read-string bodies.
	 */
	private Charset charset = Charset.forName("US-ASCII");
	private EnumSet<ReadType> resultTypes;
	private boolean readStringAsText;
	private Context context;
	private ScheduledExecutorService batteryScheduler;
	private boolean bufferSend = true;
	private boolean batteryReporting = true;
	private String clientId;
	private int timeoutMs;
	/**
	 * Size of each payload write. The value -1 sends the whole payload in a single write.
	 */
	private int chunkSize = 1024 * 4;
	private ScheduledFuture<?> batteryTask;
	private Handler mainHandler;

	/**
	 * Gets the next command Id to be used for a command.
	 */
	private int nextCommandId() {
		// The counter is static, so ids are unique across all connections in the process. Wrapping
		// at Integer.MAX_VALUE restarts at 1, so ids stay positive and never collide with -1,
		// which marks a reply without a command id.
		commandCounter.compareAndSet(Integer.MAX_VALUE, 0);
		return commandCounter.incrementAndGet();
	}

	/**
	 * Returns the mask value for a list of reader result types.
	 */
	private int resultTypeMask(EnumSet<ReadType> readTypes) {
		// Values are added rather than OR-ed, so this only forms a proper mask when each ReadType
		// value is a distinct bit. An empty set yields 0, and a null set throws
		// NullPointerException.
		int mask = 0;
		for (ReadType readType : readTypes) {
			mask += readType.getValue();
		}
		return mask;
	}

	private void log(String source, String msg) {
		if (logger != null) {
			if (logger.isEnabled()) {
				logger.log(source, msg);
			}
		}
	}

	/**
	 * DmccConnection Constructor.
	 * @param context - Reference to the Android context application.
	 */
	public DmccConnection(Context context, ConnectionManager connectionManager) {
		transport = connectionManager;

		this.context = context;

		mainHandler = new Handler(Looper.getMainLooper());
		eventDispatcher = new EventDispatcher(mainHandler);
		// Default timeout for sendCommand, in milliseconds.
		timeoutMs = 5000;
	}

	/**
	 * Called after a complete reply message has been parsed from incoming data.
	 * @param msg Object with information about the reader reply.
	 */
	private void handleFrame(ReplyMessage msg) {

		CommandResult response = new CommandResult();
		response.setCommandId(msg.getCommandId());
		response.setLength(msg.getLength());
		response.setStatus(msg.getStatus());
		response.setText(msg.getText());
		response.setData(msg.getBody().toByteArray());

		// ReplyMessage defaults its command id to -1, so -1 here means the header carried no id.
		if (response.getCommandId() == -1) {
			// no command ID -> no association with pending command
			processAutoResponse(response);
		}
		else {
			// command issued by this library instance
			processCommandResponse(response);
		}
	}

	private void processAutoResponse(CommandResult message) {

		log("processAutoResponse", String.format("Processing auto-response - CommandID = %d, Status = %d", message.getCommandId(), message.getStatus().getCode()));

		switch (message.getStatus()) {
			case XML_RESULT:
				handleXmlResult(message);
				break;

			case XML_STATISTICS:
				handleXmlStatistics(message);
				break;

			case IMAGE:
				handleImage(message);
				break;

			case IMAGE_GRAPHICS:
				handleImageGraphics(message);
				break;

			case CODE_QUALITY_DATA:
				handleCodeQualityData(message);
				break;

			case STATUS_EVENT:
				handleStatusEvent(message);
				break;

			case READ_STRING:
				handleReadString(message);
				break;

			case TRAINIG_RESULT:
				handleTrainingResult(message);
				break;
		}
	}

	private void processCommandResponse(CommandResult message) {

		// remove, not get, so a reply completes its command at most once. A second reply with the
		// same id, or one arriving after cancelPendingAndShutdown cleared the map, takes the else
		// branch.
		CommandInfo cmdInfo = pendingCommands.remove(message.getCommandId());

		if (cmdInfo != null) {

			switch (message.getStatus()) {
				case NO_ERROR:
					log("processCommandResponse", String.format("Completing command [#%d]", message.getCommandId()));
					cmdInfo.complete(message);
					break;

				case INVALID_COMMAND:
					log("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.", message.getCommandId(), (message.getStatus().getCode())));
					cmdInfo.fail(new UnauthorizedException(cmdInfo.getCommandName(), message.getStatus().getCode()));
					break;

				case INVALID_PARAM_OR_MISSING_FEATURE:
					log("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.", message.getCommandId(), (message.getStatus().getCode())));
					cmdInfo.fail(new ForbiddenException(cmdInfo.getCommandName(), message.getStatus().getCode()));
					break;

				case PARAMETER_REJECTED:
					log("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.", message.getCommandId(), (message.getStatus().getCode())));
					cmdInfo.fail(new ConflictException(cmdInfo.getCommandName(), message.getStatus().getCode()));
					break;

				case READER_OFFLINE:
					log("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.", message.getCommandId(), (message.getStatus().getCode())));
					cmdInfo.fail(new ServerErrorException(cmdInfo.getCommandName(), message.getStatus().getCode()));
					break;

				case INCORRECT_CHECKSUM:
					log("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.", message.getCommandId(), (message.getStatus().getCode())));
					cmdInfo.fail(new BadRequestException(cmdInfo.getCommandName(), message.getStatus().getCode()));
					break;

				// Also covers INVALID_STATUS_CODE, which ReplyMessage assigns to any status number
				// it does not recognise.
				default:
					log("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.", message.getCommandId(), (message.getStatus().getCode())));
					cmdInfo.fail(new ServiceUnavailableException(cmdInfo.getCommandName(), message.getStatus().getCode()));
					break;
			}

		} else {
			log("processCommandResponse", String.format("Response to command [#%d] arrived too late, ignoring response. Status: %s", message.getCommandId(), message.getStatus().toString()));
		}
	}

	private void handleCodeQualityData(CommandResult message) {
		eventDispatcher.dispatchCodeQualityData(this, message.getText());
	}

	private void handleImage(CommandResult message) {
		eventDispatcher.dispatchImage(this, message.getLength(), message.getData());
	}

	private void handleImageGraphics(CommandResult message) {
		try {
			// Any decoding or dispatch exception is swallowed, so listeners get nothing for that
			// frame.
			final String xml = new String(message.getData(), charset.name());
			eventDispatcher.dispatchImageGraphics(this, message.getLength(), xml);
		} catch (Exception e) {
		}
	}

	private void handleReadString(CommandResult message) {
		// Must agree with onDataReceived: only when this flag is set is a READ_STRING body read,
		// so otherwise only the header text is available.
		if (readStringAsText) {
			try {
				final String dataStr = new String(message.getData(), charset.name());
				eventDispatcher.dispatchReadString(this, message.getLength(), dataStr);
			} catch (Exception e) {
			}
		} else {
			eventDispatcher.dispatchReadString(this, message.getLength(), message.getText());
		}
	}

	private void handleStatusEvent(CommandResult message) {
		try {
			final String xml = new String(message.getData(), charset.name());

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// Reject DOCTYPE declarations where the parser supports it (prevents external entities)
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
			}
			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(xml)));
			XPathFactory xpf = XPathFactory.newInstance();
			XPath xpath = xpf.newXPath();
			// Evaluated from the document node, so it matches only when the root element is named
			// event.
			String expression = "event/connection/status";
			Node node = (Node) xpath.evaluate(expression, doc, XPathConstants.NODE);

			if (node != null) {
				// Matched case-insensitively with a fixed locale. Any other value, or a missing
				// status node, is forwarded below as the raw status XML.
				if ("online".equals(node.getTextContent().toLowerCase(Locale.US))) {
					eventDispatcher.dispatchOnline(this);
					return;
				} else if ("offline".equals(node.getTextContent().toLowerCase(Locale.US))) {
					eventDispatcher.dispatchOffline(this);
					return;
				}
			}

			eventDispatcher.dispatchStatusEvent(this, xml);
		} catch (Exception e) {
		}
	}

	private void handleTrainingResult(CommandResult message) {
		eventDispatcher.dispatchTrainingResult(this, message.getText());
	}

	private void handleXmlResult(CommandResult message) {
		try {
			final String xml = new String(message.getData(), charset.name());
			eventDispatcher.dispatchXmlResult(this, message.getLength(), xml);
		} catch (Exception e) {
		}
	}

	private void handleXmlStatistics(CommandResult message) {
		try {
			final String xml = new String(message.getData(), charset.name());
			eventDispatcher.dispatchXmlStatistics(this, xml);
		} catch (Exception e) {
		}
	}

	/**
	 * Queues the command information. The background thread will take the information and will send it to the reader.
	 */
	private void queueCommand(String commandName, byte[] data, int timeoutMs, boolean expectsBinaryData, CommandCallback resultCallback) {

		// Commands are silently dropped unless fully Connected, and their callback is never
		// invoked. During the connect handshake sendCommandAndWait is used instead.
		if (getState() != ConnectionState.Connected) {
			return;
		}
		CommandInfo command = new CommandInfo(this, nextCommandId(), commandName, data, timeoutMs, expectsBinaryData, resultCallback);
		log("sendCommandImpl", String.format("Queuing command (%d) for execution (%s)", command.getCommandId(), commandName));
		// The actual write happens later on the connection's writer executor, keeping wire writes
		// ordered.
		if (transport.getConnection() != null) {
			transport.getConnection().runOnWriterExecutor(new WriterTask(command));
		}
	}

	private class WriterTask implements Runnable {
		private CommandInfo command;

		@Override
		public void run() {

			// The command is registered as pending before its header goes to the wire, so a reply
			// that is read while the write returns finds it. A failed write removes and fails it.
			pendingCommands.put(command.getCommandId(), command);
			Exception commandException = writeCommand();
			if (commandException != null) {
				log("WriterTask.run", String.format("Command \"%s\" [#%d] could not be sent.", command.getCommandName(), command.getCommandId()));
				pendingCommands.remove(command.getCommandId());
				command.fail(commandException);
			} else {
				try {
					// The timeout is used as the delay in milliseconds before the command itself
					// runs. After cancelPendingAndShutdown the scheduler rejects this, and the
					// rejection is only logged.
					commandScheduler.schedule(command, command.getTimeoutMs(), TimeUnit.MILLISECONDS);
				} catch (Exception e) {
					log("WriterTask.writeCommand", "Failed to schedule command" + e.toString());
				}
			}
		}

		private WriterTask(CommandInfo command) {
			this.command = command;
		}

		private Exception writeCommand() {

			try {
				// Header layout is "||0:<id>;1[;<clientId>]><command>\r\n". For example, id 7, no
				// client id and command "GET DEVICE.TYPE" give "||0:7;1>GET DEVICE.TYPE\r\n". With
				// client id "abc" the prefix becomes "||0:7;1;abc>".
				String commandStr = String.format("||0:%s;1%s>%s\r\n",
						command.getCommandId(),
						(clientId == null || clientId.isEmpty() ? "" : ";" + clientId),
						command.getCommandName());

				Connection conn = transport.getConnection();
				if (conn != null) {
					log("WriterTask.writeCommand", String.format("Sending command [#%d] to wire: ", command.getCommandId()) + commandStr.replace("\r\n", ""));
					byte[] buffer = commandStr.getBytes(charset);

					if (!conn.writeBytesSync(buffer, 0, buffer.length))
						throw new IOException("Command write has failed");

					if (command.getPayload() != null) {
						// With the default 4096-byte chunk, a 10000-byte payload goes out as
						// writes of 4096, 4096 and 1808 bytes.
						if (chunkSize != -1) {
							byte[] payloadChunk = new byte[chunkSize];
							ByteArrayInputStream inputStream = new ByteArrayInputStream(command.getPayload());
							int length;
							while ((length = inputStream.read(payloadChunk)) > 0) {
								if (!conn.writeBytesSync(payloadChunk, 0, length)) {
									throw new IOException("Command binary data write has failed");
								}
							}
							inputStream.close();
						} else {
							if (!conn.writeBytesSync(command.getPayload(), 0, command.getPayload().length)) {
								throw new IOException("Command binary data write has failed");
							}
						}
					}
				}
			} catch (Exception e) {
				return e;
			}

			return null;
		}
	}

	private CommandResult sendCommandAndWait(String commandString, byte[] data, int timeoutMs, boolean expectsBinaryContent) throws Exception {

		// Unlike queueCommand this also accepts Connecting, because the connect handshake runs
		// before the state becomes Connected. Returns null in any other state.
		if (getState() != ConnectionState.Connecting && getState() != ConnectionState.Connected) {
			return null;
		}

		CommandInfo commandInfo = new CommandInfo(this, nextCommandId(), commandString, data, timeoutMs, expectsBinaryContent, null);

		if (transport.getConnection() != null) {
			transport.getConnection().runOnWriterExecutor(new WriterTask(commandInfo));
		}

		// A failure recorded in the result, such as an error status mapped in
		// processCommandResponse, is rethrown to the caller.
		CommandResult result = commandInfo.awaitResult(timeoutMs);
		if (result.getError() != null) {
			throw result.getError();
		}
		return result;
	}

	/**
	 * Gets the current connection logger to the device.
	 * @return Current connection logger.
	 */
	TrafficLogger getLogger() {
		return logger;
	}

	/**
	 * Returns a map of command ids and information of commands pending execution.
	 * @return Reference to map of all pending commands to be executed by the reader.
	 */
	Map<Integer, CommandInfo> getPendingCommands() {
		return pendingCommands;
	}

	/**
	 * Indicates whether there is an active connection with the reader.
	 * @return A boolean with the flag of the connection status. True if there is an active connection, false otherwise.
	 */
	public boolean isConnected() {
		return state == ConnectionState.Connected;
	}

	/**
	 * Processes data received from the reader.
	 *
	 * Binary body data is stored in chunks; all other data is passed to the parser byte by byte.
	 * The end result is a message containing the header information, and message data.
	 *
	 * @param data - The data to be parsed.
	 */
	public void onDataReceived(final byte[] data) {

		// Loops until every byte of the buffer is consumed. A single buffer may end one frame,
		// hold several frames, or supply only part of a body.
		for (int i = 0; ; i++) {

			byte b;

			if (parser.getState() == ResponseParser.ParserState.BINARY_DATA) {

				// Body bytes are copied in bulk rather than fed to the parser. For example, with a
				// 10000-byte body, 4000 bytes already stored and 8000 bytes left in the buffer,
				// 6000 are copied and the frame completes. The remaining 2000 bytes are then
				// parsed as the start of the next header.
				int bytesLeft = parser.getBodyLength() - parser.getMessage().getBody().size();
				int length;

				log("ParserTask.run", "Processing binary data chunk. Data left: " + bytesLeft);

				if (data.length - i < bytesLeft) {
					// Copy the rest of the buffer
					length = data.length - i;
					log("ParserTask.run", "We have less bytes than we need, storing " + length + " bytes.");
					parser.appendBody(data, i, length);
					i += length;

				} else {
					// Copy only the missing content
					length = bytesLeft;
					log("ParserTask.run", "We have more bytes than we need, storing " + length + " bytes.");
					parser.appendBody(data, i, length);
					i += length;
					eventDispatcher.dispatchProgress(this, DataDirection.Incoming, parser.getBodyLength(), parser.getBodyLength());

					handleFrame(parser.getMessage());
					parser.reset();
				}
			}

			// After the bulk copy, i points at the first unconsumed byte, or equals data.length
			// when the buffer is used up.
			if (i < data.length) {

				b = data[i];
				parser.processByte(b);
				// Bytes the parser cannot place in a DMCC frame are passed to the byte listeners
				// unchanged.
				if (parser.getState() == ResponseParser.ParserState.ERROR) {
					eventDispatcher.dispatchByte(this, b);
				}

				// The header is complete here, and the body length must be fixed before startBody.
				// For bodied statuses the header text holds the length in bytes. Non-numeric text
				// throws NumberFormatException to the caller.
				if (parser.getState() == ResponseParser.ParserState.FOOTER_LF) {
					parser.setBodyLength(0);

					boolean expectsTextBinaryData = false;

					switch (parser.getMessage().getStatus()) {
						case XML_RESULT:
						case XML_STATISTICS:
						case IMAGE:
						case IMAGE_GRAPHICS:
						case CODE_QUALITY_DATA:
						case STATUS_EVENT:
							expectsTextBinaryData = true;
							break;

						case READ_STRING:
							if (readStringAsText) {
								expectsTextBinaryData = true;
							}
							break;
					}

					if (expectsTextBinaryData) {
						parser.setBodyLength(Integer.parseInt(parser.getMessage().getText()));

					} else if (parser.getMessage().getStatus() == StatusCode.NO_ERROR) {
						// normal successful reply
						CommandInfo commandInfo = pendingCommands.get(parser.getMessage().getCommandId());
						if (commandInfo != null) {
							if (commandInfo.expectsBinaryData()) {
								parser.setBodyLength(Integer.parseInt(parser.getMessage().getText()));
							}
						}
					}
					parser.startBody(parser.getBodyLength());

					if (parser.getState() == ResponseParser.ParserState.BINARY_DATA) {
						eventDispatcher.dispatchProgress(this, DataDirection.Incoming, parser.getBodyLength(), 0);
					}
				}

				// Throttles progress events by buffer position. Most body bytes are consumed in
				// bulk above, so this only fires in the iteration that enters the body.
				if (parser.getState() == ResponseParser.ParserState.BINARY_DATA && i % 4096 == 0) {
					eventDispatcher.dispatchProgress(this, DataDirection.Incoming, parser.getBodyLength(), parser.getMessage().getBody().size());
				}

				// Frames with no body, or whose body the parser consumed itself, end here rather
				// than in the bulk-copy branch.
				if (parser.getState() == ResponseParser.ParserState.AT_MESSAGE_END) {

					if (parser.getBodyLength() > 0) {
						eventDispatcher.dispatchProgress(this, DataDirection.Incoming, parser.getBodyLength(), parser.getBodyLength());
					}

					handleFrame(parser.getMessage());
					parser.reset();
				}
			} else {
				return;
			}
		}
	}

	/**
	 * Sends a command request to the device.
	 *
	 * @param commandString Command's name and parameters.
	 */
	public void sendCommand(String commandString) {
		queueCommand(commandString, null, timeoutMs, false, null);
	}

	/**
	 * Sends a command request to the device. The callback receives the result.
	 *
	 * @param commandString Command's name and parameters.
	 * @param callback Result of commands executed in background.
	 */
	public void sendCommand(String commandString, CommandCallback callback) {
		queueCommand(commandString, null, timeoutMs, false, callback);
	}

	/**
	 * Queues a command with an optional binary payload to send it to the reader.
	 */
	public void sendCommandWithData(String commandString, byte[] data, int timeoutMs, boolean expectsBinaryData, CommandCallback resultCallback) {
		queueCommand(commandString, data, timeoutMs, expectsBinaryData, resultCallback);
	}

	/**
	 * Sets the command logger for this connection instance to the reader.
	 * @param logger Reference to the logger object to be used.
	 */
	public void setLogger(TrafficLogger logger) {
		this.logger = logger;
	}

	/**
	 * Connects to the device.
	 */
	public boolean connect() {

		// The check and the move to Connecting happen together, so only one caller can start a
		// connect. Every other state returns false.
		synchronized (state) {
			if (state != ConnectionState.Disconnected) {
				return false;
			}
			state = ConnectionState.Connecting;
		}

		// clean up any previous pending commands
		pendingCommands.clear();
		final DmccConnection connection = this;

		Runnable task = new Runnable() {

			@Override
			public void run() {

				// The parser and schedulers are created on the connect thread, before any
				// handshake command is sent.
				parser = new ResponseParser(getLogger());
				commandScheduler = Executors.newScheduledThreadPool(0);
				batteryScheduler = Executors.newSingleThreadScheduledExecutor();

				try {

					try {
						sendCommandAndWait("SET COM.DMCC-RESPONSE 1", null, 5000, false);
					} catch (Exception e) {
						log("Connect", String.format("Command failed: SET COM.DMCC-RESPONSE 1 (%s)", e.getMessage()));
						// Failures of the DMCC response and header settings abort the connection.
						// Later handshake steps only log their failure and continue.
						throw e;
					}

					try {
						sendCommandAndWait("SET COM.DMCC-HEADER 1", null, 5000, false);
					} catch (Exception e) {
						log("Connect", String.format("Command failed: SET COM.DMCC-HEADER 1 (%s)", e.getMessage()));
						throw e;
					}

					try {
						// If setResultTypes was never called, resultTypes is null. This step then
						// fails and is only logged.
						setResultTypesAndWait(resultTypes);
					} catch (Exception e) {
						log("Connect", String.format("Command failed: SetResultTypes (%s)", e.getMessage()));
					}

					try {
						sendCommandAndWait("SET COM.DMCC-EVENT 255", null, 5000, false);
					} catch (Exception e) {
						log("Connect", String.format("Command failed: SET COM.DMCC-EVENT 255 (%s)", e.getMessage()));
					}

					try {
						sendCommandAndWait("SET IMAGE.SIZE 1", null, 5000, false);
					} catch (Exception e) {
						log("Connect", String.format("Command failed: SET IMAGE.SIZE 1 (%s)", e.getMessage()));
					}

					try {
						sendCommandAndWait("SET IMAGE.FORMAT 1", null, 5000, false);
					} catch (Exception e) {
						log("Connect", String.format("Command failed: SET IMAGE.FORMAT 1 (%s)", e.getMessage()));
					}

					if (bufferSend) {
						try {
							sendCommandAndWait("COM.BUFFER-START-SEND", null, 5000, false);
						} catch (Exception e) {
							log("Connect", String.format("Action failed: COM.BUFFER-START-SEND (%s)", e.getMessage()));
						}
					}

					// A non-forced disconnect during Connecting only marks the state
					// Disconnecting. This thread then completes the teardown and sends the
					// disconnected event.
					if (getState() == ConnectionState.Disconnecting || getState() == ConnectionState.Disconnected) {
						state = ConnectionState.Disconnected;
						cancelPendingAndShutdown();
						eventDispatcher.dispatchDisconnected(connection);
						return;
					}

					if (batteryReporting) {
						// The first report is sent 30 seconds after connecting, then every 30
						// seconds.
						batteryTask = batteryScheduler.scheduleAtFixedRate(new BatteryReportTask(), 30000, 30000, TimeUnit.MILLISECONDS);
					}

				} catch (Exception e) {

					state = ConnectionState.Disconnected;
					cancelPendingAndShutdown();
					eventDispatcher.dispatchFailure(connection, e);
					return;
				}

				// Connected is set only after the whole handshake, so queueCommand rejects
				// commands until this point.
				state = ConnectionState.Connected;
				eventDispatcher.dispatchConnected(connection);
				return;
			}
		};

		new Thread(task).start();
		return true;
	}

	/**
	 * Fails all pending commands and shuts down the battery and command schedulers.
	 */
	private void cancelPendingAndShutdown() {

		// Complete all pending commands with an error.
		synchronized (pendingCommands) {
			// Iterating a synchronized map requires holding its lock. Every waiting command is
			// failed with code 0 rather than left to time out.
			for (CommandInfo info : pendingCommands.values()) {
				info.fail(new NotFoundException(info.getCommandName(), 0));
			}
			pendingCommands.clear();
		}

		if (batteryScheduler != null)
			batteryScheduler.shutdown();

		if (commandScheduler != null) {
			commandScheduler.shutdown();
		}
	}

	/**
	 * Terminates the connection with the reader.
	 *
	 * @param forcedDisconnect - whether to also shut down while the connection is still being established.
	 */
	public void disconnect(boolean forcedDisconnect) {

		log("disconnect", "Disconnect called state: " + state);
		// Repeated calls, and calls after disconnection, return without sending a second
		// disconnected event.
		synchronized (state) {
			if (state == ConnectionState.Disconnected || state == ConnectionState.Disconnecting) {
				return;
			}

			ConnectionState previousState = state;
			state = ConnectionState.Disconnecting;

			// Teardown is left to the connect thread; see the state check after its handshake.
			if (previousState == ConnectionState.Connecting && !forcedDisconnect) {
				return;
			}
			log("disconnect", "Disconnecting...");
		}

		if (batteryReporting) {
			if (batteryTask != null) {
				// false lets a report already running finish.
				batteryTask.cancel(false);
			}
		}

		cancelPendingAndShutdown();

		state = ConnectionState.Disconnected;
		eventDispatcher.dispatchDisconnected(this);
	}

	/**
	 * Sends the list of read types to the reader. Sends a DMCC command SET DATA.RESULT-TYPE.
	 *
	 * @param readtypes An EnumSet of read types to be activated in the DMCC communication
	 */
	public void setResultTypes(EnumSet<ReadType> readtypes) {
		// The command is dropped unless Connected, but the types are stored anyway and applied by
		// the next connect handshake.
		sendCommand("SET DATA.RESULT-TYPE " + resultTypeMask(readtypes), null);
		resultTypes = readtypes;
	}

	private void setResultTypesAndWait(EnumSet<ReadType> readtypes) throws Exception {
		sendCommandAndWait("SET DATA.RESULT-TYPE " + resultTypeMask(readtypes), null, 5000, false);
		resultTypes = readtypes;
	}

	/**
	 * Allows to attach a listener of XML statistics received in this connection instance.
	 *
	 * @param errorListener A reference to the error listener object.
	 */
	public void addErrorListener(ErrorListener errorListener) {
		eventDispatcher.registerErrorListener(errorListener);
	}

	/**
	 * Allows to attach a listener for disconnection events of a current connection.
	 *
	 * @param disconnectedListener Reference to a disconnected listener object.
	 */
	public void addDisconnectedListener(DisconnectedListener disconnectedListener) {
		eventDispatcher.registerDisconnectedListener(disconnectedListener);
	}

	/**
	 * Allows to attach a listener for failure events of a current connection.
	 * @param failureListener Instance of a failure listener.
	 */
	public void addFailureListener(FailureListener failureListener) {
		eventDispatcher.registerFailureListener(failureListener);
	}

	/**
	 * Allows to attach a listener for connection events of a current connection.
	 *
	 * @param connectedListener Instance of a connected listener.
	 */
	public void addConnectedListener(ConnectedListener connectedListener) {
		eventDispatcher.registerConnectedListener(connectedListener);
	}

	/**
	 * Allows to attach a listener for binary data received in this connection instance.
	 * 
	 * @param binaryListener For tracing binary content.
	 */
	public void addBinaryListener(BinaryListener binaryListener) {
		eventDispatcher.registerBinaryListener(binaryListener);
	}

	public void removeBinaryListener(BinaryListener binaryListener) {
		eventDispatcher.unregisterBinaryListener(binaryListener);
	}

	/**
	 * Allows to attach a listener for the bytes received outside DMCC frames.
	 *
	 * @param byteListener Instance of a byte listener.
	 */
	public void addByteListener(ByteListener byteListener) {
		eventDispatcher.registerByteListener(byteListener);
	}

	/**
	 * Allows to attach a listener for code quality data received in this connection instance.
	 * @param codeListener Instance of a code quality data listener.
	 */
	public void addCodeListener(CodeListener codeListener) {
		eventDispatcher.registerCodeListener(codeListener);
	}

	/**
	 * Allows to attach a listener for XML results received in this connection instance.
	 *
	 * @param imageListener For tracing result content.
	 */
	public void addImageListener(ImageListener imageListener) {
		eventDispatcher.registerImageListener(imageListener);
	}

	public void removeImageListener(ImageListener imageListener) {
		eventDispatcher.unregisterImageListener(imageListener);
	}

	/**
	 * Allows to attach a listener for text decoded by the reader.
	 *
	 * @param readListener Reference to the instance of a read data listener.
	 */
	public void addReadListener(ReadListener readListener) {
		eventDispatcher.registerReadListener(readListener);
	}

	public void removeReadListener(ReadListener readListener) {
		eventDispatcher.unregisterReadListener(readListener);
	}

	/**
	 * Allows to attach a listener for image graphics (SVG) of the current connection.
	 *
	 * @param statisticsListener Instance of a statistics data listener.
	 */
	public void addStatisticsListener(StatisticsListener statisticsListener) {
		eventDispatcher.registerStatisticsListener(statisticsListener);
	}

	public void removeStatisticsListener(StatisticsListener statisticsListener) {
		eventDispatcher.unregisterStatisticsListener(statisticsListener);
	}

	/**
	 * Allows to attach a listener for status information of the current connection.
	 * @param statusListener Instance of a connection status listener.
	 */
	public void addStatusListener(StatusListener statusListener) {
		eventDispatcher.registerStatusListener(statusListener);
	}

	public ConnectionState getState() {
		return state;
	}

	// Battery Reporting
	private class BatteryReportTask implements Runnable {
		@Override
		public void run() {
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// Registering a null receiver returns the current sticky battery intent without
			// keeping a registration.
			Intent batteryStatus = context.registerReceiver(null, ifilter);
			int batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int batteryScale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			// For example, level 45 and scale 50 give 90. If both extras are missing, -1 / -1
			// gives 100.
			int batteryPercent = (int) ((batteryLevel / (float) batteryScale) * 100);

			String command = "SET MOBILE-DEVICE.BATTERY-STATE " + batteryPercent;
			// Goes through queueCommand, so reports are dropped whenever the state is not
			// Connected.
			sendCommand(command);

			log(BatteryReportTask.class.getSimpleName(), "Reporting Battery Percent: " + batteryPercent);
		}
	}

	/**
	 * Gets the handler instance for this connection
	 * @return The handler associated with the connection instance
	 */
	Handler getMainHandler() {
		return mainHandler;
	}


}
