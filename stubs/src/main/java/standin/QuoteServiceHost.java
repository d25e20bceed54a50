// Stand-in for the platform host: runs the quote service and its feed connector in this process, driven by typed lines.
package standin;

import com.neeve.aep.AepEngine;
import com.nv.datafye.polygon.quote.AbstractClient;
import com.nv.datafye.polygon.quote.Main;
import com.nv.datafye.roe.GetLiveTopOfBookQuotesRequestMessage;
import com.nv.datafye.roe.Market;
import com.nv.datafye.roe.SubscribeLiveTopOfBookQuotesRequestMessage;
import com.nv.datafye.roe.SymbolsRequestMessage;
import com.nv.datafye.roe.UnsubscribeLiveTopOfBookQuotesRequestMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

public class QuoteServiceHost {
	static final class Client extends AbstractClient {
		Client() {
			super("datafye-polygon-quote", "datafye-polygon-quote-host-client", 1);
		}
	}

	public static void main(String[] args) throws Exception {
		AepEngine engine = new AepEngine("datafye-polygon-quote", new Main());
		engine.bind("datafye-polygon-quote", new com.nv.datafye.polygon.quote.connector.Main());
		engine.addListener("datafye-polygon-quote-stream", message -> System.out.println("stream: " + message));
		engine.start();
		Client client = new Client();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
			String[] words = line.trim().split("\\s+");
			SymbolsRequestMessage request = switch(words[0]) {
			case "get" -> GetLiveTopOfBookQuotesRequestMessage.create();
			case "subscribe" -> SubscribeLiveTopOfBookQuotesRequestMessage.create();
			case "unsubscribe" -> UnsubscribeLiveTopOfBookQuotesRequestMessage.create();
			default -> null;
			};
			try {
				if(request == null) {
					if(!words[0].isEmpty())
						System.out.println(words[0] + ": " + engine.invoke(words[0]));
					continue;
				}
				request.setMarket(words.length < 2 || words[1].equals("-") ? null : Market.valueOf(words[1]));
				request.setSymbols(Arrays.copyOfRange(words, Math.min(2, words.length), words.length));
				if(request instanceof GetLiveTopOfBookQuotesRequestMessage)
					System.out.println("reply: " + client.getLiveTopOfBookQuotes((GetLiveTopOfBookQuotesRequestMessage) request));
				else
					client.sendRequest(request, true);
			}
			catch(IllegalArgumentException e) {
				System.out.println("invalid line: " + e.getMessage());
			}
		}
		engine.stop();
	}
}
