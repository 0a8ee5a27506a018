/*
 * Connects a result reader to Android broadcasts. startReading configures the connection for XML,
 * image and image-graphics results and attaches a new ResultReader that runs on a single-thread
 * executor. Each completed ResultList is turned into bundles, and the first bundle is broadcast
 * from the handler's thread.
 */
package com.solvilio.mxconnect.result.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import app.log.Log2;

import com.solvilio.mxconnect.connection.DmccConnection;
import com.solvilio.mxconnect.connection.ReadType;
import com.solvilio.mxconnect.result.model.ResultItem;
import com.solvilio.mxconnect.result.model.ResultList;
import com.solvilio.mxconnect.result.model.ResultReader;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class ResultBroadcaster implements ResultReader.ResultListener {
	private Context context;
	private DmccConnection connection;
	private EnumSet<ReadType> readTypes = EnumSet.of(
            ReadType.READ_XML, ReadType.IMAGE, ReadType.IMAGE_GRAPHICS);
	private Executor executor;
	private Handler handler;
	private ResultReader reader;

	public ResultBroadcaster(Context context, DmccConnection connection)
	{
		this.context = context;
		this.connection = connection;
		executor = Executors.newSingleThreadExecutor();
		// Handler() binds to the Looper of the constructing thread, so the broadcaster must be
		// built on a thread that has one; broadcasts are sent on that thread.
		handler = new Handler();
	}

	private void sendResultBroadcast(Bundle resultBundle) {
		Intent intent = new Intent("com.solvilio.mxconnect.action.READ_RESULT_RECEIVED");
		intent.putExtras(resultBundle);
		context.sendBroadcast(intent);
	}

	@Override
	public void onResultsReady(ResultList resultList) {
        ResultParser resultParser = new ResultParser();
		// Parsing runs on the thread that delivers the results; only the sending is posted to the
		// handler.
		final List<Bundle> bundles = resultParser.parseResults(resultList);
		handler.post(new Runnable() {
			@Override
			public void run() {

			    // If there is at least one bundle, send the first one.
				if ( bundles.size() > 0 ) {
					try {
						sendResultBroadcast(bundles.get(0));
					}
					catch ( Exception ex ) {
						Log2.debug("Failed to send main result intent: %s", ex.toString());
					}
				}
			}
		});
	}

	@Override
	public void onItemReady(ResultItem resultItem) {

	}

	public void stopReading()
	{
		if ( reader != null )
			reader.stop();
	}

	public void startReading() {
		// A connect after a failed one starts reading again: the old reader would double results.
		stopReading();
		// Image and graphics types are requested so that ResultParser can attach image bytes and
		// graphics text to each read bundle.
		connection.setResultTypes(readTypes);
		reader = new ResultReader(connection, readTypes, executor);
		reader.setListener(this);
	}

}
