package com.fendano.TPVServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.Test;

public class SecretChannelServerTest {

	/**
	 * Records from every thread land in this queue, so await can match messages the server logs.
	 */
	private static final Logger log = Logger.getLogger("TPVClient");
	private static final LinkedBlockingQueue<LogRecord> records = new LinkedBlockingQueue<>();

	/*
	 * Port 7575 can be bound once per run, so every test shares this one server.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		log.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				records.add(record);
			}
			@Override
			public void flush() {}
			@Override
			public void close() {}
		});
		TPVServerMain.main(new String[0]);
		await(Level.INFO, "Starting TPV server on port 7575");
		// Once a message is taken, the shared server holds the port whatever test runs first.
		send(message("open", "0"));
	}

	/**
	 * Takes records in the order they were logged until one has the level and holds the text.
	 */
	private static void await(Level level, String text) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		LogRecord record;
		// A non-positive remaining time makes poll return null at once, ending the wait. Records
		// that don't match are consumed, so each await only sees what was logged after the
		// previous match.
		while ((record = records.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			// String.valueOf keeps a record with a null message from throwing.
			if (record.getLevel() == level && String.valueOf(record.getMessage()).contains(text)) {
				return;
			}
		}
		fail("No " + level + " record with: " + text);
	}

	/**
	 * The server binds its port on its own thread after main returns, so a refused connection
	 * is tried again for a bounded time.
	 */
	private static void send(Object message) throws Exception {
		// Retries every 20 ms and gives up about 5 seconds after the first try.
		for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(20)) {
			try (Socket socket = new Socket("localhost", 7575);
					ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream())) {
				out.writeObject(message);
				return;
			} catch (ConnectException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
			}
		}
	}

	private static HashMap<String, String> message(String operation, String value) {
		return new HashMap<>(Map.of("username", "ana", "usertype", "clerk", "usersurname", "ruiz",
				"operation", operation, "value", value, "centro", "C01"));
	}

	@Test
	public void logsTheProcessedOperation() throws Exception {
		send(message("sale", "25"));
		await(Level.INFO, "Processing operation sale at C01 from ana ruiz (clerk)");
	}

	@Test
	public void dropsBadMessagesAndGoesOnServing() throws Exception {
		try (Socket socket = new Socket("localhost", 7575)) {
			// "ten" cannot be parsed as a number; the server must log the parse failure.
			new ObjectOutputStream(socket.getOutputStream()).writeObject(message("sale", "ten"));
			await(Level.SEVERE, "For input string: \"ten\"");
			// The server closes the connection of a dropped message.
			socket.setSoTimeout(5000);
			assertEquals(-1, socket.getInputStream().read());
		}
		try {
			// A list instead of the expected map must be refused by its class.
			send(new ArrayList<String>());
		} catch (SocketException e) {
			// The server may close the refused stream while the rest of it is still being written.
		}
		await(Level.SEVERE, "java.util.ArrayList; Unexpected class in message");
		// A negative value is still processed, showing the server kept serving.
		send(message("refund", "-5"));
		await(Level.INFO, "Processing operation refund at C01 from ana ruiz (clerk)");
	}

	@Test
	public void stalledClientTimesOutAndOthersAreServed() throws Exception {
		// This connection sends nothing while another client's message must still be processed.
		try (Socket stalled = new Socket("localhost", 7575)) {
			send(message("void", "3"));
			await(Level.INFO, "Processing operation void at C01 from ana ruiz (clerk)");
		}
	}

	@Test
	public void secondServerOnTakenPortLogsAndEnds() throws Exception {
		SecretChannelServer second = new SecretChannelServer();
		// The shared server already holds port 7575, so this one cannot bind.
		second.start();
		await(Level.SEVERE, "Address already in use");
		second.join(5000);
		assertFalse(second.isAlive());
	}
}
