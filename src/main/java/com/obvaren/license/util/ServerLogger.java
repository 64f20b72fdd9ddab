package com.obvaren.license.util;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * this class is a singleton used to log messages
 */
public class ServerLogger
{
  private static Logger logger;
  private static ServerLogger instance = null ;

  private ServerLogger()
  { 
    logger = Logger.getLogger( "com.obvaren.license" );
    try
    {
      Handler handler[] = logger.getHandlers();
      for(Handler h : handler)
        h.close();
    }
    catch ( SecurityException e )
    {
      e.printStackTrace(System.err);
    }

  }

  /**
   * method used to get the singleton 
   * 
   * @return the instance server logger
   */ 
  public static synchronized ServerLogger getInstance() {
    if (instance == null) {
      instance = new ServerLogger();
      ServerLogger.logMessage(Level.INFO, "Gespage logs configured to level " + logger.getLevel() );
    }
    return instance;
  }
 
  /**
   * get the logger associated to the singleton
   * 
   * @return logger
   */ 
  public Logger getLogger() {
    return logger;
  }
 
  /**
   * 
   * @param level level used to log message
   * @param msg the message to log
   */
  public static synchronized void logMessage(Level level, String msg) {
    getInstance().getLogger().log(level, msg);
  }

  /**
   * log error message to logger
   * 
   * @param error the error to log
   */
  public static synchronized void logError(ErrorCode error) {
    getInstance().getLogger().log(Level.WARNING, "ERROR: {0}", new Object[]{error});
  }
}
