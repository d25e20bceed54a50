/*
 * Holds one quote as the feed connector produces it, before the service copies it into its own
 * quote messages. serializer() first resets every field to zero or null and then returns a fluent
 * writer whose setters store straight into this message. deserializer() replays the fields in
 * declaration order into a Callback, leaving out any object field that is still null. A handler
 * can call stop() to end the replay at the next field.
 */
package com.nv.datafye.polygon.quote.messages;

import com.neeve.lang.XIntSequence;
import com.neeve.lang.XStringDeserializer;
import com.neeve.rog.IRogFieldReflector;
import com.nv.datafye.roe.AbstractMessage;
import com.nv.datafye.roe.Tape;

import java.util.PrimitiveIterator;
import java.util.Spliterators;
import java.util.stream.StreamSupport;

/**
 * A quote as the Polygon feed gives it.
 */
public class PolygonQuoteMessage extends AbstractMessage {
	private String symbol;
	private int bidExchangeID;
	private double bidPrice;
	private int bidSize;
	private int askExchangeID;
	private double askPrice;
	private int askSize;
	private long sipTimestamp;
	private long exchangeTimestamp;
	private long sequenceNumber;
	/**
	 * Null unless the writer sets it, and then run skips the tape callback.
	 */
	private Tape tape;
	private int condition;
	/**
	 * Null until indicators(...) is called; an empty iterator gives a zero-length array, which run
	 * still passes on.
	 */
	private int[] indicators;

	public static PolygonQuoteMessage create() {
		return new PolygonQuoteMessage();
	}

	/** Only "Symbol" has a reflector; it appends nothing and answers false when the symbol is unset. */
	public static IRogFieldReflector<PolygonQuoteMessage, String> getFieldReflector(String fieldName) {
		// The comparison is case-sensitive, so "symbol" or any other name gets null.
		if(!fieldName.equals("Symbol"))
			return null;
		return (message, to) -> {
			if(message.symbol == null)
				return false;
			to.append(message.symbol);
			return true;
		};
	}

	public PolygonQuoteMessage copy() {
		// The clone is shallow, so the copy shares the indicators array and the Tape with this
		// message.
		return (PolygonQuoteMessage) clone();
	}

	public Serializer serializer(int capacity) {
		// Clearing first means a reused message keeps nothing from its previous quote. For
		// example, writing only symbol and bidPrice leaves askPrice 0.0, tape null and indicators
		// null.
		clearFields();
		return new Serializer();
	}

	public Deserializer deserializer() {
		return new Deserializer(this);
	}

	public class Serializer {
		public Serializer symbol(String val) {
			symbol = val;
			return this;
		}

		public Serializer bidExchangeID(int val) {
			bidExchangeID = val;
			return this;
		}

		public Serializer bidPrice(double val) {
			bidPrice = val;
			return this;
		}

		public Serializer bidSize(int val) {
			bidSize = val;
			return this;
		}

		public Serializer askExchangeID(int val) {
			askExchangeID = val;
			return this;
		}

		public Serializer askPrice(double val) {
			askPrice = val;
			return this;
		}

		public Serializer askSize(int val) {
			askSize = val;
			return this;
		}

		public Serializer sipTimestamp(long val) {
			sipTimestamp = val;
			return this;
		}

		public Serializer exchangeTimestamp(long val) {
			exchangeTimestamp = val;
			return this;
		}

		public Serializer sequenceNumber(long val) {
			sequenceNumber = val;
			return this;
		}

		public Serializer tape(Tape val) {
			tape = val;
			return this;
		}

		public Serializer condition(int val) {
			condition = val;
			return this;
		}

		public Serializer indicators(PrimitiveIterator.OfInt val) {
			// Drains the iterator into a new array, so each call replaces the array rather than
			// adding to it.
			indicators = StreamSupport.intStream(Spliterators.spliteratorUnknownSize(val, 0), false).toArray();
			return this;
		}

		/**
		 * Nothing is left to finish, because every setter has already written into the message.
		 */
		public void done() {
		}
	}

	/** Hands the fields to a callback in declaration order, the unset objects left out, until stop(). */
	public static final class Deserializer {
		/**
		 * This is the live message, not a copy, so run reads the fields as they are when it is
		 * called.
		 */
		private final PolygonQuoteMessage message;
		/**
		 * Only ever set to true; run checks it before each field after the symbol.
		 */
		private boolean stopped;

		Deserializer(PolygonQuoteMessage message) {
			this.message = message;
		}

		public void stop() {
			stopped = true;
		}

		@SuppressWarnings("deprecation")
		public void run(Callback callback) {
			PolygonQuoteMessage m = message;
			if(m.symbol != null)
				callback.handleSymbol(new XStringDeserializer(m.symbol));
			// A stop() made inside a handler takes effect at the next field. For example, stopping
			// in handleBidPrice means bidSize and every later field are not delivered.
			if(!stopped)
				callback.handleBidExchangeID(m.bidExchangeID);
			if(!stopped)
				callback.handleBidPrice(m.bidPrice);
			if(!stopped)
				callback.handleBidSize(m.bidSize);
			if(!stopped)
				callback.handleAskExchangeID(m.askExchangeID);
			if(!stopped)
				callback.handleAskPrice(m.askPrice);
			if(!stopped)
				callback.handleAskSize(m.askSize);
			if(!stopped)
				callback.handleSipTimestamp(m.sipTimestamp);
			if(!stopped)
				callback.handleExchangeTimestamp(m.exchangeTimestamp);
			if(!stopped)
				callback.handleSequenceNumber(m.sequenceNumber);
			// Tape and indicators need both checks: the replay must not be stopped and the field
			// must be set.
			if(!stopped && m.tape != null)
				callback.handleTape(m.tape);
			if(!stopped)
				callback.handleCondition(m.condition);
			if(!stopped && m.indicators != null)
				callback.handleIndicators(new XIntSequence(m.indicators));
		}

		@SuppressWarnings("deprecation")
		public interface Callback {
			void handleSymbol(XStringDeserializer val);

			void handleBidExchangeID(int val);

			void handleBidPrice(double val);

			void handleBidSize(int val);

			void handleAskExchangeID(int val);

			void handleAskPrice(double val);

			void handleAskSize(int val);

			void handleSipTimestamp(long val);

			void handleExchangeTimestamp(long val);

			void handleSequenceNumber(long val);

			void handleTape(Tape val);

			void handleCondition(int val);

			void handleIndicators(XIntSequence val);
		}

		/** A callback that ignores every field, for callers that want a few. */
		@SuppressWarnings("deprecation")
		public abstract static class AbstractCallbackImpl implements Callback {
			public void handleSymbol(XStringDeserializer val) {
			}

			public void handleBidExchangeID(int val) {
			}

			public void handleBidPrice(double val) {
			}

			public void handleBidSize(int val) {
			}

			public void handleAskExchangeID(int val) {
			}

			public void handleAskPrice(double val) {
			}

			public void handleAskSize(int val) {
			}

			public void handleSipTimestamp(long val) {
			}

			public void handleExchangeTimestamp(long val) {
			}

			public void handleSequenceNumber(long val) {
			}

			public void handleTape(Tape val) {
			}

			public void handleCondition(int val) {
			}

			public void handleIndicators(XIntSequence val) {
			}
		}
	}
}
