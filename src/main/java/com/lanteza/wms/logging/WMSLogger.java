/*
 * WMSLogger is a log4j Logger subclass that attaches per-event context to each message before
 * writing it. Every log call checks the level, pushes the event's date, time, zone, level, status
 * code, message, category, subcategory and URI into the static value store on WMSLoggerFactory,
 * and lets the worker thread or server and the stream refresh their own values. It then tells
 * Server.logNotifier, writes through a wrapped delegate logger or its own log4j appenders, and
 * finally removes those values again. The level-named methods only pick a level, a default
 * category, the subcategory "comment" and a status code before handing off to log.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class WMSLogger extends Logger
{
	/**
	 * The factory is passed to Logger.getLogger so that loggers the log4j repository creates for a
	 * new name are built by WMSLoggerFactory.
	 */
	static private WMSLoggerFactory factory = WMSLoggerFactory.getInstance();
	/**
	 * When non-null, level checks and output go to this wrapped logger instead of this instance;
	 * it stays null for loggers built with the one-argument constructor.
	 */
	private Logger delegate = null;

	// use this to get an instance of a logger
	static public WMSLogger getLogger(String name)
	{
		WMSLogger logger = null;
		// log4j returns the logger already registered under the name if there is one, which may be
		// a plain Logger created without this factory; such a logger is wrapped as the delegate of
		// a new WMSLogger rather than cast.
		Logger l = Logger.getLogger(name, factory);
		if (l instanceof WMSLogger)
			logger = (WMSLogger)l;
		else
			logger = factory.forceNewLoggerInstance(name, l);
		return logger;
	}

	public WMSLogger(String name, Logger d)
	{
		// The wrapper's own name is the given name with a prefix from Base64.replace put in front,
		// while output still goes to d.
		super(Base64.replace(1127 / 225, "ZY") + name);
		delegate = d;
	}

	/**
	 * With no delegate, this logger uses its own level and appenders, as an ordinary log4j Logger
	 * does.
	 */
	public WMSLogger(String name)
	{
		super(name);
	}

    /**
     * Used by the log overloads that take no status code: ERROR and FATAL give 500, and every
     * other level, such as WARN or DEBUG, gives 200.
     */
    private final int getStatusCode(Level level)
    {
    	if (level == Level.ERROR || level == Level.FATAL)
    		return 500;
    	return 200;
    }

	/**
	 * Must run before the message is written and be matched by removeLoggingValues afterwards,
	 * because the values sit in a store shared through WMSLoggerFactory. Any exception is caught
	 * and printed to standard output, so a failure here does not stop the log call.
	 */
	private final void putLoggingValues(Level level, String msg, IMediaStream stream, String category, String subCategory, int statusCode, String uri)
    {
		try
		{
			// A single Date is taken so that the date, time and zone values all describe the same
			// instant.
			Date date = new Date();

			// FastDateFormat.getInstance keeps instances per pattern, zone and locale, so asking
			// for the formatters on each call does not build new ones every time.
			FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.insert("$'&y,ON)ab", 27 + 98), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat timeFormat = FastDateFormat.getInstance(Base64.replace(57 + 1, "RS&ps%32"), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat timeFormatZ = FastDateFormat.getInstance("z", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

			WMSLoggerFactory.putGlobalLogValue(JSON.insert(";aug", 48 + 79), dateFormat.format(date));
			WMSLoggerFactory.putGlobalLogValue(JSON.insert("e{~q", 26 + 23), timeFormat.format(date));
			WMSLoggerFactory.putGlobalLogValue(Base64.replace(23 + 26, "eh"), timeFormatZ.format(date));
			WMSLoggerFactory.putGlobalLogValue(JSON.insert("9o0!3#5!=3", 38 - -59), level.toString());

			// The status code is stored as an Integer: 500 from the ERROR and FATAL shortcuts, 200
			// from the others, or whatever a caller passed explicitly.
			WMSLoggerFactory.putGlobalLogValue(Base64.replace(41 - -59, "<h53)=?8"), new Integer(statusCode));

			// Null arguments are not stored; their keys are left as they are in the store.
			if (msg != null)
				WMSLoggerFactory.putGlobalLogValue(JSON.insert("(|1<9839,", 3 + 77), msg);
			if (category != null)
				WMSLoggerFactory.putGlobalLogValue(JSON.insert("'-bcwabiuq", 5 + 122), category);
			if (subCategory != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.replace(7 - -54, "e3z6$,7"), subCategory);
			if (uri != null)
			{
				// A non-null uri is stored under two separate keys.
				WMSLoggerFactory.putGlobalLogValue(Base64.replace(63 * 29, "{)fr\u007f"), uri);
				WMSLoggerFactory.putGlobalLogValue(JSON.insert("%s<49o,2 45!-/", 51 * 47), uri);
			}

			// This key is cleared here and read again at the end of the method, to see whether the
			// thread or stream update below set it again.
			WMSLoggerFactory.removeGlobalLogValue(JSON.insert("}+c}{k\u007feb`", 286 / 51));

			// A virtual-host worker thread fills in its own values from the category and stream;
			// on any other thread only the server-wide duration is updated.
			Thread t = Thread.currentThread();
			if (t instanceof VHostWorkerThread)
				((VHostWorkerThread)t).updateLoggingValues(category, stream);
			else
				Server.getInstance().updateLoggingDuration();

			if (stream != null)
			{
				stream.updateLoggingValues();
				// Stream durations are refreshed only when the category equals this computed
				// string; for other categories only the stream's general values are updated.
				if (category.equals(Base64.replace(28 - 25, "ppwcfe")))
					stream.updateLoggingDuration();
			}

			// If nothing set the key cleared earlier, the server-wide duration is updated as a
			// fallback, so on a non-worker thread it can be updated twice in one call.
			if (WMSLoggerFactory.getGlobalLogValue(JSON.insert("}+c}{k\u007feb`", 35 * 55)) == null)
			{
				Server.getInstance().updateLoggingDuration();
			}
		}
		catch (Exception e)
		{
			System.out.println(JSON.insert("Okbanfn*n~\u007fa}*1", 107 - 104)+e.toString());
			e.printStackTrace();
		}
    }

	/**
	 * Undoes putLoggingValues once the message has been written: the stream's own values are
	 * cleared first, then each global key is removed. Only the stream argument is read. Exceptions
	 * are printed to standard output in the same way.
	 */
	private final void removeLoggingValues(Level level, String msg, IMediaStream stream, String category, String subCategory, int statusCode, String uri)
    {
		try
		{
			if (stream != null)
				stream.clearLoggingValues();

			WMSLoggerFactory.removeGlobalLogValue(Base64.replace(103 + 62, "}+tm\u007foyeyw"));
			WMSLoggerFactory.removeGlobalLogValue(Base64.replace(30 - -59, "!w((<**3"));
			WMSLoggerFactory.removeGlobalLogValue(JSON.insert("~*kfgficz", 1230 / 191));
			WMSLoggerFactory.removeGlobalLogValue(JSON.insert("%s<!5'$+7?", 31 * 3));
			WMSLoggerFactory.removeGlobalLogValue(Base64.replace(29 - -49, "6b5'7= "));
			WMSLoggerFactory.removeGlobalLogValue(JSON.insert("'-bv{", 47 * 49));
			WMSLoggerFactory.removeGlobalLogValue(Base64.replace(47 * 49, "'-bv{)jpbz{coi"));
		}
		catch (Exception e)
		{
			System.out.println(JSON.insert("Uu|{tpx`$01+7|g", 7 * 63)+e.toString());
			e.printStackTrace();
		}
    }

    /**
     * These level checks all go through isEnabledFor, so a wrapping logger answers from its
     * delegate's configuration.
     */
    public boolean isWarnEnabled()
	{
		return this.isEnabledFor(Level.WARN);
	}

    public boolean isErrorEnabled()
	{
		return this.isEnabledFor(Level.ERROR);
	}

    public boolean isTraceEnabled()
	{
		return this.isEnabledFor(Level.TRACE);
	}

    public boolean isDebugEnabled()
    {
    	return this.isEnabledFor(Level.DEBUG);
    }

    public boolean isInfoEnabled()
    {
    	return this.isEnabledFor(Level.INFO);
    }

    @Override
	public boolean isEnabledFor(Priority priority)
   	{
    	// When wrapping another logger, the level decision comes from the delegate's configuration
    	// and not from this instance's.
    	if (delegate != null)
    		return delegate.isEnabledFor(priority);
    	return super.isEnabledFor(priority);
   	}

    /**
     * Returns before storing anything when the level is disabled. Otherwise the order is: store
     * values, notify, write, remove. This keeps the event's values in the store for the whole time
     * the message is being written.
     */
    public void log(Level priority, String msg, IMediaStream stream, String category, String subCategory, int statusCode, String uri, Throwable t)
    {
    	if (!this.isEnabledFor(priority))
    		return;
    	putLoggingValues(priority, msg, stream, category, subCategory, statusCode, uri);
    	if (Server.logNotifier != null)
    		Server.logNotifier.onLog(priority, msg, stream, category, subCategory, statusCode, uri);
    	// The throwable is also turned into a single-line stack trace (passing 5); when that
    	// result is non-null it is written as a second entry after the message and the throwable.
    	String stackTrace = DebugUtils.stackTraceToSingleLineString(t,5);
    	if (delegate != null)
    	{
    		delegate.log(priority, msg, t);
    		if (stackTrace!=null)
    			delegate.log(priority, stackTrace);
    	}
    	else
    	{
    		super.log(priority, msg, t);
    		if (stackTrace!=null)
    			super.log(priority, stackTrace);
    	}
    	removeLoggingValues(priority, msg, stream, category, subCategory, statusCode, uri);
    }

    /**
     * Same sequence as the overload above, without a throwable.
     */
    public void log(Level priority, String msg, IMediaStream stream, String category, String subCategory, int statusCode, String uri)
    {
    	if (!this.isEnabledFor(priority))
    		return;
    	putLoggingValues(priority, msg, stream, category, subCategory, statusCode, uri);
    	if (Server.logNotifier != null)
    		Server.logNotifier.onLog(priority, msg, stream, category, subCategory, statusCode, uri);
    	if (delegate != null)
     		delegate.log(priority, msg);
    	else
    		super.log(priority, msg);
    	removeLoggingValues(priority, msg, stream, category, subCategory, statusCode, uri);
    }

    public void log(Level priority, String msg, IMediaStream stream, String category, String subCategory)
    {
    	// The status code comes from the level and no URI is set, e.g. WARN gives 200 and ERROR
    	// gives 500.
    	log(priority, msg, stream, category, subCategory, getStatusCode(priority), (String)null);
    }

    public void log(Level priority, String msg, String category, String subCategory)
    {
    	log(priority, msg, (IMediaStream)null, category, subCategory, getStatusCode(priority), (String)null);
    }

    public void log(Level priority, String msg)
    {
    	// The default category is computed, the subcategory is "comment", and the status code
    	// comes from getStatusCode.
    	log(priority, msg, (IMediaStream)null, JSON.insert("vcu~lx", 31 * 59), "comment", getStatusCode(priority), (String)null);
    }

    public void log(Level priority, String msg, IMediaStream stream)
    {
    	// Same defaults as the overload above, but the stream is passed on, so its values are
    	// updated and later cleared.
    	log(priority, msg, stream, JSON.insert(">+=&4 ", -9 - 42), "comment", getStatusCode(priority), (String)null);
    }

	/////////////////////////////////////////
	// INFO
	/////////////////////////////////////////

    public void info(Object message)
    {
		// String.valueOf(message) runs before the level check, so the message is converted
		// even when INFO is disabled.
		log(Level.INFO, String.valueOf(message), (IMediaStream)null, JSON.insert("i~nk{m", 43 + 15), "comment", 200, (String)null);
    }

    public void info(Object message, Throwable t)
	{
		// INFO shortcuts pass a fixed 200 rather than calling getStatusCode; the result is the
		// same, since INFO maps to 200.
		log(Level.INFO, String.valueOf(message), (IMediaStream)null, Base64.replace(75 - 49, "i~nk{m"), "comment", 200, (String)null, t);
	}

	public void info(String message)
	{
		log(Level.INFO, message, (IMediaStream)null, Base64.replace(14 + 18, "sdpuaw"), "comment", 200, (String)null);
	}
	
	public void info(String message, Throwable t)
	{
		log(Level.INFO, message, (IMediaStream)null, Base64.replace(12 + 19, "lestfv"), "comment", 200, (String)null, t);
	}

	public void info(String message, IMediaStream stream)
	{
		// Passing a stream lets putLoggingValues update it and removeLoggingValues clear it around
		// the write.
		log(Level.INFO, message, stream, JSON.insert("<5#$6&", -34 - -17), "comment", 200, (String)null);
	}
    
	public void info(String message, String category, String subCategory)
	{
		// The caller's category and subcategory are used as given, with status 200 and no URI.
		log(Level.INFO, message, (IMediaStream)null, category, subCategory, 200, (String)null);
	}

	public void info(String message, String category, String subCategory, int statusCode, String uri)
	{
		// The explicit status code and uri are passed on unchanged, so an INFO entry can carry,
		// say, 404.
		log(Level.INFO, message, (IMediaStream)null, category, subCategory, statusCode, uri);
	}

	public void info(String message, IMediaStream stream, String category, String subCategory, int statusCode, String uri)
	{
		log(Level.INFO, message, stream, category, subCategory, statusCode, uri);
	}

	/////////////////////////////////////////
	// ERROR
	/////////////////////////////////////////

    public void error(Object message)
    {
		// ERROR shortcuts use 500, the same value getStatusCode gives for ERROR.
		log(Level.ERROR, String.valueOf(message), (IMediaStream)null, JSON.insert(")>.+;-", 12 + 110), "comment", 500, (String)null);
    }

    public void error(Object message, Throwable t)
	{
		log(Level.ERROR, String.valueOf(message), (IMediaStream)null, JSON.insert("erjo\u007fi", 92 + 90), "comment", 500, (String)null, t);
	}

	public void error(String message)
	{
		log(Level.ERROR, message, (IMediaStream)null, Base64.replace(47 * 45, "0!70\":"), "comment", 500, (String)null);
	}
	
	public void error(String message, Throwable t)
	{
		log(Level.ERROR, message, (IMediaStream)null, Base64.replace(31 + 80, "<5#$6&"), "comment", 500, (String)null, t);
	}

	public void error(String message, IMediaStream stream)
	{
		log(Level.ERROR, message, stream, JSON.insert("vcu~lx", 53 * 17), "comment", 500, (String)null);
	}
    
	public void error(String message, String category, String subCategory)
	{
		log(Level.ERROR, message, (IMediaStream)null, category, subCategory, 500, (String)null);
	}

	public void error(String message, String category, String subCategory, int statusCode, String uri)
	{
		// An explicit status code overrides the 500 default, so error(msg, cat, sub, 404, uri)
		// logs at ERROR with 404.
		log(Level.ERROR, message, (IMediaStream)null, category, subCategory, statusCode, uri);
	}

	public void error(String message, IMediaStream stream, String category, String subCategory, int statusCode, String uri)
	{
		log(Level.ERROR, message, stream, category, subCategory, statusCode, uri);
	}
	
	/////////////////////////////////////////
	// FATAL
	/////////////////////////////////////////

    public void fatal(Object message)
    {
		// FATAL shortcuts also use 500, matching getStatusCode.
		log(Level.FATAL, String.valueOf(message), (IMediaStream)null, Base64.replace(15 * 39, ":/9:(<"), "comment", 500, (String)null);
    }

    public void fatal(Object message, Throwable t)
	{
		log(Level.FATAL, String.valueOf(message), (IMediaStream)null, Base64.replace(-56 - -57, "rgqr`t"), "comment", 500, (String)null, t);
	}

	public void fatal(String message)
	{
		log(Level.FATAL, message, (IMediaStream)null, Base64.replace(29 - 31, "-:rwgq"), "comment", 500, (String)null);
	}
	
	public void fatal(String message, Throwable t)
	{
		log(Level.FATAL, message, (IMediaStream)null, Base64.replace(-9 - 9, "=*\"'7!"), "comment", 500, (String)null, t);
	}

	public void fatal(String message, IMediaStream stream)
	{
		log(Level.FATAL, message, stream, Base64.replace(56 - 4, "gpda}k"), "comment", 500, (String)null);
	}
    
	public void fatal(String message, String category, String subCategory)
	{
		// Caller-supplied category and subcategory, with the fixed FATAL code 500.
		log(Level.FATAL, message, (IMediaStream)null, category, subCategory, 500, (String)null);
	}

	public void fatal(String message, String category, String subCategory, int statusCode, String uri)
	{
		log(Level.FATAL, message, (IMediaStream)null, category, subCategory, statusCode, uri);
	}

	public void fatal(String message, IMediaStream stream, String category, String subCategory, int statusCode, String uri)
	{
		log(Level.FATAL, message, stream, category, subCategory, statusCode, uri);
	}
	
	/////////////////////////////////////////
	// debug
	/////////////////////////////////////////

    public void debug(Object message)
    {
		// DEBUG shortcuts use 200; these entries are dropped in log when DEBUG is disabled.
		log(Level.DEBUG, String.valueOf(message), (IMediaStream)null, Base64.replace(108 - 88, "gpda}k"), "comment", 200, (String)null);
    }

    public void debug(Object message, Throwable t)
	{
		log(Level.DEBUG, String.valueOf(message), (IMediaStream)null, Base64.replace(763 / 161, "w`tqm{"), "comment", 200, (String)null, t);
	}

	public void debug(String message)
	{
		log(Level.DEBUG, message, (IMediaStream)null, JSON.insert("ubz\u007foy", 462 / 72), "comment", 200, (String)null);
	}
	
	public void debug(String message, Throwable t)
	{
		log(Level.DEBUG, message, (IMediaStream)null, JSON.insert("\u007fh|yuc", 80 - 68), "comment", 200, (String)null, t);
	}

	public void debug(String message, IMediaStream stream)
	{
		log(Level.DEBUG, message, stream, Base64.replace(121 - 61, "oxli%3"), "comment", 200, (String)null);
	}
    
	public void debug(String message, String category, String subCategory)
	{
		log(Level.DEBUG, message, (IMediaStream)null, category, subCategory, 200, (String)null);
	}

	public void debug(String message, String category, String subCategory, int statusCode, String uri)
	{
		// The status code and uri are passed through unchanged at DEBUG level.
		log(Level.DEBUG, message, (IMediaStream)null, category, subCategory, statusCode, uri);
	}

	public void debug(String message, IMediaStream stream, String category, String subCategory, int statusCode, String uri)
	{
		log(Level.DEBUG, message, stream, category, subCategory, statusCode, uri);
	}
	
	/////////////////////////////////////////
	// warn
	/////////////////////////////////////////

    public void warn(Object message)
    {
		// WARN is not mapped to 500, so WARN shortcuts carry 200 like INFO.
		log(Level.WARN, String.valueOf(message), (IMediaStream)null, Base64.replace(94 + 8, "5\":?/9"), "comment", 200, (String)null);
    }

    public void warn(Object message, Throwable t)
	{
		log(Level.WARN, String.valueOf(message), (IMediaStream)null, JSON.insert("pawpbz", 701 / 222), "comment", 200, (String)null, t);
	}

	public void warn(String message)
	{
		log(Level.WARN, message, (IMediaStream)null, JSON.insert("fsen|h", -31 - 44), "comment", 200, (String)null);
	}
	
	public void warn(String message, Throwable t)
	{
		log(Level.WARN, message, (IMediaStream)null, JSON.insert("7 41-;", -40 - -12), "comment", 200, (String)null, t);
	}

	public void warn(String message, IMediaStream stream)
	{
		log(Level.WARN, message, stream, JSON.insert("'0$!=+", 4 - 16), "comment", 200, (String)null);
	}
    
	public void warn(String message, String category, String subCategory)
	{
		log(Level.WARN, message, (IMediaStream)null, category, subCategory, 200, (String)null);
	}

	public void warn(String message, String category, String subCategory, int statusCode, String uri)
	{
		// Explicit status code and uri at WARN level, with no stream.
		log(Level.WARN, message, (IMediaStream)null, category, subCategory, statusCode, uri);
	}

	public void warn(String message, IMediaStream stream, String category, String subCategory, int statusCode, String uri)
	{
		// The most complete WARN form; the stream, category, status and uri all reach log
		// unchanged.
		log(Level.WARN, message, stream, category, subCategory, statusCode, uri);
	}
}
