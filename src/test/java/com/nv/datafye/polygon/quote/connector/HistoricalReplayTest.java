/*
 * Tests the connector's historical mode, which reads a day's log of serialized messages from the
 * history location and replays its quotes from 09:30 New York time on. Replay is paced by the
 * quotes' SIP timestamps, or by a configured rate. configure sets the API key, the historical
 * type, the day and the temporary history folder as system properties before each test, and clear
 * removes every datafye. property afterwards. The timing tests run a whole engine and record
 * stream arrivals; the error tests call the connector's open and run directly.
 */
package com.nv.datafye.polygon.quote.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.neeve.aep.AepEngine;
import com.neeve.sma.MessageView;
import com.neeve.sma.SmaPermanentException;
import com.neeve.sma.spi.connector.Connector;
import com.nv.datafye.polygon.quote.messages.PolygonQuoteMessage;
import com.nv.datafye.roe.EODMessage;
import com.nv.datafye.roe.Market;
import com.nv.datafye.roe.SubscribeLiveTopOfBookQuotesRequestMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HistoricalReplayTest {
	/**
	 * Prefix of the connector's feed settings, which are read from system properties.
	 */
	private static final String PREFIX = "datafye.polygon.quote.connector.feed.";
	/** 09:30 New York time on 2026-03-02, in nanoseconds. */
	private static final long START = ZonedDateTime.of(2026, 3, 2, 9, 30, 0, 0, ZoneId.of("America/New_York"))
			.toInstant().toEpochMilli() * 1000000L;
	/**
	 * One millisecond in nanoseconds, the unit sipTimestamp uses here; for example, 400 * MS is
	 * 400,000,000.
	 */
	private static final long MS = 1000000L;

	@TempDir
	Path history;
	private AepEngine engine;
	private final BlockingQueue<long[]> arrivals = new LinkedBlockingQueue<>();

	@BeforeEach
	void configure() {
		// All four settings are needed for a valid setup, and openRefusesAnInvalidConfiguration
		// breaks one of them at a time.
		System.setProperty("datafye.polygon.apikey", "key");
		System.setProperty(PREFIX + "type", "historical");
		System.setProperty(PREFIX + "date", "2026-03-02");
		System.setProperty(PREFIX + "history.location", history.toString());
	}

	@AfterEach
	void clear() throws Exception {
		if(engine != null)
			engine.stop();
		// Also removes properties set inside a test, such as the rate.
		System.getProperties().keySet().removeIf(name -> name.toString().startsWith("datafye."));
	}

	private static PolygonQuoteMessage quote(String symbol, long sipTimestamp) {
		PolygonQuoteMessage message = PolygonQuoteMessage.create();
		// Only symbol, bidPrice and sipTimestamp matter for the replay; the serializer clears the
		// other fields.
		message.serializer(256).symbol(symbol).bidPrice(1.5).sipTimestamp(sipTimestamp).done();
		return message;
	}

	private void writeLog(String date, MessageView... messages) throws Exception {
		// Logs sit in quote/SIP/ and a year folder under the history location, one file per day;
		// mkdirs does nothing when the folder already exists.
		File folder = history.resolve("quote/SIP/2026").toFile();
		folder.mkdirs();
		// Each message gets its own writeObject call, in the order given.
		try(ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(folder, date + ".log")))) {
			for(MessageView message : messages)
				out.writeObject(message);
		}
	}

	/** Starts the service with the connector and subscribes to the symbols, whose stream arrivals are timed. */
	private void replay(String... symbols) throws Exception {
		engine = new AepEngine("datafye-polygon-quote", new com.nv.datafye.polygon.quote.Main());
		// Binds this package's connector Main under the service name, alongside the service's own
		// Main.
		engine.bind("datafye-polygon-quote", new Main());
		engine.addListener("datafye-polygon-quote-stream", message -> {
			// Only quote data starts with {"symbol", so the response to the subscribe is never
			// timed.
			if(message.toString().startsWith("{\"symbol\""))
				arrivals.add(new long[] { System.nanoTime() });
		});
		engine.start();
		SubscribeLiveTopOfBookQuotesRequestMessage subscribe = SubscribeLiveTopOfBookQuotesRequestMessage.create();
		subscribe.setMarket(Market.SIP);
		subscribe.setSymbols(symbols);
		// Subscribes to every symbol, so any quote the replay passes on reaches the stream.
		engine.injectMessage(subscribe);
	}

	private long nextArrival() throws InterruptedException {
		long[] arrival = arrivals.poll(15, TimeUnit.SECONDS);
		// Long.MIN_VALUE is returned when nothing arrives within 15 seconds.
		return arrival == null ? Long.MIN_VALUE : arrival[0];
	}

	@Test
	void replaysTheWindowPacedBySipTimestamps() throws Exception {
		// BEFORE is 1 ns before START, and AFTER is 1 ns past one hour after START. AGAIN, written
		// last, goes back to START + 500 ms.
		writeLog("2026-03-02", quote("BEFORE", START - 1), quote("IN1", START), quote("IN2", START + 400 * MS),
				quote("IN3", START + 800 * MS), quote("AFTER", START + 3600000 * MS + 1), quote("AGAIN", START + 500 * MS));
		replay("BEFORE", "IN1", "IN2", "IN3", "AFTER", "AGAIN");
		long first = nextArrival();
		// The test expects exactly three arrivals, at least 350 and 750 ms after the first. That
		// allows 50 ms under the 400 and 800 ms SIP gaps of IN2 and IN3.
		assertTrue(nextArrival() - first >= 350 * MS);
		assertTrue(nextArrival() - first >= 750 * MS);
		assertNull(arrivals.poll(1, TimeUnit.SECONDS));
	}

	@Test
	void replaysAtTheConfiguredRate() throws Exception {
		// At 4 quotes per second, the three quotes with the same timestamp come 250 ms apart. The
		// third therefore arrives about 500 ms after the first; the test allows 50 ms less.
		System.setProperty(PREFIX + "rate", "4");
		writeLog("2026-03-02", quote("R1", START), quote("R2", START), quote("R3", START));
		replay("R1", "R2", "R3");
		long first = nextArrival();
		nextArrival();
		assertTrue(nextArrival() - first >= 450 * MS);
	}

	@Test
	void aCorruptLogEndsTheReplayWithItsError() throws Exception {
		List<String> errors = List.of("Corrupt historical log", "not in monotonically increasing order");
		// In the first day's log, an EODMessage sits between two quotes. In the next day's log,
		// the second quote is 1 ms earlier than the first.
		writeLog("2026-03-02", quote("IN1", START), EODMessage.create(), quote("IN2", START));
		writeLog("2026-03-03", quote("IN1", START + 86400001 * MS), quote("IN2", START + 86400000 * MS));
		for(int day = 0; day < 2; day++) {
			System.setProperty(PREFIX + "date", "2026-03-0" + (2 + day));
			Main connector = new Main();
			connector.open(new Properties());
			// run must throw; the callback ignores everything it is given.
			Exception error = assertThrows(RuntimeException.class, () -> connector.run(new Connector.BindingCallback() {
				public void processInbound(MessageView message, int flags, long originTs, long preWireTs, long postWireTs,
						long preDeserializeTs, Object attachment) {
				}

				public void fail(Throwable error) {
				}
			}));
			assertTrue(error.getMessage().contains(errors.get(day)), error.getMessage());
		}
	}

	@Test
	void openRefusesAnInvalidConfiguration() throws Exception {
		File file = history.resolve("file").toFile();
		file.createNewFile();
		// Each case changes one setting from a valid configure(): an unknown type, no history
		// location, a location that does not exist, a location that is a file, or no API key.
		String[][] cases = { { PREFIX + "type", "replay" }, { PREFIX + "history.location", null },
				{ PREFIX + "history.location", history.resolve("none").toString() },
				{ PREFIX + "history.location", file.toString() }, { "datafye.polygon.apikey", null } };
		for(String[] setting : cases) {
			configure();
			if(setting[1] == null)
				System.clearProperty(setting[0]);
			else
				System.setProperty(setting[0], setting[1]);
			// open must refuse each case with SmaPermanentException; the setting name labels the
			// case that fails.
			assertThrows(SmaPermanentException.class, () -> new Main().open(new Properties()), setting[0]);
		}
	}
}
