/*
 * Runs the quote service in an engine and checks how injected feed quotes are stored, answered and
 * streamed. Quotes go in through injectMessage and requests through the client. Each streamed
 * message is collected as a JSON string in the stream queue. Each test starts a fresh engine and
 * stops it afterwards, so stored quotes and subscriptions do not carry over from one test to the
 * next.
 */
package com.nv.datafye.polygon.quote;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.neeve.aep.AepEngine;
import com.nv.datafye.polygon.quote.messages.PolygonQuoteMessage;
import com.nv.datafye.roe.GetLiveTopOfBookQuotesRequestMessage;
import com.nv.datafye.roe.Market;
import com.nv.datafye.roe.SubscribeLiveTopOfBookQuotesRequestMessage;
import com.nv.datafye.roe.TrackedSymbolsRequestMessage;
import com.nv.datafye.roe.UnsubscribeLiveTopOfBookQuotesRequestMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class QuoteServiceTest {
	/**
	 * The client used for every request; AbstractClient supplies the get, send and wait methods
	 * called below.
	 */
	static final class Client extends AbstractClient {
		Client() {
			super("datafye-polygon-quote", "test-client", 1);
		}
	}

	private AepEngine engine;
	private final Client client = new Client();
	/**
	 * Receives each message the engine publishes on the stream channel, in publish order, as JSON
	 * through toString.
	 */
	private final BlockingQueue<String> stream = new LinkedBlockingQueue<>();

	@BeforeEach
	void start() throws Exception {
		engine = new AepEngine("datafye-polygon-quote", new Main());
		engine.addListener("datafye-polygon-quote-stream", message -> stream.add(message.toString()));
		engine.start();
	}

	@AfterEach
	void stop() throws Exception {
		engine.stop();
	}

	private void quote(String symbol, double bidPrice) {
		PolygonQuoteMessage message = PolygonQuoteMessage.create();
		// Only symbol, bidPrice and sipTimestamp are set, and the serializer clears the rest. The
		// stored quote therefore has zero sizes, zero exchange IDs, askPrice 0.0 and
		// exchangeTimestamp 0, as quoteJson expects.
		message.serializer(256).symbol(symbol).bidPrice(bidPrice).sipTimestamp(7).done();
		engine.injectMessage(message);
	}

	private static String quoteJson(String symbol, double bidPrice, String market) {
		// Follows QuoteFieldsWithSymbol's field order, and a streamed quote adds market last. For
		// example, quoteJson("AAPL", 1.5, "SIP") ends with
		// "sipTimestamp":7,"exchangeTimestamp":0,"market":"SIP"}.
		return "{\"symbol\":\"" + symbol + "\",\"bidExchangeID\":0,\"bidPrice\":" + bidPrice
				+ ",\"bidSize\":0,\"askExchangeID\":0,\"askPrice\":0.0,\"askSize\":0,\"sipTimestamp\":7,\"exchangeTimestamp\":0"
				+ (market == null ? "}" : ",\"market\":\"" + market + "\"}");
	}

	private String get(Market market, String... symbols) {
		GetLiveTopOfBookQuotesRequestMessage request = GetLiveTopOfBookQuotesRequestMessage.create();
		request.setMarket(market);
		request.setSymbols(symbols);
		return client.getLiveTopOfBookQuotes(request).toJsonString();
	}

	/** Sends the request, then a get so that every quote injected before is handled. */
	private List<String> send(TrackedSymbolsRequestMessage request, Market market, String... symbols) {
		request.setMarket(market);
		request.setSymbols(symbols);
		request.setRequestId("r1");
		client.sendRequest(request, true);
		get(Market.SIP);
		List<String> sent = new ArrayList<>();
		// Takes everything queued so far, in order, including any quotes streamed before the
		// response.
		stream.drainTo(sent);
		return sent;
	}

	@Test
	void storesTheLatestQuoteAndDropsOneWithoutSymbol() {
		quote("AAPL", 1.5);
		quote("AAPL", 2.5);
		quote(null, 3.5);
		// The second AAPL quote replaces the first, and the quote without a symbol stores nothing,
		// so the empty symbol finds no quote. With no error, the null status is left out of the
		// JSON.
		assertEquals("{\"quotes\":[" + quoteJson("AAPL", 2.5, null) + "]}", get(Market.SIP, "AAPL"));
		assertEquals("{\"quotes\":[]}", get(Market.SIP, ""));
	}

	@Test
	void getAnswersTheStoredQuotesOfTheSymbols() {
		quote("AAPL", 1.5);
		quote("MSFT", 2.5);
		// The reply keeps the requested symbol order and leaves out NONE, which has no stored
		// quote.
		assertEquals("{\"quotes\":[" + quoteJson("AAPL", 1.5, null) + "," + quoteJson("MSFT", 2.5, null) + "]}",
				get(Market.SIP, "AAPL", "NONE", "MSFT"));
	}

	@Test
	void requestsWithoutMarketAnswerAnError() {
		quote("AAPL", 1.5);
		// Even on error the reply has "quotes":[], because the response serializer always starts
		// with a new list. Subscribe and unsubscribe answers carry the status and the request id.
		assertEquals("{\"status\":\"market needs to be specified\",\"quotes\":[]}", get(null, "AAPL"));
		assertEquals(List.of("{\"status\":\"market needs to be specified\",\"requestId\":\"r1\"}"),
				send(SubscribeLiveTopOfBookQuotesRequestMessage.create(), null, "AAPL"));
		assertEquals(List.of("{\"status\":\"market needs to be specified\",\"requestId\":\"r1\"}"),
				send(UnsubscribeLiveTopOfBookQuotesRequestMessage.create(), null, "AAPL"));
	}

	@Test
	void subscribedSymbolsAreStreamed() {
		// A successful subscribe answers with only the request id, since a null status is not
		// written.
		assertEquals(List.of("{\"requestId\":\"r1\"}"),
				send(SubscribeLiveTopOfBookQuotesRequestMessage.create(), Market.SIP, "AAPL"));
		quote("AAPL", 1.5);
		quote("MSFT", 2.5);
		// Only the subscribed AAPL is streamed, tagged with market SIP, and it reaches the stream
		// before the response to the next request.
		assertEquals(List.of(quoteJson("AAPL", 1.5, "SIP"), "{\"requestId\":\"r1\"}"),
				send(SubscribeLiveTopOfBookQuotesRequestMessage.create(), Market.SIP, "AAPL"));
	}

	@Test
	void unsubscribeStopsTheSymbolsOrAllWithTheWildcard() {
		send(SubscribeLiveTopOfBookQuotesRequestMessage.create(), Market.SIP, "AAPL", "MSFT", "IBM");
		// NONE was never subscribed, and unsubscribing it gives no error.
		send(UnsubscribeLiveTopOfBookQuotesRequestMessage.create(), Market.SIP, "AAPL", "NONE");
		quote("AAPL", 1.5);
		quote("MSFT", 2.5);
		// The wildcard removes MSFT and IBM as well, so the quotes sent after it stream nothing.
		assertEquals(List.of(quoteJson("MSFT", 2.5, "SIP"), "{\"requestId\":\"r1\"}"),
				send(UnsubscribeLiveTopOfBookQuotesRequestMessage.create(), Market.SIP, "*"));
		quote("MSFT", 2.5);
		quote("IBM", 3.5);
		assertEquals(List.of("{\"requestId\":\"r1\"}"),
				send(UnsubscribeLiveTopOfBookQuotesRequestMessage.create(), Market.SIP, "NONE"));
	}

	@Test
	void endOfDayClearsQuotesAndKeepsSubscriptions() {
		send(SubscribeLiveTopOfBookQuotesRequestMessage.create(), Market.SIP, "AAPL");
		quote("AAPL", 1.5);
		quote("MSFT", 2.5);
		// perform_eod empties the stored quotes but keeps the subscriptions, so AAPL at 3.5 still
		// streams afterwards. is_eod_running reads false once the call has returned.
		engine.invoke("perform_eod");
		assertEquals("{\"quotes\":[]}", get(Market.SIP, "AAPL", "MSFT"));
		assertEquals(false, engine.invoke("is_eod_running"));
		// Drops the AAPL quote that was streamed before end of day.
		stream.clear();
		quote("AAPL", 3.5);
		assertEquals(List.of(quoteJson("AAPL", 3.5, "SIP"), "{\"requestId\":\"r1\"}"),
				send(SubscribeLiveTopOfBookQuotesRequestMessage.create(), Market.SIP, "MSFT"));
	}

	@Test
	void clientWaitsForTheReplyOrResolvesItById() {
		quote("AAPL", 1.5);
		GetLiveTopOfBookQuotesRequestMessage request = GetLiveTopOfBookQuotesRequestMessage.create();
		request.setMarket(Market.SIP);
		request.setSymbols("AAPL");
		String expected = "{\"quotes\":[" + quoteJson("AAPL", 1.5, null) + "]}";
		// The timed call, the plain call and an async id resolved by waitForResponse must all give
		// the same reply.
		assertEquals(expected, client.getLiveTopOfBookQuotes(request, 2000).toJsonString());
		assertEquals(expected, client.getLiveTopOfBookQuotes(request).toJsonString());
		assertEquals(expected, client.waitForResponse(client.getLiveTopOfBookQuotesAsync(request), 2000).toString());
	}
}
