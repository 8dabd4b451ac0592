// Stand-in for the platform logger: writes through java.util.logging, "{}" marks filled from the arguments.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends messages to a java.util.logging logger; only info fills each "{}" in turn from the
 * arguments, leaving surplus marks or arguments unused.
 */
public class Log {
	private final Logger logger;

	Log(String name) {
		this.logger = Logger.getLogger(name);
	}

	private void log(Level level, String msg, Throwable e) {
		logger.logp(level, logger.getName(), null, msg, e);
	}

	public void info(String msg, Object... args) {
		StringBuilder sb = new StringBuilder();
		int from = 0;
		for (int i = 0, at; msg != null && i < args.length && (at = msg.indexOf("{}", from)) >= 0; i++) {
			sb.append(msg, from, at).append(args[i]);
			from = at + 2;
		}
		log(Level.INFO, msg == null ? null : sb.append(msg.substring(from)).toString(), null);
	}

	public void warn(String msg) {
		log(Level.WARNING, msg, null);
	}

	public void warn(String msg, Throwable e) {
		log(Level.WARNING, msg, e);
	}

	public void warn(Throwable e) {
		log(Level.WARNING, String.valueOf(e), e);
	}

	public void error(String msg) {
		log(Level.SEVERE, msg, null);
	}

	public void error(String msg, Throwable e) {
		log(Level.SEVERE, msg, e);
	}

	public void error(Throwable e) {
		log(Level.SEVERE, String.valueOf(e), e);
	}
}
