/*
 * Keeps replicated per-symbol state in a Repository: the latest quote for each symbol, and a
 * subscriber entry for each symbol clients have subscribed to. onQuote reads the symbol into a
 * shared scratch string, writes the decoded fields into the stored quote through a reused
 * callback, and builds a stream message only when that symbol has a subscriber entry. Get requests
 * reply with stored quotes. Subscribe and unsubscribe requests add or remove subscriber entries
 * and broadcast their responses. EOD processing injects an EODMessage that clears the stored
 * quotes and resets a running flag read by a command.
 */
package com.nv.datafye.polygon.quote;

import com.neeve.aep.AepEngine;
import com.neeve.aep.AepMessageSender;
import com.neeve.aep.annotations.EventHandler;
import com.neeve.cli.annotations.Command;
import com.neeve.lang.XIntSequence;
import com.neeve.lang.XString;
import com.neeve.lang.XStringDeserializer;
import com.neeve.lang.XStringIterator;
import com.neeve.rog.IRogFieldReflector;
import com.neeve.server.app.annotations.AppHAPolicy;
import com.neeve.server.app.annotations.AppInjectionPoint;
import com.neeve.server.app.annotations.AppStateFactoryAccessor;
import com.neeve.trace.Tracer;
import com.nv.datafye.polygon.quote.messages.BounceFeedMessage;
import com.nv.datafye.polygon.quote.messages.PolygonQuoteMessage;
import com.nv.datafye.polygon.quote.state.Repository;
import com.nv.datafye.polygon.quote.state.SymbolTopOfBook;
import com.nv.datafye.polygon.quote.state.SymbolTopOfBookSubscribers;
import com.nv.datafye.roe.EODMessage;
import com.nv.datafye.roe.GetLiveTopOfBookQuotesRequestMessage;
import com.nv.datafye.roe.GetLiveTopOfBookQuotesResponseMessage;
import com.nv.datafye.roe.Market;
import com.nv.datafye.roe.QuoteFieldsWithSymbol;
import com.nv.datafye.roe.SubscribeLiveTopOfBookQuotesRequestMessage;
import com.nv.datafye.roe.SubscribeLiveTopOfBookQuotesResponseMessage;
import com.nv.datafye.roe.Tape;
import com.nv.datafye.roe.UnsubscribeLiveTopOfBookQuotesRequestMessage;
import com.nv.datafye.roe.UnsubscribeLiveTopOfBookQuotesResponseMessage;

import java.util.Iterator;

@AppHAPolicy(AepEngine.HAPolicy.StateReplication)
public class Main {

	private final Tracer _tracer = Tracer.get("datafye.polygon.quote");
	/**
	 * A single callback instance is reused for every quote, and init rebinds its serializers
	 * before each deserializer run.
	 */
	private final PolygonQuoteDeserializerCallback _cb = new PolygonQuoteDeserializerCallback();
	/**
	 * Looked up once by field name so onQuote can copy the symbol out without decoding the whole
	 * message.
	 */
	private final IRogFieldReflector<PolygonQuoteMessage, String> _quoteMessageSymbolFieldReflector = PolygonQuoteMessage
			.getFieldReflector("Symbol");
	/**
	 * Scratch symbol buffer shared by all handlers: onQuote clears it and appends the symbol, and
	 * the request handlers fill it with nextInto before each lookup.
	 */
	private final XString _tempString = XString.create(256);
	/**
	 * Compared against each symbol in an unsubscribe request to select the remove-all path.
	 */
	private final XString _wildcardString = XString.create("*");

	public Main() {
		// Failing here means onQuote can use the reflector without a null check.
		if(_quoteMessageSymbolFieldReflector == null)
			throw new InternalError("no field reflector for 'Symbol' field in the PolygonQuoteMessage message");
	}

	/**
	 * With create false, an unknown symbol yields null. With create true, a missing entry is
	 * inserted holding an empty quote, so onQuote can always take a quote from the result.
	 */
	private final SymbolTopOfBook getSymbolTopOfBook(Repository repository, XString symbol, boolean create) {
		SymbolTopOfBook topOfBook = repository.getTopOfBook().get(symbol);
		if(topOfBook == null && create) {
			repository.getTopOfBook().put(symbol, topOfBook = SymbolTopOfBook.create());
			topOfBook.setQuote(QuoteFieldsWithSymbol.create());

			if(_tracer.debug)
				_tracer.log("Top of book entry for '" + symbol + "' created fresh", Tracer.Level.DEBUG);
		}
		return topOfBook;
	}

	/**
	 * Same lookup-or-insert pattern for subscriber entries; onQuote only tests whether an entry
	 * exists.
	 */
	private final SymbolTopOfBookSubscribers getSymbolTopOfBookSubscribers(Repository repository, XString symbol,
			boolean create) {
		SymbolTopOfBookSubscribers topOfBookSubscribers = repository.getTopOfBookSubscribers().get(symbol);
		if(topOfBookSubscribers == null && create) {
			repository.getTopOfBookSubscribers().put(symbol, topOfBookSubscribers = SymbolTopOfBookSubscribers.create());

			if(_tracer.debug)
				_tracer.log("Subscribers entry for '" + symbol + "' created fresh", Tracer.Level.DEBUG);
		}
		return topOfBookSubscribers;
	}

	/**
	 * Each handler writes one decoded field into the stored quote, and also into the stream
	 * message when one is being built.
	 */
	private final class PolygonQuoteDeserializerCallback implements PolygonQuoteMessage.Deserializer.Callback {
		private com.nv.datafye.roe.QuoteFieldsWithSymbol.Serializer _quoteSerializer;
		private com.nv.datafye.roe.LiveTopOfBookQuoteDataMessage.Serializer _topOfBookDataMessageSerializer;

		/**
		 * Must run before each deserializer run. A null second serializer means the symbol has no
		 * subscribers, so only the stored quote is written. Returns this so it can be passed
		 * straight to run.
		 */
		final PolygonQuoteDeserializerCallback init(
				com.nv.datafye.roe.QuoteFieldsWithSymbol.Serializer quoteSerializer,
				com.nv.datafye.roe.LiveTopOfBookQuoteDataMessage.Serializer topOfBookDataMessageSerializer) {
			_quoteSerializer = quoteSerializer;
			_topOfBookDataMessageSerializer = topOfBookDataMessageSerializer;
			return this;
		}

		public final void handleBidExchangeID(int val) {
			_quoteSerializer.bidExchangeID(val);
			if(_topOfBookDataMessageSerializer != null)
				_topOfBookDataMessageSerializer.bidExchangeID(val);
		}

		public final void handleBidPrice(double val) {
			_quoteSerializer.bidPrice(val);
			if(_topOfBookDataMessageSerializer != null)
				_topOfBookDataMessageSerializer.bidPrice(val);
		}

		public final void handleBidSize(int val) {
			_quoteSerializer.bidSize(val);
			if(_topOfBookDataMessageSerializer != null)
				_topOfBookDataMessageSerializer.bidSize(val);
		}

		public final void handleAskExchangeID(int val) {
			_quoteSerializer.askExchangeID(val);
			if(_topOfBookDataMessageSerializer != null)
				_topOfBookDataMessageSerializer.askExchangeID(val);
		}

		public final void handleAskPrice(double val) {
			_quoteSerializer.askPrice(val);
			if(_topOfBookDataMessageSerializer != null)
				_topOfBookDataMessageSerializer.askPrice(val);
		}

		public final void handleAskSize(int val) {
			_quoteSerializer.askSize(val);
			if(_topOfBookDataMessageSerializer != null)
				_topOfBookDataMessageSerializer.askSize(val);
		}

		public final void handleSipTimestamp(long val) {
			_quoteSerializer.sipTimestamp(val);
			if(_topOfBookDataMessageSerializer != null)
				_topOfBookDataMessageSerializer.sipTimestamp(val);
		}

		public final void handleExchangeTimestamp(long val) {
			_quoteSerializer.exchangeTimestamp(val);
			if(_topOfBookDataMessageSerializer != null)
				_topOfBookDataMessageSerializer.exchangeTimestamp(val);
		}

		/**
		 * Sequence number, tape, condition and indicators are received but written to neither
		 * output.
		 */
		public final void handleSequenceNumber(long val) {
		}

		public final void handleTape(Tape val) {
		}

		public final void handleCondition(int val) {
		}

		public final void handleSymbol(XStringDeserializer val) {
			_quoteSerializer.symbol(val);
			if(_topOfBookDataMessageSerializer != null)
				_topOfBookDataMessageSerializer.symbol(val);
		}

		@SuppressWarnings("deprecation")
		public final void handleIndicators(XIntSequence val) {
		}
	};

	/** -------------------------- ACCESSORS ---------------------------- */
	private AepEngine _engine;
	private AepMessageSender _messageSender;
	/**
	 * Set by performEODProcessing, cleared in onEODMessage's finally block, and read by
	 * isEODRunning.
	 */
	private boolean _eodRunning;

	@AppStateFactoryAccessor
	public com.neeve.aep.IAepApplicationStateFactory getStateFactory() {
		return new com.neeve.aep.IAepApplicationStateFactory() {
			// Every state instance starts as an empty Repository; the request view is ignored.
			public com.nv.datafye.polygon.quote.state.Repository createState(com.neeve.sma.MessageView request) {
				return Repository.create();
			}
		};
	}

	@AppInjectionPoint
	public void setEngine(AepEngine engine) {
		_engine = engine;
	}

	@AppInjectionPoint
	public void setMessageSender(AepMessageSender messageSender) {
		_messageSender = messageSender;
	}

	@Command(name = "bounce_feed", displayName = "Bounce Feed", description = "Instructs the service to bounce the running feed")
	public final void bounceFeed() throws Exception {
		// Only sends the message on the "datafye-polygon-quote" bus; this class has no handler for
		// it.
		_messageSender.sendMessageThroughBus("datafye-polygon-quote", BounceFeedMessage.create());
	}

	@Command(name = "perform_eod", displayName = "Perform EOD processing", description = "Instructs the service to perform EOD processing")
	public final void performEODProcessing() throws Exception {
		// Clearing runs as an injected message on the engine. The flag is set first, since
		// onEODMessage may reset it before injectMessage returns.
		_eodRunning = true;
		_engine.injectMessage(EODMessage.create());
	}

	@Command(name = "is_eod_running", displayName = "Check if EOD is running", description = "Fetches whether EOD is currently running on the service or not")
	public final boolean isEODRunning() {
		return _eodRunning;
	}

	/** -------------------------- HANDLERS ---------------------------- */
	@EventHandler
	public final void onQuote(com.nv.datafye.polygon.quote.messages.PolygonQuoteMessage inMessage,
			com.nv.datafye.polygon.quote.state.Repository repository) {
		if(_tracer.debug)
			_tracer.log("<-- [PolygonQuoteMessage]" + inMessage.toString(), Tracer.Level.DEBUG);

		// appendValueTo appends, so without this clear a previous "AAPL" followed by "MSFT" would
		// give the key "AAPLMSFT".
		_tempString.clear(false);
		// A false return means the symbol field is absent, and the else branch logs it at SEVERE
		// without touching state.
		if(_quoteMessageSymbolFieldReflector.appendValueTo(inMessage, _tempString)) {
			com.nv.datafye.polygon.quote.state.SymbolTopOfBook symbolTopOfBook = getSymbolTopOfBook(repository,
					_tempString, true);
			// create is false: quotes never make subscriber entries, so an unsubscribed symbol
			// gets no stream message.
			SymbolTopOfBookSubscribers topOfBookSubscribers = getSymbolTopOfBookSubscribers(repository, _tempString,
					false);

			com.nv.datafye.roe.LiveTopOfBookQuoteDataMessage topOfBookDataMessage = topOfBookSubscribers != null
					? com.nv.datafye.roe.LiveTopOfBookQuoteDataMessage.create() : null;
			com.nv.datafye.roe.LiveTopOfBookQuoteDataMessage.Serializer topOfBookDataMessageSerializer = topOfBookDataMessage != null
					? topOfBookDataMessage.serializer() : null;

			// The stored quote is taken out, rewritten in full through its serializer, then set
			// back after clearQuote.
			com.nv.datafye.roe.QuoteFieldsWithSymbol quote = symbolTopOfBook.takeQuote();
			com.nv.datafye.roe.QuoteFieldsWithSymbol.Serializer quoteSerializer = quote.serializer();
			PolygonQuoteMessage.Deserializer inMessageDeserializer = inMessage.deserializer();
			// One deserializer run pushes every field through the callback into both serializers
			// at once.
			inMessageDeserializer.run(_cb.init(quoteSerializer, topOfBookDataMessageSerializer));
			// Only the stored quote is finished here; the stream message is finished after its
			// market is set.
			quoteSerializer.done();

			symbolTopOfBook.clearQuote();
			symbolTopOfBook.setQuote(quote);

			if(_tracer.debug)
				_tracer.log("Top of book entry for '" + _tempString + "' is " + symbolTopOfBook.toString(),
						Tracer.Level.DEBUG);

			if(topOfBookDataMessageSerializer != null) {
				// The market is stamped as SIP before done, and the message goes to the
				// "datafye-polygon-quote-stream" bus.
				topOfBookDataMessageSerializer.market(Market.SIP).done();

				// broadcast ourselves
				_messageSender.sendMessageThroughBus("datafye-polygon-quote-stream", topOfBookDataMessage);

			}
		}
		else {
			_tracer.log("symbol '" + _tempString + "' is missing in inbound quote message", Tracer.Level.SEVERE);
		}
	}

	@EventHandler
	public final void onGetLiveTopOfBookRequest(GetLiveTopOfBookQuotesRequestMessage request, Repository repository) {
		if(_tracer.verbose)
			_tracer.log("<-- [GetLiveTopOfBookQuotesRequestMessage] " + request.toJsonString(), Tracer.Level.VERBOSE);

		Market market = request.getMarket();
		XStringIterator symbolsIterator = request.getSymbolsIterator();

		String error = null;
		// Only Market.SIP is accepted; a null or other market skips the symbol loop and returns
		// just an error status.
		if(market == null)
			error = "market needs to be specified";
		else if(market != Market.SIP)
			error = "invalid market '" + market + "'";

		GetLiveTopOfBookQuotesResponseMessage response = GetLiveTopOfBookQuotesResponseMessage.create();
		// This response serializer gets an argument of 10240, unlike the subscribe and unsubscribe
		// responses.
		GetLiveTopOfBookQuotesResponseMessage.Serializer serializer = response.serializer(10240);
		if(error == null) {
			while(symbolsIterator.hasNext()) {
				symbolsIterator.nextInto(_tempString);
				// create is false, so a get never adds entries and unknown symbols are skipped
				// silently. For example, asking for AAPL and ZZZ when only AAPL has quoted returns
				// one quote.
				SymbolTopOfBook symbolTopOfBook = getSymbolTopOfBook(repository, _tempString, false);
				if(symbolTopOfBook != null) {
					// The stored quote is copied into the response through its deserializer,
					// leaving the repository entry in place.
					serializer.quotes(symbolTopOfBook.getQuote().deserializer());
				}
			}
		}
		else {
			if(_tracer.verbose)
				_tracer.log("Error [" + error + "}", Tracer.Level.VERBOSE);
			serializer.status(error);
		}
		serializer.done();
		// A direct reply to the requester, whereas subscribe and unsubscribe responses are
		// broadcast on the stream bus.
		_messageSender.sendReply(request, response);
	}

	@EventHandler
	public final void onSubscribeLiveTopOfBookRequest(SubscribeLiveTopOfBookQuotesRequestMessage request,
			Repository repository) {
		if(_tracer.verbose)
			_tracer.log("<-- [SubscribeLiveTopOfBookQuotesRequestMessage] " + request.toJsonString(),
					Tracer.Level.VERBOSE);

		Market market = request.getMarket();
		XStringIterator symbolsIterator = request.getSymbolsIterator();

		String error = null;
		if(market == null)
			error = "market needs to be specified";
		else if(market != Market.SIP)
			error = "invalid market '" + market + "'";

		SubscribeLiveTopOfBookQuotesResponseMessage response = SubscribeLiveTopOfBookQuotesResponseMessage.create();
		SubscribeLiveTopOfBookQuotesResponseMessage.Serializer serializer = response.serializer();

		if(error == null) {
			while(symbolsIterator.hasNext()) {
				symbolsIterator.nextInto(_tempString);
				// create is true and the entry is reused if present, so duplicate symbols or
				// repeat subscribes leave a single entry.
				getSymbolTopOfBookSubscribers(repository, _tempString, true);

				if(_tracer.verbose)
					_tracer.log("Subscribed to '" + _tempString + "'", Tracer.Level.VERBOSE);
			}
		}
		else {
			if(_tracer.verbose)
				_tracer.log("Error [" + error + "}", Tracer.Level.VERBOSE);
			serializer.status(error);
		}
		serializer.done();
		// Carries the request id so the broadcast response can be matched to its request.
		response.setRequestId(request.getRequestId());

		// broadcast ourselves
		_messageSender.sendMessageThroughBus("datafye-polygon-quote-stream", response);
	}

	@EventHandler
	public final void onUnsubscribeLiveTopOfBookRequest(UnsubscribeLiveTopOfBookQuotesRequestMessage request,
			Repository repository) {
		if(_tracer.verbose)
			_tracer.log("<-- [UnsubscribeLiveTopOfBookQuotesRequestMessage] " + request.toJsonString(),
					Tracer.Level.VERBOSE);

		Market market = request.getMarket();
		XStringIterator symbolsIterator = request.getSymbolsIterator();

		String error = null;
		if(market == null)
			error = "market needs to be specified";
		else if(market != Market.SIP)
			error = "invalid market '" + market + "'";

		UnsubscribeLiveTopOfBookQuotesResponseMessage response = UnsubscribeLiveTopOfBookQuotesResponseMessage.create();
		UnsubscribeLiveTopOfBookQuotesResponseMessage.Serializer serializer = response.serializer();

		if(error == null) {
			while(symbolsIterator.hasNext()) {
				symbolsIterator.nextInto(_tempString);
				// The wildcard removes every subscriber entry, and nb counts how many were removed
				// for the log.
				if(_tempString.equals(_wildcardString)) {
					int nb = 0;
					// a fresh iterator per pass, since entries are removed while walking
					Iterator<SymbolTopOfBookSubscribers> iterator;
					while((iterator = repository.getTopOfBookSubscribers().values().iterator()).hasNext()) {
						SymbolTopOfBookSubscribers subscribers = iterator.next();
						// The entry is removed under its own stored symbol and disposed only after
						// it is out of the map.
						repository.getTopOfBookSubscribers().remove(subscribers.getSymbolUnsafe());
						subscribers.dispose();
						nb++;
					}

					if(_tracer.verbose)
						_tracer.log("unsubscribed from '" + _tempString + "' (" + nb + " symbols)",
								Tracer.Level.VERBOSE);
				}
				else {
					// An unknown symbol is a no-op, but it is still logged as unsubscribed.
					SymbolTopOfBookSubscribers subscribers = getSymbolTopOfBookSubscribers(repository, _tempString,
							false);
					if(subscribers != null) {
						repository.getTopOfBookSubscribers().remove(subscribers.getSymbolUnsafe());
						subscribers.dispose();
					}

					if(_tracer.verbose)
						_tracer.log("unsubscribed from '" + _tempString + "'", Tracer.Level.VERBOSE);
				}
			}
		}
		else {
			if(_tracer.verbose)
				_tracer.log("Error [" + error + "}", Tracer.Level.VERBOSE);
			serializer.status(error);
		}
		serializer.done();
		response.setRequestId(request.getRequestId());

		// broadcast ourselves
		_messageSender.sendMessageThroughBus("datafye-polygon-quote-stream", response);
	}

	@EventHandler
	public final void onEODMessage(EODMessage message, Repository repository) {
		_tracer.log("<-- [EODMessage     ] " + message.toJsonString(), Tracer.Level.INFO);
		try {
			// Counted before clearing, because the loop empties the map.
			int nb = repository.getTopOfBook().size();
			Iterator<SymbolTopOfBook> iterator;
			// Only top-of-book entries are cleared; subscriber entries survive EOD, so subscribed
			// symbols stream again on their next quote.
			while((iterator = repository.getTopOfBook().values().iterator()).hasNext()) {
				SymbolTopOfBook topOfBook = iterator.next();
				repository.getTopOfBook().remove(topOfBook.getSymbolUnsafe());
				topOfBook.dispose();
			}

			_tracer.log("Cleared repository (topOfBook count = " + nb + ")", Tracer.Level.INFO);
		}
		finally {
			// The flag is reset even if clearing throws, so isEODRunning cannot stay true forever.
			_eodRunning = false;
		}
	}
}
