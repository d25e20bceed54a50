/*
 * Tests the connector's live mode against a PolygonServer websocket server on a free local port,
 * built with the key "key" and FRAMES. runConnector drives the connector alone on a thread of its
 * own, queuing each passed-on message or failure in inbound. startServiceAndGet runs the whole
 * service with the connector bound. Each test starts its own server, and stop shuts down the
 * engine, the connector and the server and removes the datafye. properties, so every test counts
 * connections from zero.
 */
package com.nv.datafye.polygon.quote.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.neeve.aep.AepEngine;
import com.neeve.sma.MessageView;
import com.neeve.sma.spi.connector.Connector;
import com.nv.datafye.polygon.quote.AbstractClient;
import com.nv.datafye.roe.GetLiveTopOfBookQuotesRequestMessage;
import com.nv.datafye.roe.Market;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.enums.Opcode;
import org.java_websocket.handshake.ClientHandshake;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.PolygonServer;

class LiveFeedTest {
	/**
	 * One quote event in the feed's short field names. The expected mapping below turns bs 3 and
	 * as 2 into sizes 300 and 200, t into exchangeTimestamp, q into sequenceNumber and z 3 into
	 * tape Nasdaq.
	 */
	private static final String AAPL = "{\"ev\":\"Q\",\"sym\":\"AAPL\",\"bx\":12,\"bp\":189.5,\"bs\":3,\"ax\":11,\"ap\":189.52,\"as\":2,\"c\":1,\"i\":[604],\"t\":1000,\"q\":101,\"z\":3}";
	/**
	 * Three frames: a status event with two quotes, then an empty frame, then one quote. Only the
	 * AAPL, MSFT and IBM quotes are expected to be passed on, in that order.
	 */
	private static final List<String> FRAMES = List.of("[{\"ev\":\"status\",\"status\":\"info\",\"message\":\"m\"}," + AAPL
			+ ",{\"ev\":\"Q\",\"sym\":\"MSFT\",\"bp\":411.2,\"i\":[],\"z\":1}]", "",
			"[{\"ev\":\"Q\",\"sym\":\"IBM\",\"bp\":250.1,\"i\":[1,12],\"z\":2}]");

	private final AtomicInteger connections = new AtomicInteger();
	private PolygonServer server;
	private AepEngine engine;
	private Main connector;
	private Thread runner;
	private final BlockingQueue<Object> inbound = new LinkedBlockingQueue<>();

	@BeforeEach
	void startServer() throws Exception {
		int port;
		// Binds port 0 to learn a free port, then closes the socket so the server can take that
		// port.
		try(ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = new PolygonServer(port, "key", FRAMES) {
			// Counts each websocket connection that opens before the server handles it.
			@Override
			public void onOpen(WebSocket connection, ClientHandshake handshake) {
				connections.incrementAndGet();
				super.onOpen(connection, handshake);
			}
		};
		server.start();
		System.setProperty("datafye.polygon.apikey", "key");
		System.setProperty("datafye.polygon.quote.connector.feed.url", "ws://127.0.0.1:" + port + "/stocks");
	}

	@AfterEach
	void stop() throws Exception {
		if(engine != null)
			engine.stop();
		if(connector != null)
			connector.close();
		server.stop(1000);
		System.getProperties().keySet().removeIf(name -> name.toString().startsWith("datafye."));
	}

	/** Runs the connector on its own, handing what it passes on, messages and failures, to inbound. */
	private void runConnector() throws Exception {
		connector = new Main();
		connector.open(new Properties());
		runner = new Thread(() -> {
			try {
				connector.run(new Connector.BindingCallback() {
					public void processInbound(MessageView message, int flags, long originTs, long preWireTs,
							long postWireTs, long preDeserializeTs, Object attachment) {
						// Messages are queued as JSON strings and failures as the Throwable
						// itself, so tests tell them apart by content.
						inbound.add(message.toString());
					}

					public void fail(Throwable error) {
						inbound.add(error);
					}
				});
			}
			catch(Exception e) {
				// An exception thrown out of run also lands in inbound, after which the thread
				// ends.
				inbound.add(e);
			}
		});
		runner.start();
	}

	private Object next() throws InterruptedException {
		// Returns null when nothing arrives within 10 seconds.
		return inbound.poll(10, TimeUnit.SECONDS);
	}

	/** Starts the service with the connector and asks it for the symbols until the first is quoted, or for 5 s. */
	private String startServiceAndGet(String... symbols) throws Exception {
		engine = new AepEngine("datafye-polygon-quote", new com.nv.datafye.polygon.quote.Main());
		engine.bind("datafye-polygon-quote", new Main());
		engine.start();
		AbstractClient client = new AbstractClient("datafye-polygon-quote", "test-client", 1) {
		};
		GetLiveTopOfBookQuotesRequestMessage request = GetLiveTopOfBookQuotesRequestMessage.create();
		request.setMarket(Market.SIP);
		request.setSymbols(symbols);
		String reply = "";
		// Makes up to 50 tries 100 ms apart, about 5 seconds in all, and stops once the reply
		// names the first symbol. The sleep runs after each try, in the update clause.
		for(int tries = 0; tries < 50 && !reply.contains("\"" + symbols[0] + "\""); tries++, Thread.sleep(100))
			reply = client.getLiveTopOfBookQuotes(request).toJsonString();
		return reply;
	}

	@Test
	void eachQuoteOfEachFrameIsPassedOnMapped() throws Exception {
		runConnector();
		// The event's t of 1000 lands in exchangeTimestamp, and sipTimestamp stays 0.
		assertEquals("{\"symbol\":\"AAPL\",\"bidExchangeID\":12,\"bidPrice\":189.5,\"bidSize\":300,\"askExchangeID\":11,"
				+ "\"askPrice\":189.52,\"askSize\":200,\"sipTimestamp\":0,\"exchangeTimestamp\":1000,\"sequenceNumber\":101,"
				+ "\"tape\":\"Nasdaq\",\"condition\":1,\"indicators\":[604]}", next());
		// MSFT has no sizes or times; z 1 gives NYSE, and an empty i gives an empty indicators
		// array.
		assertTrue(next().toString().matches(".*\"MSFT\".*\"tape\":\"NYSE\".*\"indicators\":\\[\\]}"));
		assertTrue(next().toString().matches(".*\"IBM\".*\"tape\":\"AMEX\".*\"indicators\":\\[1,12\\]}"));
	}

	@Test
	void fragmentsAreJoinedAndABadFrameFailsAlone() throws Exception {
		runConnector();
		// Skips the three quotes that FRAMES produces.
		for(int frame = 0; frame < 3; frame++)
			next();
		WebSocket connection = server.getConnections().iterator().next();
		// The two fragments make up one text message, which the connector must join before parsing
		// it.
		connection.sendFragmentedFrame(Opcode.TEXT, ByteBuffer.wrap("[{\"ev\":\"Q\",".getBytes(StandardCharsets.UTF_8)), false);
		connection.sendFragmentedFrame(Opcode.TEXT, ByteBuffer.wrap("\"sym\":\"FRAG\"}]".getBytes(StandardCharsets.UTF_8)), true);
		// A lone object instead of an array is reported as a failure, but it does not stop the
		// feed. The following frame still yields NEXT, and its T event is not passed on.
		connection.send(AAPL);
		connection.send("[{\"ev\":\"T\",\"sym\":\"X\",\"c\":[1]},{\"ev\":\"Q\",\"sym\":\"NEXT\"}]");
		assertTrue(next().toString().startsWith("{\"symbol\":\"FRAG\""));
		assertTrue(next().toString().contains("did not start with SOM"));
		assertTrue(next().toString().startsWith("{\"symbol\":\"NEXT\""));
	}

	@Test
	void closeEndsTheFeedAndItsRunner() throws Exception {
		runConnector();
		next();
		// close must end run within 5 seconds and leave the server with no connection.
		connector.close();
		runner.join(5000);
		assertFalse(runner.isAlive());
		assertTrue(server.getConnections().isEmpty());
	}

	@Test
	void theServiceAnswersWithTheLiveQuotes() throws Exception {
		// IBM comes from the last frame and AAPL from the first, so once IBM is quoted both are
		// stored; the reply follows the requested order.
		String reply = startServiceAndGet("IBM", "AAPL");
		assertTrue(reply.matches("\\{\"quotes\":\\[\\{\"symbol\":\"IBM\",.*\\},\\{\"symbol\":\"AAPL\",.*\\}\\]\\}"), reply);
	}

	@Test
	void bounceFeedReconnectsAndSubscribesAgain() throws Exception {
		startServiceAndGet("AAPL");
		assertEquals(1, connections.get());
		// bounce_feed answers done, and a second connection is then awaited for up to 5 seconds.
		assertEquals("done", engine.invoke("bounce_feed"));
		for(int tries = 0; tries < 50 && connections.get() < 2; tries++)
			Thread.sleep(100);
		assertEquals(2, connections.get());
	}

	@Test
	void aWrongKeyLeavesTheFeedUnauthenticated() throws Exception {
		// With a key the server was not built with, no quote is stored during the 5 seconds of
		// gets, and the connector opens no further connection.
		System.setProperty("datafye.polygon.apikey", "wrong");
		assertEquals("{\"quotes\":[]}", startServiceAndGet("AAPL"));
		assertEquals(1, connections.get());
	}
}
