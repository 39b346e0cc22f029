package org.zeroturnaround.jrebel.client.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Replacement for the product's logging library, which is not part of this build. Fills each {} of the message
 * from the arguments in order, logs a trailing Throwable argument with its stack trace, and hands the entry on to
 * java.util.logging under the class's name.
 */
public class Log {

  private final Logger logger;

  private Log(Logger logger) {
    this.logger = logger;
  }

  /**
   * Each call makes a new Log. java.util.logging hands back the same Logger for the same class
   * name.
   */
  public static Log getInstance(Class<?> clazz) {
    return new Log(Logger.getLogger(clazz.getName()));
  }

  public void info(String message, Object... args) {
    log(Level.INFO, message, args);
  }

  public void warn(String message, Object... args) {
    log(Level.WARNING, message, args);
  }

  public void error(String message, Object... args) {
    log(Level.SEVERE, message, args);
  }

  private void log(Level level, String message, Object[] args) {
    // Returning early skips formatting when the level is off.
    if (!logger.isLoggable(level)) {
      return;
    }
    // A trailing Throwable fills no placeholder. warn("Failed {}", href, e) logs "Failed " plus
    // href, with e's stack trace.
    Throwable thrown = (args.length > 0 && args[args.length - 1] instanceof Throwable) ? (Throwable) args[args.length - 1] : null;
    int fillable = (thrown == null) ? args.length : args.length - 1;
    StringBuilder text = new StringBuilder();
    int from = 0;
    int argIndex = 0;
    int at;
    // Extra {} stay literal and extra arguments are dropped. "{} and {}" with one argument "a"
    // gives "a and {}". A null argument prints as "null".
    while (argIndex < fillable && (at = message.indexOf("{}", from)) >= 0) {
      text.append(message, from, at).append(args[argIndex++]);
      from = at + 2;
    }
    text.append(message.substring(from));
    // Source class is the logger's name; no source method is given.
    logger.logp(level, logger.getName(), null, text.toString(), thrown);
  }
}
