// Stand-in for the Polygon stocks websocket: authenticates one key, then sends each line of a frames file as a frame.
package standin;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class PolygonServer extends WebSocketServer {
	private final String apiKey;
	private final List<String> frames;

	public PolygonServer(int port, String apiKey, List<String> frames) {
		super(new InetSocketAddress("127.0.0.1", port));
		this.apiKey = apiKey;
		this.frames = frames;
	}

	public static void main(String[] args) throws Exception {
		new PolygonServer(Integer.parseInt(args[0]), args[1], Files.readAllLines(Path.of(args[2]))).start();
	}

	private static String status(String status, String message) {
		return "[{\"ev\":\"status\",\"status\":\"" + status + "\",\"message\":\"" + message + "\"}]";
	}

	@Override
	public void onOpen(WebSocket connection, ClientHandshake handshake) {
		System.out.println("connection from " + connection.getRemoteSocketAddress());
		connection.send(status("connected", "Connected Successfully"));
	}

	@Override
	public void onMessage(WebSocket connection, String message) {
		System.out.println("received " + message);
		if(message.replace(" ", "").startsWith("{\"action\":\"auth\"")) {
			boolean valid = message.contains("\"params\":\"" + apiKey + "\"");
			connection.setAttachment(valid);
			connection.send(valid ? status("auth_success", "authenticated") : status("auth_failed", "authentication failed"));
		}
		else if(!Boolean.TRUE.equals(connection.getAttachment()))
			connection.send(status("error", "not authorized"));
		else if(message.contains("\"action\":\"subscribe\"")) {
			// This stub confirms Q.* whatever the request asked for, then sends every non-blank
			// line of the frames file at once. The Polygon stocks websocket instead confirms the
			// channels that were requested and streams only events for those subscriptions.
			connection.send(status("success", "subscribed to: Q.*"));
			for(String frame : frames)
				if(!frame.isBlank())
					connection.send(frame);
		}
	}

	@Override
	public void onClose(WebSocket connection, int code, String reason, boolean remote) {
		System.out.println("closed " + code + " " + reason);
	}

	@Override
	public void onError(WebSocket connection, Exception error) {
		System.out.println("error " + error);
	}

	@Override
	public void onStart() {
		System.out.println("listening on " + getAddress());
	}
}
