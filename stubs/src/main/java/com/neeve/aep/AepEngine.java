// Stand-in for the platform's engine host: one app, one handler thread, connectors bound to buses, in this process.
package com.neeve.aep;

import com.neeve.aep.annotations.EventHandler;
import com.neeve.cli.annotations.Command;
import com.neeve.server.app.annotations.AppInjectionPoint;
import com.neeve.server.app.annotations.AppStateFactoryAccessor;
import com.neeve.sma.MessageView;
import com.neeve.sma.spi.connector.Connector;
import com.neeve.trace.Tracer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

public class AepEngine implements AepMessageSender {
	public enum HAPolicy {
		/**
		 * Only StateReplication exists in this stub; the platform's HAPolicy enum also offers
		 * EventSourcing.
		 */
		StateReplication
	}

	private static final Map<String, AepEngine> ENGINES = new ConcurrentHashMap<>();
	private final String name;
	private final Object app;
	private Object state;
	private final Tracer tracer;
	private final Map<Class<?>, Method> handlers = new HashMap<>();
	private final Map<String, Method> commands = new HashMap<>();
	private final Map<String, Connector> connectors = new ConcurrentHashMap<>();
	private final Map<String, List<Consumer<MessageView>>> listeners = new ConcurrentHashMap<>();
	/** Each entry is a message and the reply target of its sender, or null. */
	private final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();
	private final Thread thread = new Thread(this::handleQueue);
	private final List<Thread> runners = new CopyOnWriteArrayList<>();
	private MessageView current;
	private Consumer<MessageView> currentReplyTarget;

	public AepEngine(String name, Object app) throws ReflectiveOperationException {
		this.name = name;
		this.app = app;
		tracer = Tracer.get("aep." + name);
		for(Method method : app.getClass().getMethods()) {
			if(method.isAnnotationPresent(AppInjectionPoint.class))
				method.invoke(app, this);
			if(method.isAnnotationPresent(AppStateFactoryAccessor.class))
				state = ((IAepApplicationStateFactory) method.invoke(app)).createState(null);
			if(method.isAnnotationPresent(EventHandler.class))
				handlers.put(method.getParameterTypes()[0], method);
			if(method.isAnnotationPresent(Command.class))
				commands.put(method.getAnnotation(Command.class).name(), method);
		}
		thread.setName(name);
		thread.setDaemon(true);
	}

	public static AepEngine get(String name) {
		return ENGINES.get(name);
	}

	public void bind(String bus, Connector connector) {
		connectors.put(bus, connector);
	}

	public void addListener(String bus, Consumer<MessageView> listener) {
		listeners.computeIfAbsent(bus, k -> new CopyOnWriteArrayList<>()).add(listener);
	}

	public void start() throws Exception {
		ENGINES.put(name, this);
		thread.start();
		for(Map.Entry<String, Connector> binding : connectors.entrySet()) {
			binding.getValue().open(System.getProperties());
			Thread runner = new Thread(() -> {
				try {
					binding.getValue().run(new Connector.BindingCallback() {
						public void processInbound(MessageView message, int flags, long originTs, long preWireTs,
								long postWireTs, long preDeserializeTs, Object attachment) {
							injectMessage(message);
						}

						public void fail(Throwable error) {
							tracer.log("bus '" + binding.getKey() + "' failed: " + error, Tracer.Level.SEVERE);
						}
					});
				}
				catch(Throwable error) {
					tracer.log("connector of bus '" + binding.getKey() + "' ended: " + error, Tracer.Level.SEVERE);
				}
			}, name + "-" + binding.getKey());
			runner.setDaemon(true);
			runners.add(runner);
			runner.start();
		}
	}

	/** Closes the connectors, gives their runners a moment to end, and ends the engine thread. */
	public void stop() throws InterruptedException {
		ENGINES.remove(name, this);
		for(Connector connector : connectors.values()) {
			try {
				connector.close();
			}
			catch(Exception error) {
				tracer.log("close failed: " + error, Tracer.Level.WARNING);
			}
		}
		for(Thread runner : runners)
			runner.join(2000);
		thread.interrupt();
	}

	public void injectMessage(MessageView message) {
		request(message, null);
	}

	/** Queues a client's request; a reply to it goes to replyTarget. */
	public void request(MessageView message, Consumer<MessageView> replyTarget) {
		queue.add(new Object[] { message, replyTarget });
	}

	@SuppressWarnings("unchecked")
	private void handleQueue() {
		try {
			while(true) {
				Object[] entry = queue.take();
				current = (MessageView) entry[0];
				currentReplyTarget = (Consumer<MessageView>) entry[1];
				Method handler = handlers.get(current.getClass());
				try {
					if(handler == null)
						tracer.log("no handler for " + current.getClass().getSimpleName() + ", dropped",
								Tracer.Level.WARNING);
					else
						handler.invoke(app, current, state);
				}
				catch(InvocationTargetException | IllegalAccessException error) {
					tracer.log("handler failed: " + error.getCause(), Tracer.Level.SEVERE);
				}
			}
		}
		catch(InterruptedException stopped) {
			// engine stopped
		}
	}

	@Override
	public void sendMessageThroughBus(String bus, MessageView message) {
		tracer.log("--> [" + bus + "] " + message, Tracer.Level.INFO);
		for(Consumer<MessageView> listener : listeners.getOrDefault(bus, List.of()))
			listener.accept(message);
		Connector connector = connectors.get(bus);
		try {
			if(connector != null)
				connector.processOutbound(message, null, 0);
		}
		catch(Exception error) {
			tracer.log("send on bus '" + bus + "' failed: " + error, Tracer.Level.SEVERE);
		}
	}

	@Override
	public void sendReply(MessageView request, MessageView response) {
		if(request == current && currentReplyTarget != null)
			currentReplyTarget.accept(response);
		else
			tracer.log("no sender to reply to: " + response, Tracer.Level.WARNING);
	}

	/** Runs the app's admin command of that name on the caller's thread. */
	public Object invoke(String command) {
		Method method = commands.get(command);
		if(method == null)
			return "unknown command '" + command + "'";
		try {
			Object result = method.invoke(app);
			return result != null ? result : "done";
		}
		catch(InvocationTargetException | IllegalAccessException error) {
			return "command '" + command + "' failed: " + error.getCause();
		}
	}
}
