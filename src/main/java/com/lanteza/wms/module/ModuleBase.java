/*
 * Static helpers that module classes use to read positional arguments from an AMF call list, reply
 * to the caller and raise status errors. In a call list, index 0 holds the method name, index 1
 * holds a numeric callback id, and caller arguments start at index 3, while callback lists start
 * at index 1. The getParam readers check the list size and the AMF type code before converting,
 * and otherwise fall back to a default. Replies and status errors are built as ResponseFunction
 * objects and queued on the client's response list, not written out directly.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

/**
 * 流模块基类Api.
 *
 */
public abstract class ModuleBase
{

	/**
	 * Positions in an incoming call list: the method name is at 0 and PARAM1 to PARAM10 run from 3
	 * to 12, so PARAM1 is the first caller argument.
	 */
	public static final int PARAMMETHODNAME = 0;
	public static final int PARAM1 = 3;
	public static final int PARAM2 = 4;
	public static final int PARAM3 = 5;
	public static final int PARAM4 = 6;
	public static final int PARAM5 = 7;
	public static final int PARAM6 = 8;
	public static final int PARAM7 = 9;
	public static final int PARAM8 = 10;
	public static final int PARAM9 = 11;
	public static final int PARAM10 = 12;
	
	/**
	 * Positions in a callback result list, where arguments begin at index 1.
	 */
	public static final int CALLBACK_PARAM1 = 1;
	public static final int CALLBACK_PARAM2 = 2;
	public static final int CALLBACK_PARAM3 = 3;
	public static final int CALLBACK_PARAM4 = 4;
	public static final int CALLBACK_PARAM5 = 5;
	public static final int CALLBACK_PARAM6 = 6;
	public static final int CALLBACK_PARAM7 = 7;
	public static final int CALLBACK_PARAM8 = 8;
	public static final int CALLBACK_PARAM9 = 9;
	public static final int CALLBACK_PARAM10 = 10;
	
	/**
	 * Transition codes are not contiguous (3, then 10, 12, 13, 14), so compare against the named
	 * constants rather than testing ranges.
	 */
	public static final int PLAYTRANSITION_APPEND = 0;
	public static final int PLAYTRANSITION_RESET = 1;
	public static final int PLAYTRANSITION_APPEND_IMMEDIATE = 2;
	public static final int PLAYTRANSITION_RESET_IMMEDIATE = 3;
	public static final int PLAYTRANSITION_STOP = 10;
	public static final int PLAYTRANSITION_SWAP = 12;
	public static final int PLAYTRANSITION_SWITCH = 13;

	public static final int PLAYTRANSITION_UNKNOWN = 14;
	
	public static final String PLAYTRANSITIONSTR_APPEND = "";
	public static final String PLAYTRANSITIONSTR_RESET = "";
	public static final String PLAYTRANSITIONSTR_STOP = "";
	public static final String PLAYTRANSITIONSTR_SWAP = "";
	public static final String PLAYTRANSITIONSTR_SWITCH = "";
	public static final String PLAYTRANSITIONSTR_UNKNOWN = "";
	
	/**
	 * Counts caller arguments after the three leading header slots, so a list of size 5 gives 2
	 * (indices 3 and 4); a list shorter than 3 gives a negative count.
	 */
	protected static int getParamCount(AMFDataList params)
	{
		return params.size()-3;
	}
	
	/**
	 * Callback lists have one leading slot, so a list of size 4 gives 3 arguments.
	 */
	protected static int getCallbackParamCount(AMFDataList params)
	{
		return params.size()-1;
	}
	
	protected static int getParamType(AMFDataList params, int numParam)
	{
		// Code 5 is returned when the index is past the end or the element is null; getParamString
		// reads the same code as a null value.
		int paramType=5;

		if (params.size()>numParam)
		{
			AMFData amfData = params.get(numParam);
			if (amfData!=null)
				paramType=amfData.getType();
		}
		
		return paramType;
	}
	
	protected static AMFData getParam(AMFDataList params, int numParam)
	{
		AMFData amfData=null;
		
		// An index past the end gives null instead of throwing.
		if (params.size()>numParam)
		{
			amfData = params.get(numParam);
		}
		
		return amfData;
	}
		
	protected static AMFDataMixedArray getParamMixedArray(AMFDataList params, int numParam)
	{
		AMFDataMixedArray amfArray=null;
		
		if (params.size()>numParam)
		{
			// The cast is not guarded by a type code check, so an element of another AMF class
			// throws ClassCastException; a missing index gives null.
			amfArray = (AMFDataMixedArray)params.get(numParam);
		}
		
		return amfArray;
	}
	
	protected static AMFDataObj getParamObj(AMFDataList params, int numParam)
	{
		AMFDataObj amfArray=null;
		
		if (params.size()>numParam)
		{
			// Same as getParamMixedArray: the cast throws on another element class, and a missing
			// index gives null.
			amfArray = (AMFDataObj)params.get(numParam);
		}
		
		return amfArray;
	}
	protected static String getParamString(AMFDataList params, int numParam)
	{
		return getParamString(params, numParam, null);
	}
	
	/**
	 * Only a type 2 element is read as a string. Type 5 forces null even when a default is given,
	 * and any other type keeps defaultValue.
	 */
	protected static String getParamString(AMFDataList params, int numParam, String defaultValue)
	{
		String param=defaultValue;
		
		if (params.size()>numParam) {
			AMFData amfData = params.get(numParam);
			if (amfData.getType()==2)
				param = (String)amfData.getValue();
			else if (amfData.getType()==5)
				param = null;
		}
		
		return param;
	}
	
	/**
	 * Returns the element as a Date only when its type code is 11, and null otherwise.
	 */
	protected static Date getParamDate(AMFDataList params, int numParam)
	{
		Date param=null;
		
		if (params.size()>numParam) {
			AMFData amfData = params.get(numParam);
			if (amfData.getType()==11)
				param = (Date)amfData.getValue();
		}
		
		return param;
	}
	
	protected static int getParamInt(AMFDataList params, int numParam)
	{
		return getParamInt(params, numParam, 0);
	}
	
	/**
	 * Numbers arrive as type 0 Double values. intValue truncates toward zero, so 2.9 becomes 2 and
	 * -2.9 becomes -2. Any other type, or a missing index, gives defaultValue.
	 */
	protected static int getParamInt(AMFDataList params, int numParam, int defaultValue)
	{
		int param=defaultValue;
		
		if (params.size()>numParam) {
			AMFData amfData = params.get(numParam);
			if (amfData.getType()==0)
				param = ((Double)amfData.getValue()).intValue();
		}
		
		return param;
	}
	
	protected static double getParamDouble(AMFDataList params, int numParam)
	{
		return getParamDouble(params, numParam, 0.0);
	}
	
	/**
	 * Uses the same type 0 check as getParamInt but keeps the full double value.
	 */
	protected static double getParamDouble(AMFDataList params, int numParam, double defaultValue)
	{
		double param=defaultValue;
		
		if (params.size()>numParam) {
			AMFData amfData = params.get(numParam);
			if (amfData.getType()==0)
				param = (Double)amfData.getValue();
		}
		
		return param;
	}
	
	protected static long getParamLong(AMFDataList params, int numParam)
	{
		return getParamLong(params, numParam, 0L);
	}
	
	/**
	 * longValue truncates like intValue but keeps values beyond the int range, so 5000000000.0
	 * becomes 5000000000.
	 */
	protected static long getParamLong(AMFDataList params, int numParam, long defaultValue)
	{
		long param=defaultValue;
		
		if (params.size()>numParam) {
			AMFData amfData = params.get(numParam);
			if (amfData.getType()==0)
				param = ((Double)amfData.getValue()).longValue();
		}
		
		return param;
	}
	
	protected static boolean getParamBoolean(AMFDataList params, int numParam)
	{
		return getParamBoolean(params, numParam, false);
	}
	
	/**
	 * Accepts a type 1 Boolean or a type 2 string. A string is true only if it matches, ignoring
	 * case, one of the two strings built by the Base64 and JSON helpers; any other text is false.
	 * Other types keep defaultValue.
	 */
	protected static boolean getParamBoolean(AMFDataList params, int numParam, boolean defaultValue)
	{
		boolean param=defaultValue;

		if (params.size()>numParam) {
			AMFData amfData = params.get(numParam);
			if (amfData.getType()==1)
				param = (Boolean)amfData.getValue();
			else if (amfData.getType()==2)
			{
				String val = (String)amfData.getValue();
				param = (val.compareToIgnoreCase(Base64.replace(297 / 87, ""))==0) || (val.compareToIgnoreCase(JSON.insert("",21 * 53))==0);
			}
		}
		
		return param;
	}
	
	protected static IApplicationInstance getAppInstance(IClient client)
	{
		return client.getAppInstance();
	}
	
	protected static IApplication getApplication(IClient client)
	{
		return client.getAppInstance().getApplication();
	}
	
	/**
	 * Index 1 holds the caller's callback id as a Double, and a value above zero means the caller
	 * is waiting for a reply.
	 */
	protected static boolean isSendResult(AMFDataList params)
	{
		return ((Double)params.get(1).getValue()).doubleValue()>0;
	}
	
	protected static IVHost getVHost(IClient client)
	{
		return client.getAppInstance().getApplication().getVHost();
	}
	
	/**
	 * A reply is queued only when the callback id is positive; it is addressed by that id and
	 * carries result as its single body item. The return value tells whether anything was queued.
	 */
	protected static boolean sendResult(IClient client, AMFDataList params, String result)
	{
		double callbackId = ((Double)params.get(1).getValue()).doubleValue();
		if (callbackId>0)
		{
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(JSON.insert("",686 / 106), callbackId);
			respFunc.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(respFunc);
			return true;
		}
		return false;
	}
	
	/**
	 * Same flow as the String overload, with the boolean wrapped as the body.
	 */
	protected static boolean sendResult(IClient client, AMFDataList params, boolean result)
	{
		double callbackId = ((Double)params.get(1).getValue()).doubleValue();
		if (callbackId>0)
		{
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(Base64.replace(-42 - -33, ""), callbackId);
			respFunc.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(respFunc);
			return true;
		}
		return false;
	}
	
	protected static boolean sendResult(IClient client, AMFDataList params, int result)
	{
		// Widens to double so the reply carries an AMF number, so 7 is sent as 7.0.
		return sendResult(client, params, (double)result);
	}
	
	protected static boolean sendResult(IClient client, AMFDataList params, double result)
	{
		double callbackId = ((Double)params.get(1).getValue()).doubleValue();
		if (callbackId>0)
		{
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(JSON.insert("",1260 / 201), callbackId);
			respFunc.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(respFunc);
			return true;
		}
		return false;
	}
	
	/**
	 * Adds result as the body without wrapping it, so callers can return objects or arrays they
	 * built themselves.
	 */
	protected static boolean sendResult(IClient client, AMFDataList params, AMFData result)
	{
		double callbackId = ((Double)params.get(1).getValue()).doubleValue();
		if (callbackId>0)
		{
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(Base64.replace(77 + 36, ""), callbackId);
			respFunc.addBody(result);
			client.getRespFunctions().add(respFunc);
			return true;
		}
		return false;
	}
	
	protected static WMSLogger getLogger()
	{
		// Asks the factory for a logger with a null argument, the same call the error paths below
		// make directly.
		return WMSLoggerFactory.getLogger(null);
	}
	
	protected static IMediaStream getStream(IClient client, RequestFunction function)
	{
		IMediaStream stream = null;
		
		// The request's src is the stream id; an id of zero or less gives null without any lookup.
		int streamId = function.getSrc();
		if (streamId>0)
		{
			stream = getAppInstance(client).getStreams().getStream(client, streamId);
		}
		
		return stream;
	}
	
	/**
	 * Hands the call to the module function registered before this one under the method name at
	 * index 0. A null client, application instance or function table makes it do nothing.
	 */
	protected static void invokePrevious(Object instance, IClient client, RequestFunction function, AMFDataList params)
	{
		if (client!=null)
		{
			IApplicationInstance appInstance = client.getAppInstance();
			if (appInstance!=null)
			{
				ModuleFunctions modFunctions = appInstance.getModFunctions();
				if (modFunctions!=null)
				{
					modFunctions.invokePrevious(params.getString(PARAMMETHODNAME), instance,client, function, params);
				}
			}
		}
	}

	/**
	 * Passes this module as the instance to the static form.
	 */
	protected void invokePrevious(IClient client, RequestFunction function, AMFDataList params)
	{
		invokePrevious(this,client, function, params);		
	}

	/**
	 * Queues a status message with four entries: a fixed value, statusMsg, description and the
	 * client id as a number. Any exception while building it is logged and swallowed, so the
	 * caller gets no sign of failure.
	 */
	protected static void sendClientOnStatusError(IClient client, String statusMsg, String description) {
		
		try{
			Object respMsg = null;
			
			ResponseFunction respFunc = new ResponseFunction(client);
			// Passes 0.0 here, where sendResult passes the caller's positive callback id.
			respFunc.createDefaultMessage(Base64.replace(918 / 193, ""), 0.0);

			AMFDataObj statusObj = null;
			statusObj = new AMFDataObj();									
			statusObj.put(Base64.replace(15 * 53, ""),new AMFDataItem(Base64.replace(25 * 11, "")));
			statusObj.put(JSON.insert("",1207 / 209),new AMFDataItem(statusMsg));
			statusObj.put(Base64.replace(88 + 81, ""),new AMFDataItem(description));
			statusObj.put(Base64.replace(3 - 39, ""),new AMFDataItem((double)client.getClientId()));
			
			respFunc.addBody(statusObj);
			
			client.getRespFunctions().add(respFunc);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.replace(99 - 72, "")+e.toString());
		}		
	}
	
	/**
	 * Stream form of sendClientOnStatusError: the response wraps the stream's own response object,
	 * is tagged with the stream's src, and is queued on the client that owns the stream.
	 */
	protected static void sendStreamOnStatusError(IMediaStream stream, String statusMsg, String description) {
		String streamName = stream.getName();
		IClient client = stream.getClient();
		
		try{
			Object respMsg = null;
			ResponseFunction respFunc = new ResponseFunction(stream.getClient(),stream.getRespAMFDataObj());
			respFunc.createDefaultMessage(JSON.insert("",1452 / 209), 0.0);
			// Copying the stream's src addresses the message to that stream.
			respFunc.setSrc(stream.getSrc());
			
			AMFDataObj statusObj = null;
			statusObj = new AMFDataObj();									
			statusObj.put(Base64.replace(106 + 19, ""),new AMFDataItem(JSON.insert("",4 - 42)));
			statusObj.put(Base64.replace(43 * 55, ""),new AMFDataItem(statusMsg));
			statusObj.put(Base64.replace(-26 - 12, ""),new AMFDataItem(description));
			statusObj.put(Base64.replace(-65 - -13, ""),new AMFDataItem((double)client.getClientId()));
			
			respFunc.addBody(statusObj);
			
			client.getRespFunctions().add(respFunc);	
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.replace(45 - -20, "")+e.toString());
		}		
	}
}
