// Stand-in for the platform's message log: the file <storeRoot>/<name>.log, a Java-serialization stream of IRogMessage.
package com.neeve.rog.log;

import com.neeve.rog.IRogMessage;
import com.neeve.rog.IRogMessageLogger;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Properties;

public final class RogMessageLog {
	private final File file;
	private ObjectInputStream in;
	private volatile boolean stopped;

	private RogMessageLog(File file) {
		this.file = file;
	}

	public static RogMessageLog create(String name, Properties props) {
		return new RogMessageLog(new File(props.getProperty("storeRoot", "."), name + ".log"));
	}

	public void open() throws IOException {
		in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
	}

	public void read(IRogMessageLogger.IMessageReceiver receiver) throws IOException, ClassNotFoundException {
		stopped = false;
		try {
			while(!stopped)
				receiver.handleMessage((IRogMessage) in.readObject());
		}
		catch(EOFException end) {
			// end of the log
		}
	}

	public void stopRead() {
		stopped = true;
	}

	public void close() throws IOException {
		if(in != null)
			in.close();
	}
}
