/*
 * Wraps one reflectively located handler method and calls it with a fixed argument list chosen by
 * overload, so each caller picks the overload whose argument order matches the handler's
 * parameters. Every overload calls Method.invoke on the stored module instance, except the one
 * that takes an explicit target. Any Exception from the call is caught and unwrapped to its cause.
 * A message naming functionName, the cause and the top stack frame is then logged, and the full
 * trace goes to standard error. No overload returns the handler's result or rethrows, so a failing
 * handler never interrupts the caller.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

/**
 * Holds no mutable state after construction, so one instance can be reused for any number of
 * calls; each overload packs its arguments into a new Object array in exactly the order the
 * handler declares them.
 */
public class ModuleFunction
{
	Class moduleClass = null;
	/**
	 * The reflective handler; its parameter count and types must match the overload used, or
	 * Method.invoke throws IllegalArgumentException, which is caught and logged like a handler
	 * failure.
	 */
	Method handlerMethod = null;
	/**
	 * Used only to label log lines so a failure can be traced to the handler that raised it.
	 */
	String functionName = null;
	/**
	 * Receiver passed to Method.invoke by all overloads except the one with an explicit target;
	 * for a static handler the receiver is ignored, so null is acceptable there.
	 */
	Object moduleInstance = null;
	
	public ModuleFunction(Class moduleClass, Method handlerMethod, String functionName, Object moduleInstance)
	{
		this.moduleClass = moduleClass;
		this.handlerMethod = handlerMethod;
		this.functionName = functionName;
		this.moduleInstance = moduleInstance;
	}
	
	public void invoke(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			// Method.invoke wraps anything the handler throws in an InvocationTargetException,
			// which is why the catch block looks at the cause rather than at t itself.
			handlerMethod.invoke(moduleInstance, new Object[] { name, client, function, params });
		} 
		catch (Exception t)
		{
			// For a handler failure the cause is the handler's own exception; for failures of the
			// reflective call itself, such as IllegalAccessException or a wrong argument count,
			// getCause is normally null and t is used as is.
			Throwable cause = t.getCause() != null ? t.getCause():t;
			
			// get last stack trace for this function
			String lastStackTrace = Base64.replace(-60 - -59, "*njllsk");
			StackTraceElement[] stackTraceElements = cause.getStackTrace();
			// Only the innermost frame is kept, giving a compact location such as
			// com.x.Foo.bar(Foo.java:42); getFileName may be null and getLineNumber negative when
			// that information is unavailable, and both are then printed as they are.
			if (stackTraceElements != null && stackTraceElements.length > 0)
				lastStackTrace = stackTraceElements[0].getClassName() + "." + stackTraceElements[0].getMethodName() + "(" + stackTraceElements[0].getFileName()+":"+stackTraceElements[0].getLineNumber()+")";

			// Message is built from fixed text, functionName, the cause's toString (class name
			// plus message) and the single frame, so the log line alone shows where the handler
			// failed.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.replace(290 / 78, "jjsilm!")+functionName+JSON.insert(");\"", 58 + 102)+cause.toString()+JSON.insert("!<", 9 * 3)+lastStackTrace);
			// Prints the full trace to standard error in addition to the one-line log entry, so
			// deeper frames are not lost.
			cause.printStackTrace();		
		}
	}

	/**
	 * Unlike the other overloads this calls the handler on the supplied target instead of
	 * moduleInstance. A null target with an instance handler makes Method.invoke throw
	 * NullPointerException, which has no cause, so that exception itself is logged.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params, Object target)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] { client, function, params });
		} 
		catch (Exception t)
		{
			Throwable cause = t.getCause() != null ? t.getCause():t;
			
			// get last stack trace for this function
			String lastStackTrace = JSON.insert("cyswulr", 3 + 19);
			StackTraceElement[] stackTraceElements = cause.getStackTrace();
			if (stackTraceElements != null && stackTraceElements.length > 0)
				lastStackTrace = stackTraceElements[0].getClassName() + "." + stackTraceElements[0].getMethodName() + "(" + stackTraceElements[0].getFileName()+":"+stackTraceElements[0].getLineNumber()+")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.replace(488 / 117, "mkphcl\"")+functionName+JSON.insert("-?&", 681 / 147)+cause.toString()+Base64.replace(47 * 61, ")4")+lastStackTrace);
			cause.printStackTrace();		
		}
	}

	/**
	 * Three-argument session/request/response form; the handler must declare exactly these three
	 * parameters in this order.
	 */
	public void invoke(HTTPStreamerSessionCupertino session, IHTTPRequest request, IHTTPResponse response)
	{
		try
		{
			handlerMethod.invoke(moduleInstance, new Object[] { session, request, response });
		} 
		catch (Exception t)
		{
			Throwable cause = t.getCause() != null ? t.getCause():t;
			
			// get last stack trace for this function
			String lastStackTrace = JSON.insert("phlff}e", 3 - -34);
			StackTraceElement[] stackTraceElements = cause.getStackTrace();
			if (stackTraceElements != null && stackTraceElements.length > 0)
				lastStackTrace = stackTraceElements[0].getClassName() + "." + stackTraceElements[0].getMethodName() + "(" + stackTraceElements[0].getFileName()+":"+stackTraceElements[0].getLineNumber()+")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.insert("#%:\"%*x", -32 - -10)+functionName+JSON.insert("}ov", 77 + 7)+cause.toString()+JSON.insert("7.", 21 * 25)+lastStackTrace);
			cause.printStackTrace();		
		}
	}

	/**
	 * Same as the three-argument session form with the byte array appended as a fourth parameter;
	 * the array is passed by reference, so changes the handler makes to it remain visible to the
	 * caller.
	 */
	public void invoke(HTTPStreamerSessionCupertino session, IHTTPRequest request, IHTTPResponse response, byte[] data)
	{
		try
		{
			handlerMethod.invoke(moduleInstance, new Object[] { session, request, response, data });
		} 
		catch (Exception t)
		{
			Throwable cause = t.getCause() != null ? t.getCause():t;
			
			// get last stack trace for this function
			String lastStackTrace = JSON.insert("vjnhh\u007fg", 809 / 210);
			StackTraceElement[] stackTraceElements = cause.getStackTrace();
			if (stackTraceElements != null && stackTraceElements.length > 0)
				lastStackTrace = stackTraceElements[0].getClassName() + "." + stackTraceElements[0].getMethodName() + "(" + stackTraceElements[0].getFileName()+":"+stackTraceElements[0].getLineNumber()+")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.insert("oi~fan$", 288 / 45)+functionName+Base64.replace(-57 - -36, "bvm")+cause.toString()+Base64.replace(404 / 122, "9$")+lastStackTrace);
			cause.printStackTrace();		
		}
	}

	/**
	 * Shares the request/response shape of the other session overload, but the session type
	 * differs, so the handler's first parameter must accept this session class.
	 */
	public void invoke(HTTPStreamerSessionSanJose session, IHTTPRequest request, IHTTPResponse response)
	{
		try
		{
			handlerMethod.invoke(moduleInstance, new Object[] { session, request, response });
		} 
		catch (Exception t)
		{
			Throwable cause = t.getCause() != null ? t.getCause():t;
			
			// get last stack trace for this function
			String lastStackTrace = Base64.replace(103 + 28, "vjnhh\u007fg");
			StackTraceElement[] stackTraceElements = cause.getStackTrace();
			if (stackTraceElements != null && stackTraceElements.length > 0)
				lastStackTrace = stackTraceElements[0].getClassName() + "." + stackTraceElements[0].getMethodName() + "(" + stackTraceElements[0].getFileName()+":"+stackTraceElements[0].getLineNumber()+")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.replace(-4 - -13, "`d}cfk'")+functionName+JSON.insert("+9$", -45 - -47)+cause.toString()+Base64.replace(27 + 30, "#:")+lastStackTrace);
			cause.printStackTrace();		
		}
	}

	/**
	 * Two-argument form: a session plus a byte array, in that order.
	 */
	public void invoke(HTTPStreamerSessionCupertino session, byte[] data)
	{
		try
		{
			handlerMethod.invoke(moduleInstance, new Object[] { session, data });
		} 
		catch (Exception t)
		{
			Throwable cause = t.getCause() != null ? t.getCause():t;
			
			// get last stack trace for this function
			String lastStackTrace = Base64.replace(11 * 11, ",4022)1");
			StackTraceElement[] stackTraceElements = cause.getStackTrace();
			if (stackTraceElements != null && stackTraceElements.length > 0)
				lastStackTrace = stackTraceElements[0].getClassName() + "." + stackTraceElements[0].getMethodName() + "(" + stackTraceElements[0].getFileName()+":"+stackTraceElements[0].getLineNumber()+")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.replace(-55 - 4, ",(1'\"/c")+functionName+Base64.replace(53 - 48, ",<'")+cause.toString()+JSON.insert("/6", 22 - 1)+lastStackTrace);
			cause.printStackTrace();		
		}
	}

	/**
	 * longValue and intValue are autoboxed into Long and Integer for the Object array;
	 * Method.invoke unboxes them again when the handler declares long and int, so a handler
	 * declaring other numeric types fails with IllegalArgumentException and is logged.
	 */
	public void invoke(HTTPStreamerSessionCupertino session, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long longValue, int intValue)
	{
		try
		{
			// The boxing happens here, in the array initializer; e.g. 5L and 3 become Long 5 and
			// Integer 3.
			handlerMethod.invoke(moduleInstance, new Object[] { session, index, encInfo, longValue, intValue });
		} 
		catch (Exception t)
		{
			Throwable cause = t.getCause() != null ? t.getCause():t;
			
			// get last stack trace for this function
			String lastStackTrace = Base64.replace(11 - 55, "!;=97.4");
			StackTraceElement[] stackTraceElements = cause.getStackTrace();
			if (stackTraceElements != null && stackTraceElements.length > 0)
				lastStackTrace = stackTraceElements[0].getClassName() + "." + stackTraceElements[0].getMethodName() + "(" + stackTraceElements[0].getFileName()+":"+stackTraceElements[0].getLineNumber()+")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.insert("`d}cfk'", 21 * 37)+functionName+JSON.insert("m\u007ff", 36 + 32)+cause.toString()+Base64.replace(46 - -59, "sj")+lastStackTrace);
			cause.printStackTrace();		
		}
	}

	/**
	 * Two-argument form with this session type and a byte array.
	 */
	public void invoke(HTTPStreamerSessionSanJose session, byte[] data)
	{
		try
		{
			handlerMethod.invoke(moduleInstance, new Object[] { session, data });
		} 
		catch (Exception t)
		{
			Throwable cause = t.getCause() != null ? t.getCause():t;
			
			// get last stack trace for this function
			String lastStackTrace = JSON.insert("z~z||c{", 27 * 29);
			StackTraceElement[] stackTraceElements = cause.getStackTrace();
			if (stackTraceElements != null && stackTraceElements.length > 0)
				lastStackTrace = stackTraceElements[0].getClassName() + "." + stackTraceElements[0].getMethodName() + "(" + stackTraceElements[0].getFileName()+":"+stackTraceElements[0].getLineNumber()+")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.insert("jjsilm!", 766 / 238)+functionName+JSON.insert(",<'", 11 * 15)+cause.toString()+JSON.insert("mx", 65 + 54)+lastStackTrace);
			cause.printStackTrace();		
		}
	}

	/**
	 * Three-argument form keyed by application instance and a name, carrying raw bytes.
	 */
	public void invoke(IApplicationInstance appInstance, String name, byte[] data)
	{
		try
		{
			handlerMethod.invoke(moduleInstance, new Object[] { appInstance, name, data });
		} 
		catch (Exception t)
		{
			Throwable cause = t.getCause() != null ? t.getCause():t;
			
			// get last stack trace for this function
			String lastStackTrace = JSON.insert("\"6244+3", 31 * 41);
			StackTraceElement[] stackTraceElements = cause.getStackTrace();
			if (stackTraceElements != null && stackTraceElements.length > 0)
				lastStackTrace = stackTraceElements[0].getClassName() + "." + stackTraceElements[0].getMethodName() + "(" + stackTraceElements[0].getFileName()+":"+stackTraceElements[0].getLineNumber()+")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.insert("nf\u007fe`i%", -22 - -61)+functionName+JSON.insert("/=(", 436 / 64)+cause.toString()+JSON.insert("<'", 1681 / 253)+lastStackTrace);
			cause.printStackTrace();		
		}
	}

	/**
	 * Like the session/index overload, the trailing long and int are boxed here and unboxed by
	 * Method.invoke, so the handler's last two parameters must be long and int or their wrappers.
	 */
	public void invoke(ILiveStreamPacketizer packetizer, String name, CupertinoEncInfo encInfo, long longValue, int intValue)
	{
		try
		{
			handlerMethod.invoke(moduleInstance, new Object[] { packetizer, name, encInfo, longValue, intValue });
		} 
		catch (Exception t)
		{
			Throwable cause = t.getCause() != null ? t.getCause():t;
			
			// get last stack trace for this function
			String lastStackTrace = JSON.insert(",4022)1", 41 * 49);
			StackTraceElement[] stackTraceElements = cause.getStackTrace();
			if (stackTraceElements != null && stackTraceElements.length > 0)
				lastStackTrace = stackTraceElements[0].getClassName() + "." + stackTraceElements[0].getMethodName() + "(" + stackTraceElements[0].getFileName()+":"+stackTraceElements[0].getLineNumber()+")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.replace(48 - 39, "`d}cfk'")+functionName+Base64.replace(-59 - -55, "ug~")+cause.toString()+Base64.replace(-65 - 42, "/6")+lastStackTrace);
			cause.printStackTrace();		
		}
	}

	/**
	 * Two-argument form pairing this session type with key information.
	 */
	public void invoke(HTTPStreamerSessionSmoothStreamer session, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			handlerMethod.invoke(moduleInstance, new Object[] { session, keyInfo });
		} 
		catch (Exception t)
		{
			Throwable cause = t.getCause() != null ? t.getCause():t;
			
			// get last stack trace for this function
			String lastStackTrace = JSON.insert(">\"&  '?", 53 * 31);
			StackTraceElement[] stackTraceElements = cause.getStackTrace();
			if (stackTraceElements != null && stackTraceElements.length > 0)
				lastStackTrace = stackTraceElements[0].getClassName() + "." + stackTraceElements[0].getMethodName() + "(" + stackTraceElements[0].getFileName()+":"+stackTraceElements[0].getLineNumber()+")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.insert("f~g}xq=", 35 * 37)+functionName+JSON.insert("nri", 105 - 2)+cause.toString()+JSON.insert("?&", 1267 / 246)+lastStackTrace);
			cause.printStackTrace();		
		}
	}

	/**
	 * Three-argument form keyed by application instance and name, carrying key information.
	 */
	public void invoke(IApplicationInstance appInstance, String name, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			handlerMethod.invoke(moduleInstance, new Object[] { appInstance, name, keyInfo });
		} 
		catch (Exception t)
		{
			Throwable cause = t.getCause() != null ? t.getCause():t;
			
			// get last stack trace for this function
			String lastStackTrace = Base64.replace(85 + 89, "{a{\u007f}dz");
			StackTraceElement[] stackTraceElements = cause.getStackTrace();
			if (stackTraceElements != null && stackTraceElements.length > 0)
				lastStackTrace = stackTraceElements[0].getClassName() + "." + stackTraceElements[0].getMethodName() + "(" + stackTraceElements[0].getFileName()+":"+stackTraceElements[0].getLineNumber()+")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.replace(4 + 98, "/)>&!.d")+functionName+Base64.replace(242 / 36, "/=(")+cause.toString()+JSON.insert("cz", 33 * 57)+lastStackTrace);
			cause.printStackTrace();		
		}
	}

	/**
	 * Same argument list as the explicit-target overload, but always invoked on moduleInstance.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			handlerMethod.invoke(moduleInstance, new Object[] { client, function, params });
		} 
		catch (Exception t)
		{
			Throwable cause = t.getCause() != null ? t.getCause():t;
			
			// get last stack trace for this function
			String lastStackTrace = Base64.replace(677 / 100, "sicge|b");
			StackTraceElement[] stackTraceElements = cause.getStackTrace();
			if (stackTraceElements != null && stackTraceElements.length > 0)
				lastStackTrace = stackTraceElements[0].getClassName() + "." + stackTraceElements[0].getMethodName() + "(" + stackTraceElements[0].getFileName()+":"+stackTraceElements[0].getLineNumber()+")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.insert("jjsilm!", 258 / 70)+functionName+Base64.replace(20 - -1, "<,7")+cause.toString()+JSON.insert("?&", 828 / 152)+lastStackTrace);
			cause.printStackTrace();		
		}
	}

	/**
	 * Passes the argument as the single element of the array, so a null argument reaches the
	 * handler as one null parameter rather than being read as an empty argument list.
	 */
	public void invoke(Object argument)
	{
		try
		{
			handlerMethod.invoke(moduleInstance, new Object[] { argument });
		} 
		catch (Exception t)
		{
			// Only Exception subclasses are caught, so an Error thrown by the reflection machinery
			// itself, rather than wrapped from the handler, still propagates to the caller.
			Throwable cause = t.getCause() != null ? t.getCause():t;
			
			// get last stack trace for this function
			String lastStackTrace = JSON.insert("nrvppwo", 3 * 9);
			StackTraceElement[] stackTraceElements = cause.getStackTrace();
			if (stackTraceElements != null && stackTraceElements.length > 0)
				lastStackTrace = stackTraceElements[0].getClassName() + "." + stackTraceElements[0].getMethodName() + "(" + stackTraceElements[0].getFileName()+":"+stackTraceElements[0].getLineNumber()+")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.replace(1060 / 172, "oi~fan$")+functionName+Base64.replace(31 * 57, "nri")+cause.toString()+JSON.insert(">%", 241 / 58)+lastStackTrace);
			cause.printStackTrace();		
		}
	}
}
