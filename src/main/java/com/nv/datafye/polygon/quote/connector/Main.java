/*
 * Delivers stock quote messages to a binding callback from one of two sources picked at open: a
 * live websocket stream whose JSON events are parsed into PolygonQuoteMessage objects, or a replay
 * of a stored message log for one date. The replay covers a start-point-plus-duration window and
 * is paced either to a fixed rate or to the recorded timestamps. open must run first, because it
 * sets the tracer, the feed settings and the JSON factory that later calls use. run then blocks on
 * the chosen feed; processOutbound can bounce the live socket and close stops it. The socket and
 * the closed flag are guarded by this object's monitor, and the listener's notifyAll wakes the
 * live runner so it can reconnect.
 */
package com.nv.datafye.polygon.quote.connector;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonFactoryBuilder;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.neeve.config.Config;
import com.neeve.lang.XIntIndexedList;
import com.neeve.rog.IRogMessage;
import com.neeve.rog.IRogMessageLogger;
import com.neeve.rog.log.RogMessageLog;
import com.neeve.sma.MessageView;
import com.neeve.sma.SmaPermanentException;
import com.neeve.sma.spi.connector.Connector;
import com.neeve.trace.Tracer;
import com.neeve.util.UtlGovernor;
import com.neeve.util.UtlThrowable;
import com.neeve.util.UtlTime;
import com.neeve.util.UtlUnit;
import com.nv.datafye.polygon.quote.messages.BounceFeedMessage;
import com.nv.datafye.polygon.quote.messages.PolygonQuoteMessage;
import com.nv.datafye.roe.Market;
import com.nv.datafye.roe.Tape;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

public class Main implements Connector 
{
    /**
     * Chosen in open from configuration: historical replays a stored log, and live connects a
     * websocket.
     */
    private static enum FeedType { historical, live }
    private String _apiKey;
    private File _feedHistoryLocation;
    private FeedType _feedType;
    /**
     * A yyyy-MM-dd string that names the log to replay, and whose year part picks the log's
     * directory.
     */
    private String _feedDate;
    private int _feedRate;
    /**
     * Absolute nanoseconds since the epoch: midnight New York time of the feed date plus the
     * configured offset, so the default 9.5h points at 09:30 New York time.
     */
    private long _feedStartPoint;
    /**
     * Window length in nanoseconds; the replay stops at the first message whose SIP timestamp is
     * past start plus duration.
     */
    private long _feedDuration;
    private BindingCallback _bindingCallback;
    private WebSocket _webSocket;
    private JsonFactory _jsonFactory;
    private Tracer _tracer;
    /**
     * Set only by stopLiveFeed under the monitor; the runLiveFeed loop checks it before each
     * reconnect.
     */
    private boolean _closed;
    
    /**
     * GregorianCalendar months are zero-based, so 1 is added (January 0 becomes "01"); month and
     * day are zero-padded to two digits.
     */
    private final String toYYYYMMDD(GregorianCalendar date)  {
        return String.format("%d-%02d-%02d", date.get(GregorianCalendar.YEAR), (date.get(GregorianCalendar.MONTH)+1), date.get(GregorianCalendar.DAY_OF_MONTH));
    }
    
    private final String todayInYYYYMMDD() {
        // Uses the New York zone so that "today" is the exchange's calendar day rather than the
        // host's.
        final GregorianCalendar today = new GregorianCalendar(TimeZone.getTimeZone("America/New_York"));
        today.setTimeInMillis(System.currentTimeMillis());
        return toYYYYMMDD(today);
    }

    /**
     * Parses to midnight New York time; getTime gives milliseconds, and multiplying by 1,000,000
     * gives nanoseconds to match the SIP timestamps compared in LogListener. A bad date throws,
     * and open rewraps that as SmaPermanentException.
     */
    private final long startOfFeedDateInNanos(final String dateInYYYYMMDD) throws Exception {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateFormat.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        return dateFormat.parse(dateInYYYYMMDD).getTime()*1000000L;
    }
    
    /**
     * Only IDs 1 to 3 map to a tape; any other value throws, which from onQuote ends the batch in
     * onText's catch and reaches the callback's fail.
     */
    private final Tape getTape(int tapeId) {
        switch (tapeId) {
        case 1:
            return Tape.NYSE;
        case 2:
            return Tape.AMEX;
        case 3:
            return Tape.Nasdaq;
        }
        
        throw new IllegalArgumentException("unknown tape ID '" + tapeId +"'");
    }

    private static enum EventType { Status, Quote }

    /**
     * Consumes the opening brace, the first field name and its value, and requires that first
     * field to be "ev". An unknown ev value returns null with the parser left on that value, so
     * the caller can skip the rest of the event.
     */
    private final EventType parseEventType(JsonParser parser) throws IOException {
        if (parser.nextToken() != JsonToken.START_OBJECT) {
            throw new IOException("Expected data to start with an Object");
        }
        if (parser.nextToken() == JsonToken.END_OBJECT) {
            throw new IOException("Received empty message");
        }
        final String fieldName = parser.getCurrentName();
        if (fieldName.equals("ev")) {
            parser.nextToken();
            final String fieldValue = parser.getText();
            if (fieldValue.equals("status")) {
                return EventType.Status;
            }
            else if (fieldValue.equals("Q")) {
                return EventType.Quote;
            }
            else {
                return null;
            }
        }
        else {
            throw new IOException("First field of message is not 'ev'");
        }
    }


    /**
     * Drains tokens up to the first END_OBJECT, so the parser's char offset ends just past the
     * event.
     */
    private final void onStatus(JsonParser parser) throws IOException {
        while (parser.nextToken() != JsonToken.END_OBJECT);
    }

    /**
     * Reused across quotes to avoid a new list per message; cleared at the start of each onQuote.
     */
    private final XIntIndexedList _indicatorsHolderDuringQuoteDeserialization = XIntIndexedList.newInstance();

    /**
     * Walks field/value pairs in any order: each field name is followed by one nextToken to reach
     * its value, and names not listed below are ignored. preDeserializeTs is taken before any
     * parsing.
     */
    private final void onQuote(long postWireTs, JsonParser parser) throws IOException {
        final long preDeserializeTs = UtlTime.now();

        final PolygonQuoteMessage message = PolygonQuoteMessage.create();
        final PolygonQuoteMessage.Serializer serializer = message.serializer(256);
        _indicatorsHolderDuringQuoteDeserialization.clear();

        long originTs = 0, preWireTs = 0;
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            final String fieldName = parser.getCurrentName();
            parser.nextToken();
            if (fieldName.equals("sym")) {
                serializer.symbol(parser.getText());
            }
            else if (fieldName.equals("bx")) {
                serializer.bidExchangeID(parser.getIntValue());
            }
            else if (fieldName.equals("bp")) {
                serializer.bidPrice(parser.getDoubleValue());
            }
            else if (fieldName.equals("bs")) {
                // The wire size is scaled by 100 before it is stored; for example, a bs of 3 is
                // stored as 300. Ask size below is scaled the same way.
                serializer.bidSize(parser.getIntValue()*100);
            }
            else if (fieldName.equals("ax")) {
                serializer.askExchangeID(parser.getIntValue());
            }
            else if (fieldName.equals("ap")) {
                serializer.askPrice(parser.getDoubleValue());
            }
            else if (fieldName.equals("as")) {
                serializer.askSize(parser.getIntValue()*100);
            }
            else if (fieldName.equals("t")) {
                // The exchange time serves as both origin and pre-wire timestamp; if "t" is
                // absent, both stay 0.
                preWireTs = originTs = parser.getLongValue();
                serializer.exchangeTimestamp(originTs);
            }
            else if (fieldName.equals("q")) {
                serializer.sequenceNumber(parser.getLongValue());
            }
            else if (fieldName.equals("z")) {
                serializer.tape(getTape(parser.getIntValue()));
            }
            else if (fieldName.equals("c")) {
                serializer.condition(parser.getIntValue());
            }
            else if (fieldName.equals("i")) {
                // The current token is the array start, so this reads ints until the END_ARRAY.
                while (parser.nextToken() != JsonToken.END_ARRAY) {
                    _indicatorsHolderDuringQuoteDeserialization.add(parser.getIntValue());
                }
                serializer.indicators(_indicatorsHolderDuringQuoteDeserialization.iterator());
            }
        }
        serializer.done();
        
        if (_tracer.debug)
            _tracer.log("<-- [Quote] " + message.toJsonString(), Tracer.Level.DEBUG);

        serializer.done();
        // postWireTs is taken once per websocket message, so every quote in one batch shares it.
        _bindingCallback.processInbound(message, 0, originTs, preWireTs, postWireTs, preDeserializeTs, null);
    }

    /**
     * Receives text frames for one connection and splits each complete message into events.
     * Calling request(1) after every callback keeps at most one message outstanding.
     */
    private final class LiveListener implements WebSocket.Listener {
        
        private final char START_OF_MESSAGE = '[';
        private final char EVENT_SEPARATOR = ',';
        private final char END_OF_MESSAGE = ']';
        
        public void onOpen(WebSocket webSocket) {
            _tracer.log("<-- [Open]", Tracer.Level.INFO);
            webSocket.request(1);
        }

        /**
         * Holds the fragments of a message until the frame with last=true arrives.
         */
        private final StringBuilder currentMessage = new StringBuilder();
        
        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            if (_tracer.debug) 
                _tracer.log("<-- [Message] " + data + " [last=" + last + "]", Tracer.Level.DEBUG);
            if (last) {
                try {
                    long postWireTs = UtlTime.now();
                    // When there are no earlier fragments, the single frame is used directly and
                    // the buffer is not copied.
                    final String message = currentMessage.length() == 0 ? data.toString() : currentMessage.append(data).toString();
                    try {
                        // A message is expected to be a JSON array of objects: '[' event (','
                        // event)* ']'.
                        if (message.charAt(0) != START_OF_MESSAGE)
                            throw new RuntimeException("polygon message did not start with SOM '" + START_OF_MESSAGE + "'");
                        
                        boolean done = false;
                        // Offset of the current event within the message, starting just past the
                        // '['.
                        int startOfEvent = 1;
                        while (!done) {
                            // A fresh parser reads from the current event onward, so its char
                            // offsets are relative to startOfEvent. For "[{A},{B}]", the first
                            // event ends at offset 3, giving position 4 (the ','), so the next
                            // startOfEvent is 5.
                            final JsonParser parser = _jsonFactory.createParser(new StringReader(message.substring(startOfEvent)));
                            try {
                                final EventType eventType;
                                if ((eventType = parseEventType(parser)) != null) {
                                    switch (eventType) {
                                    case Status:
                                        onStatus(parser);
                                        // Logs the exact status text by slicing from the event
                                        // start to the parser's end offset.
                                        _tracer.log("<-- [Status] " + message.substring(startOfEvent, startOfEvent+((int) parser.currentLocation().getCharOffset())), Tracer.Level.INFO);
                                        break;
                                    case Quote:
                                        onQuote(postWireTs, parser);
                                        break;
                                    default:
                                        break;
                                    }
                                }
                                else {
                                    // An unrecognized event is consumed up to its closing brace,
                                    // so the offset below lands just after it.
                                    while (parser.nextToken() != JsonToken.END_OBJECT) parser.skipChildren();
                                }
                                
                                // After the closing brace, the char offset points at the next
                                // character, which must be ',' or ']'. An empty "[]" never reaches
                                // this line, because parseEventType sees END_ARRAY and throws.
                                final int currentPos = startOfEvent + (int) parser.currentLocation().getCharOffset();
                                if (message.charAt(currentPos) == END_OF_MESSAGE) done = true;
                                else if (message.charAt(currentPos) == EVENT_SEPARATOR) startOfEvent = currentPos + 1;
                                else throw new RuntimeException("polygon message did not end with SOM '" + END_OF_MESSAGE + "' nor has event separator '" + EVENT_SEPARATOR + "'");
                            }
                            finally {
                                parser.close();
                            }
                        }
                    }
                    catch (Throwable e)
                    {
                        // Any parse or processing error stops the rest of the batch and is
                        // reported to the callback; events earlier in the same message have
                        // already been delivered.
                        _bindingCallback.fail(e);
                    }
                }
                finally {
                    // Clears the buffer on both success and failure, so a bad message cannot leak
                    // into the next one.
                    currentMessage.setLength(0);
                }
            }
            else {
                currentMessage.append(data);
            }
            // Requests the next frame on every path; returning null tells the WebSocket API that
            // the data may be reclaimed at once.
            webSocket.request(1);
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            // Logs the error with its stack trace.
            _tracer.log("<-- [Error] " + error.toString() + "\n" + UtlThrowable.prepareStackTrace(error), Tracer.Level.SEVERE);
            synchronized (Main.this) {
                // Wakes runLiveFeed's wait so it can reconnect, or exit if closed.
                Main.this.notifyAll();
            }
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            _tracer.log("<-- [Close] {" + statusCode + ", " + reason + "}", Tracer.Level.INFO);
            synchronized (Main.this) {
                // Same wake-up as onError; after a bounce, _closed is still false, so the runner
                // reconnects.
                Main.this.notifyAll();
            }
            return null;
        }
    }



    /**
     * Connects to the configured URL, then sends the auth request with the API key and a wildcard
     * quote subscription. Each join waits until that send completes, and each request(1) adds one
     * message to the listener's demand.
     */
    private final void startLiveFeed() throws Exception {
        final HttpClient client = HttpClient.newHttpClient();
        _webSocket = client.newWebSocketBuilder().buildAsync(new URI(Config.getValue("datafye.polygon.quote.connector.feed.url", "wss://socket.polygon.io/stocks")), new LiveListener()).get();
        _webSocket.request(1);
        _webSocket.sendText("{\"action\":\"auth\",\"params\":\"" + _apiKey + "\"}", true).join();
        _webSocket.request(1);
        _webSocket.sendText("{\"action\":\"subscribe\",\"params\":\"Q.*\"}", true).join();
        _webSocket.request(1);
    }
    
    /**
     * Holds the monitor for its whole life except while waiting, and blocks the caller of run
     * until _closed is set. A successful start waits for a close or error notification; a failed
     * start clears the socket and retries after up to 100 ms.
     */
    private final void runLiveFeed() {
        _tracer.log("Live feed runner has started.",  Tracer.Level.INFO);
        synchronized (this)
        {
            while (!_closed) {
                try
                {
                    _tracer.log("Starting live feed...",  Tracer.Level.INFO);
                    startLiveFeed();
                    _tracer.log("Live feed started successfully.",  Tracer.Level.INFO);
                    // wait releases the monitor, which lets bounce, stop and the listener's
                    // notifyAll acquire it.
                    try {this.wait(); }catch (Throwable e){/*ignore*/}
                    _tracer.log("Live feed has closed.",  Tracer.Level.WARNING);
                }
                catch (Throwable error)
                {
                    _tracer.log("Failed to start live feed [" + error.toString() + "]", Tracer.Level.SEVERE);
                    _webSocket = null;
                    // A notifyAll can end this 100 ms retry delay early.
                    try {this.wait(100); } catch (Throwable e){/*ignore*/}
                }
            }
        }
        _tracer.log("Live feed runner has exited.",  Tracer.Level.INFO);
    }
    
    /**
     * Only sends a close; the resulting onClose wakes the runner, which starts a new connection
     * because _closed stays false.
     */
    private final void bounceLiveFeed() {
        synchronized (this) {
            if (_webSocket != null && !_webSocket.isOutputClosed()) {
                _webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "");
            }
        }
    }
    
    private final void stopLiveFeed() {
        synchronized (this) {
            if (_webSocket != null && !_webSocket.isOutputClosed()) {
                _webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "");
            }
            // Set while holding the monitor, so the runner sees it as soon as a notification or
            // retry timeout wakes it, and then leaves its loop.
            _closed = true;
        }
    }

    /**
     * Replays one log: for each message it decodes only the SIP timestamp, filters by the window,
     * paces, and forwards. Field initializers read _feedRate, so instances must be created after
     * open.
     */
    private final class LogListener extends PolygonQuoteMessage.Deserializer.AbstractCallbackImpl implements IRogMessageLogger.IMessageReceiver
    {
        /**
         * A positive rate uses a fixed-rate governor; otherwise handleMessage paces by the
         * recorded timestamp gaps.
         */
        private final UtlGovernor _governor = (_feedRate > 0) ? new UtlGovernor(_feedRate) : null;
        private RogMessageLog _log;
        
        /**
         * Resets every counter and must be called before the log is read; it returns this so it
         * can be passed straight to read.
         */
        final LogListener init(final RogMessageLog log) {
            _log = log;
            _currentMessageSipTimestamp = _previousMessageSipTimestamp = _lastMessageSipTimestamp = _firstMessageSipTimestamp = _previousMessageHereTimestamp = _skipped = 0;
            _startOfInterval = System.nanoTime();
            _previousSkip = false;
            _intervalCount = 0;
            return this;
        }

        // only the SIP timestamp is needed, so deserialization stops here
        @Override
        public final void handleSipTimestamp(long val) {
            _currentMessageSipTimestamp = val;
            // Stops deserialization once the timestamp is known, because no other field is needed.
            _deserializer.stop();
        }

        private PolygonQuoteMessage.Deserializer _deserializer;
        private long _previousMessageHereTimestamp;
        private long _firstMessageSipTimestamp;
        private long _lastMessageSipTimestamp;
        private long _previousMessageSipTimestamp;
        private long _currentMessageSipTimestamp;
        private boolean _previousSkip;
        private long _skipped;
        private long _startOfInterval;
        private int _intervalCount;

        /**
         * Throws on any message type other than PolygonQuoteMessage.
         */
        public final void handleMessage(IRogMessage message) {
            long now;
            if (!(message instanceof PolygonQuoteMessage)) throw new RuntimeException("Corrupt historical log (unexpected message of type '" + message.getClass() + "' in log");

            (_deserializer = ((PolygonQuoteMessage)message).deserializer()).run(this);
            boolean skip = true;
            // Messages before the start point are counted as skipped. With the default 9.5h start
            // and 1h duration, the forwarded window is 09:30 to 10:30 New York time.
            if (!(skip = (_currentMessageSipTimestamp < _feedStartPoint))) {
                if (_currentMessageSipTimestamp > (_feedStartPoint + _feedDuration)) {
                    // The first message past the window ends the whole read and is neither counted
                    // nor forwarded.
                    _log.stopRead();
                    return;
                }
                else {
                    if (_firstMessageSipTimestamp == 0) {
                        _firstMessageSipTimestamp =  _currentMessageSipTimestamp;
                    }
                    _lastMessageSipTimestamp = _currentMessageSipTimestamp;

                    if (_governor != null) {
                        _governor.blockToNext();
                    }
                    else {
                        if (_previousMessageHereTimestamp > 0) {
                            // Busy-spins until as many wall nanoseconds have passed since the
                            // previous forwarded message as separate their SIP timestamps; a
                            // 2,000,000 ns gap waits about 2 ms. The first message goes out
                            // without waiting, because the previous here-timestamp is still 0.
                            final long delta = (_currentMessageSipTimestamp-_previousMessageSipTimestamp);
                            if (delta < 0) throw new RuntimeException("corrupt log (SIP timestamps are not in monotonically increasing order)");
                            while ((System.nanoTime()-_previousMessageHereTimestamp) < delta);
                        }
                        // Taken after the wait, so the next message is paced against this one.
                        now = System.nanoTime();
                        _previousMessageHereTimestamp = now;
                        _previousMessageSipTimestamp = _currentMessageSipTimestamp;
                    }
                }
            }
            else {
                _skipped++;
            }

            _intervalCount++;
            // A rate line is logged once per second, and also when skipping gives way to
            // forwarding. Rate = count × 1e9 / elapsed ns; for example, 5000 messages in 1.25e9 ns
            // gives 4000.
            long timeElapsedSinceStartOfInterval = (now = System.nanoTime())-_startOfInterval;
            if ((!skip && _previousSkip) || timeElapsedSinceStartOfInterval >= 1000000000) {
                _tracer.log("[Rate: " + (_intervalCount*1000000000L/timeElapsedSinceStartOfInterval) + ", skipped:" + _skipped + ", skip:" + skip + "]", Tracer.Level.INFO);
                if (!skip && _previousSkip) _tracer.log("--------------", Tracer.Level.INFO);                
                _startOfInterval = now;
                _intervalCount = 0;
            }
            // Forwards a copy rather than the log's instance, with all timestamps passed as 0.
            if (!skip) _bindingCallback.processInbound(((PolygonQuoteMessage) message).copy(), 0, 0, 0, 0, 0, null);
            _previousSkip = skip;
            
        }
    }
    
    /**
     * Opens the named log read-only, requires that it already exist, and turns off the integrity
     * check.
     */
    private final RogMessageLog openLog(final String logDir, final String logName) throws Exception {
        final Properties props = new Properties();
        props.setProperty("storeRoot", logDir);
        props.setProperty("logMode", "r");
        props.setProperty("presenceExpectation", "present");
        props.setProperty("integrityCheck", "false");

        final RogMessageLog log;
        (log = RogMessageLog.create(logName, props)).open();
        return log;
    }

    private final void runHistoricalFeed() throws Exception {
        // The log lives at root/quote/SIP/<year>, where the year comes from the text before the
        // first '-' of the date, and the log is named by the full date.
        final String logLocation = _feedHistoryLocation + File.separator + "quote" + File.separator + Market.SIP.toString() +File.separator + _feedDate.split("-")[0];
        _tracer.log("Running historical feed from '" + new File(logLocation, _feedDate).getAbsolutePath(), Tracer.Level.INFO);
        Thread.sleep(5000);
        RogMessageLog log = openLog(logLocation, _feedDate);
        final LogListener listener = new LogListener();
        try {
            _tracer.log("Starting feed...", Tracer.Level.INFO);
            // read blocks until the log ends or handleMessage calls stopRead; the finally block
            // then logs the window and the first and last forwarded timestamps.
            log.read(listener.init(log));
        }
        finally {
            _tracer.log("Feed complete [feedStartTs=" + _feedStartPoint + ", firstTs=" + listener._firstMessageSipTimestamp + ", lastTs=" + listener._lastMessageSipTimestamp + ", feedEndTs=" + (_feedStartPoint+_feedDuration) + "].", Tracer.Level.INFO);
            log.close();
        }
    }

    @Override
    public final void open(Properties config) throws Exception, SmaPermanentException {
        _tracer = Tracer.get("datafye.polygon.quote.connector");
        // The API key is required in both modes, even though only the live feed sends it.
        if ((_apiKey = Config.getValue("datafye.polygon.apikey")) == null) throw new SmaPermanentException("polygon.io API key needs to be specified");

        try {
            // The feed type defaults to live. An unknown name, a bad date, or an
            // SmaPermanentException thrown below is caught and rewrapped as SmaPermanentException.
            if ((_feedType = FeedType.valueOf(Config.getValue("datafye.polygon.quote.connector.feed.type", "live"))) == FeedType.historical) {
                if ((_feedDate = Config.getValue("datafye.polygon.quote.connector.feed.date",null)) == null) {
                    _feedDate = todayInYYYYMMDD();
                }
                
                String feedHistoryLocationStr;
                if ((feedHistoryLocationStr = Config.getValue("datafye.polygon.quote.connector.feed.history.location",null ))== null) throw new SmaPermanentException("quote history location needs to be specified (via datafye.polygon.quote.connector.feed.history.location configuration property)");
                if (!(_feedHistoryLocation = new File(feedHistoryLocationStr)).exists()) throw new SmaPermanentException("invalid quote history location '" + feedHistoryLocationStr + "' (does not exist)");
                if (!_feedHistoryLocation.isDirectory()) throw new SmaPermanentException("invalid quote history location '" + feedHistoryLocationStr + "' (is not a directory)");
                
                // A rate of 0 or less means pacing follows the recorded timestamps.
                _feedRate = Config.getValue("datafye.polygon.quote.connector.feed.rate",  0);
                
                _feedStartPoint = (startOfFeedDateInNanos(_feedDate) +
                        (long) UtlUnit.parseDuration(Config.getValue("datafye.polygon.quote.connector.feed.startPoint", "9.5h"), null, TimeUnit.NANOSECONDS));

                _feedDuration = (long) UtlUnit.parseDuration(Config.getValue("datafye.polygon.quote.connector.feed.duration", "1h"), null, TimeUnit.NANOSECONDS);
                
                _tracer.log("Quote Feed Configuration {", Tracer.Level.CONFIG);
                _tracer.log("...type=" + _feedType, Tracer.Level.CONFIG);
                _tracer.log("...date=" + ((_feedType == FeedType.historical) ? _feedDate : "N/A"), Tracer.Level.CONFIG);
                _tracer.log("...location=" + ((_feedType == FeedType.historical) ? _feedHistoryLocation.getAbsolutePath() : "N/A"), Tracer.Level.CONFIG);
                _tracer.log("...rate=" + (_feedRate <= 0 ? "actual" : String.valueOf(_feedRate)), Tracer.Level.CONFIG);
                _tracer.log("...startPoint=" + _feedStartPoint, Tracer.Level.CONFIG);
                _tracer.log("...duration=" + _feedDuration, Tracer.Level.CONFIG);
                _tracer.log("}", Tracer.Level.CONFIG);
            }
        }
        catch (Throwable error) 
        {
            throw new SmaPermanentException(error);
        }
        // Created last; the live listener needs it, so run must not start before open returns.
        _jsonFactory = new JsonFactoryBuilder().build();
    }

    @Override
    public final void run(BindingCallback callback) throws Exception {
        _bindingCallback = callback;
        switch (_feedType) {
        case historical:
            runHistoricalFeed();
            break;
        case live:
            runLiveFeed();
            break;
        default:
            throw new InternalError("unknown feed type '" + _feedType + "'");
        }
    }

    @Override
    public final void processOutbound(MessageView view, OutboundAcknowledger acknowledger, int flags) throws Exception {
        _tracer.log("<--" + view.toString(), Tracer.Level.INFO);
        // Only BounceFeedMessage is acted on, and only for the live feed; every other type is
        // logged and dropped.
        if (view instanceof BounceFeedMessage) {
            switch (_feedType) {
            case historical:
                break;
            case live:
                bounceLiveFeed();
                break;
            default:
                throw new InternalError("unknown feed type '" + _feedType + "'");
            }
        }
        else {
            _tracer.log("Unsupported message [" + view.getClass().getSimpleName() + "]", Tracer.Level.WARNING);
        }
    }

    @Override
    public final void close() throws Exception {
        switch (_feedType) {
        case historical:
            break;
        case live:
            stopLiveFeed();
            break;
        default:
            throw new InternalError("unknown feed type '" + _feedType + "'");
        }
    }
}
