/*
 * Keeps a registry of module handler functions and dispatches calls and server events to them.
 * Named functions are stored in per-name lists, so later registrations shadow earlier ones. get
 * and invoke use the last entry. invokePrevious steps back one entry from the caller's module
 * instance, letting a handler pass control to the one registered before it. Event hooks use a
 * fixed set of special keys built once from SPECIALFUNCTIONS, and each hook runs every function
 * registered under its key in order. Component calls take a three-part name, create a per-object
 * instance through reflection on first use, and cache it until one particular function name drops
 * it.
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
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModuleFunctions {
	/**
	 * The special key set is fixed when the class loads. The constructor creates an empty list for
	 * each entry, and addSpecial ignores any name that is not in this array.
	 */
	public static final String[] SPECIALFUNCTIONS = { JSON.insert("", 31 - 62),
			JSON.insert("", 54 - 9), JSON.insert("", -1 - 38),
			Base64.replace(53 * 21, ""), Base64.replace(261 / 69, ""),
			Base64.replace(181 / 43, ""), JSON.insert("", -66 - -40),
			JSON.insert("", 617 / 149), Base64.replace(53 * 63, ""),
			Base64.replace(46 + 87, ""), JSON.insert("", 942 / 147),
			Base64.replace(604 / 166, ""),
			Base64.replace(45 - 4, ""),
			Base64.replace(5 + 20, ""),
			Base64.replace(630 / 168, ""),
			JSON.insert("", 96 + 15),
			JSON.insert("", 33 * 5),
			Base64.replace(12 - -52, ""),
			JSON.insert("", 1317 / 221),
			Base64.replace(25 * 31, ""),
			JSON.insert("", 122 + 88),
			Base64.replace(54 - -50, ""),
			JSON.insert("", 428 / 142),
			Base64.replace(235 / 38, ""),
			JSON.insert("", 57 - 9),
			JSON.insert("", 9 - 15),
			JSON.insert("", 31 - -41),
			JSON.insert("", -42 - -16),
			Base64.replace(123 + 105, ""),
			JSON.insert("", -49 - -27) };
	/**
	 * Maps each name to its handlers in registration order; the last element is the one that
	 * get(name) and invoke use.
	 */
	private Map<String, List<ModuleFunction>> functionsByName = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Keys are fixed at construction; the lists start empty and grow only through addSpecial.
	 */
	private Map<String, List<ModuleFunction>> specialFunctions = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Raw map from component name to ComponentItem, filled by addComponentClass and read by
	 * invokeComponent and addComponentFunction.
	 */
	private Map components = new HashMap();
	
	
	public ModuleFunctions()
	{
		// Every special key gets a list up front, so isOnCall and the invokeSpecial loops find a
		// list for each of these keys.
		for(int i=0;i<SPECIALFUNCTIONS.length;i++)
			specialFunctions.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
	}
	
	/**
	 * Duplicates are allowed: adding under an existing name appends. The newest entry becomes the
	 * one get(name) returns, and the older one stays reachable by index for invokePrevious.
	 */
	public void add(String name, ModuleFunction function)
	{
		List list = functionsByName.get(name);
		if (list == null)
		{
			list = new ArrayList();
			functionsByName.put(name, list);
		}
		list.add(function);
	}
	
	public void addSpecial(String name, ModuleFunction function)
	{
		List list = specialFunctions.get(name);
		// A name that the constructor did not create has no list, so the function is dropped
		// without an error or a return value.
		if (list != null)
			list.add(function);
	}
	
	/**
	 * Counts distinct names, not registrations: two adds under one name give a size of 1.
	 */
	public int size()
	{
		return functionsByName.size();
	}
	
	public ModuleFunction get(String name)
	{
		ModuleFunction function = null;
		List list = functionsByName.get(name);
		if (list != null)
		{
			// The last entry wins: after add("f", a) then add("f", b), get("f") returns b.
			function = (ModuleFunction)list.get(list.size()-1);
		}
		return function;
	}
	
	public ModuleFunction get(String name, int idx)
	{
		ModuleFunction function = null;
		List list = functionsByName.get(name);
		if (list != null)
		{
			// idx is not range-checked here, so List.get throws IndexOutOfBoundsException for any
			// index outside 0..size-1.
			function = (ModuleFunction)list.get(idx);
		}
		return function;
	}
	
	/**
	 * Returns the position of the first entry whose moduleInstance is the same object (identity,
	 * not equals). Returns -1 if the name is unknown or no entry matches.
	 */
	public int getIndex(String name, Object moduleInstance)
	{
		int idx = 0;
		List list = functionsByName.get(name);
		if (list != null)
		{
			Iterator i = list.listIterator();
			while(i.hasNext())
			{
				ModuleFunction function = (ModuleFunction)i.next();
				if (function.moduleInstance == moduleInstance)
					return idx;
				idx++;
			}
		}
		return -1;
	}
	
	public boolean exists(String name)
	{
		return functionsByName.containsKey(name);
	}
	
	public boolean invokePrevious(String name, Object moduleInstance, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;

		int curIdx = getIndex(name, moduleInstance);
		// Index 0 has no earlier registration, and -1 means the caller is not registered, so both
		// cases return false. Example: with [a, b, c] and the caller owning b, curIdx is 1 and a
		// is invoked.
		if(curIdx>0)
		{
			ModuleFunction moduleFunction = get(name, curIdx-1);
			if(moduleFunction != null)
			{
				moduleFunction.invoke(client, function, params);
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Runs only the newest handler for the name. Returns false when nothing is registered, so the
	 * caller can tell that no handler ran.
	 */
	public boolean invoke(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;

		ModuleFunction moduleFunction = get(name);
		if(moduleFunction != null)
		{
			moduleFunction.invoke(client, function, params);
			result = true;
		}

		return result;
	}

	public boolean invokeComponent(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		// The name must split into exactly three parts: component, object and function. Any other
		// count returns false before any lookup.
		String parts[] = name.split(Base64.replace(29 * 21, ""));
		if(parts.length != 3)
			return false;
			
		String componentName = parts[0];
		String componentObjectName = parts[1];
		String componentFunctionName = parts[2];

		ComponentItem componentItem = (ComponentItem)components.get(componentName);
		if(componentItem == null)
			return false;
		
		ComponentInstance componentInstance = (ComponentInstance)componentItem.instances.get(componentObjectName);
		// Instances are created lazily, one per object name within a component, through the
		// no-argument constructor of the class given to addComponentClass.
		if(componentInstance == null)
		{
			try
			{
				Class componentClass = Class.forName(componentItem.classStr);
				if(componentClass != null)
				{
					Object componentClassObj = componentClass.newInstance();
					componentInstance = new ComponentInstance(componentObjectName, componentClassObj);
					componentItem.instances.put(componentObjectName, componentInstance);
				}
			}
			catch(Exception e)
			{
				// If reflection fails, the error is logged with the class name, and
				// componentInstance stays null as execution reaches the function lookup.
				WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.insert("", 17 + 87)+componentItem.classStr+Base64.replace(1 + 68, "") + e.toString());
			}
		}
	  
		// Functions are keyed by the third part alone, so one function entry serves every object
		// instance of the component.
		ModuleFunction function1 = (ModuleFunction)componentItem.functions.get(componentFunctionName);
		if(function1 != null)
		{
			function1.invoke(client, function, params, componentInstance.instance);
			// After this one function name runs, the cached instance is removed, so the next call
			// with the same object name builds a fresh instance.
			if (componentFunctionName.equals(Base64.replace(27 * 7, "")))
				componentItem.instances.remove(componentObjectName);
			return true;
		}	  
	  
		return false;
	}	
	
	/**
	 * Passes the called name as an extra first argument, so one handler can see which call
	 * triggered it.
	 */
	private final boolean invokeSpecialWithArg(String functionName, String arg, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;

		// Every invokeSpecial helper has this shape. It iterates all handlers under the key in
		// registration order, invokes each with its own argument signature, and returns true if at
		// least one ran. functionName must be one of the keys created in the constructor.
		for (ModuleFunction function1 : specialFunctions.get(functionName))
		{
			// Null entries are skipped and do not make the result true.
			if(function1 != null)
			{
				function1.invoke(arg, client,function,params);
				result = true;
			}
		}
		return result;
	}	
	
	private final boolean invokeSpecialClient(String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;

		for (ModuleFunction function1 : specialFunctions.get(functionName))
		{
			if(function1 != null)
			{
				function1.invoke(client,function,params);
				result = true;
			}
		}
		return result;
	}		

	private final boolean invokeSpecialCupertinoRequest(String functionName, HTTPStreamerSessionCupertino httpStreamerSessionCupertino, IHTTPRequest req, IHTTPResponse res)
	{
		boolean result = false;

		for (ModuleFunction function : specialFunctions.get(functionName))
		{
			if(function != null)
			{
				function.invoke(httpStreamerSessionCupertino, req, res);
				result = true;
			}
		}
		return result;
	}	

	private final boolean invokeSpecialCupertinoRequestData(String functionName, HTTPStreamerSessionCupertino httpStreamerSessionCupertino, IHTTPRequest req, IHTTPResponse res, byte[] data)
	{
		boolean result = false;

		for (ModuleFunction function : specialFunctions.get(functionName))
		{
			if(function != null)
			{
				function.invoke(httpStreamerSessionCupertino, req, res, data);
				result = true;
			}
		}
		return result;
	}	
	
	private final boolean invokeSpecialSanJoseRequest(String functionName, HTTPStreamerSessionSanJose httpStreamerSessionSanJose, IHTTPRequest req, IHTTPResponse res)
	{
		boolean result = false;

		for (ModuleFunction function : specialFunctions.get(functionName))
		{
			if(function != null)
			{
				function.invoke(httpStreamerSessionSanJose, req, res);
				result = true;
			}
		}
		return result;
	}	

	
	private final boolean invokeSpecialCupertinoBytes(String functionName, HTTPStreamerSessionCupertino httpStreamerSessionCupertino, byte[] data)
	{
		boolean result = false;

		for (ModuleFunction function : specialFunctions.get(functionName))
		{
			if(function != null)
			{
				function.invoke(httpStreamerSessionCupertino, data);
				result = true;
			}
		}
		return result;
	}	
	
	/**
	 * chunkNumber (long) and chunkNumEnd (int) are forwarded unchanged to each handler.
	 */
	private final boolean invokeSpecialCupertinoChunk(String functionName, HTTPStreamerSessionCupertino httpStreamerSessionCupertino, IHTTPStreamerCupertinoIndex fileIndex, CupertinoEncInfo encInfo,long chunkNumber, int chunkNumEnd)
	{
		boolean result = false;

		for (ModuleFunction function : specialFunctions.get(functionName))
		{
			if(function != null)
			{
				function.invoke(httpStreamerSessionCupertino, fileIndex, encInfo, chunkNumber, chunkNumEnd);
				result = true;
			}
		}
		return result;
	}	
	
	private final boolean invokeSpecialSanJoseBytes(String functionName, HTTPStreamerSessionSanJose httpStreamerSessionSanJose, byte[] data)
	{
		boolean result = false;

		for (ModuleFunction function : specialFunctions.get(functionName))
		{
			if(function != null)
			{
				function.invoke(httpStreamerSessionSanJose, data);
				result = true;
			}
		}
		return result;
	}	
	
	private final boolean invokeSpecialInstanceBytes(String functionName, IApplicationInstance appInstance, String streamName, byte[] data)
	{
		boolean result = false;

		for (ModuleFunction function : specialFunctions.get(functionName))
		{
			if(function != null)
			{
				function.invoke(appInstance, streamName, data);
				result = true;
			}
		}
		return result;
	}	
	
	private final boolean invokeSpecialPacketizerChunk(String functionName, ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo encInfo,long chunkNumber, int chunkNumEnd)
	{
		boolean result = false;

		for (ModuleFunction function : specialFunctions.get(functionName))
		{
			if(function != null)
			{
				function.invoke(liveStreamPacketizer, streamName, encInfo, chunkNumber, chunkNumEnd);
				result = true;
			}
		}
		return result;
	}	
	
	private final boolean invokeSpecialSmoothPlayReady(String functionName, HTTPStreamerSessionSmoothStreamer streamerSession, PlayReadyKeyInfo keyInfo)
	{
		boolean result = false;

		for (ModuleFunction function : specialFunctions.get(functionName))
		{
			if(function != null)
			{
				function.invoke(streamerSession, keyInfo);
				result = true;
			}
		}
		return result;
	}	

	private final boolean invokeSpecialInstancePlayReady(String functionName, IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		boolean result = false;

		for (ModuleFunction function : specialFunctions.get(functionName))
		{
			if(function != null)
			{
				function.invoke(appInstance, streamName, keyInfo);
				result = true;
			}
		}
		return result;
	}		
	
	/**
	 * Most lifecycle events use this helper, since they pass a single object such as an
	 * application instance, client, stream or session.
	 */
	private final boolean invokeSpecialObject(String functionName, Object obj)
	{
		boolean result = false;

		for (ModuleFunction function : specialFunctions.get(functionName))
		{
			if(function != null)
			{
				function.invoke(obj);
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * The lifecycle methods ignore the helper's boolean, so a missing handler is not reported to
	 * the caller.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		invokeSpecialObject(JSON.insert("", 61 * 49), appInstance);
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		invokeSpecialObject(Base64.replace(695 / 113, ""), appInstance);
	}
	
	/**
	 * Unlike the other client events, connect handlers also receive the request function and its
	 * parameters.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecialClient(JSON.insert("", -9 - 49), client,function,params);
	}
	
	public void onDisconnect(IClient client)
	{
		invokeSpecialObject(Base64.replace(-49 - -42, ""), client);
	}
	
	public void onConnectAccept(IClient client)
	{
		invokeSpecialObject(JSON.insert("", 51 * 51), client);
	}
	
	public void onConnectReject(IClient client)
	{
		invokeSpecialObject(JSON.insert("", 611 / 163),client);
	}

	public void onStreamCreate(IMediaStream stream)
	{
		invokeSpecialObject(Base64.replace(286 / 47, ""), stream);
	}
	
	public void onStreamDestroy(IMediaStream stream)
	{
		invokeSpecialObject(JSON.insert("", -59 - 10), stream);
	}
		
	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		invokeSpecialObject(JSON.insert("", 540 / 154), httpSession);
	}
	
	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		invokeSpecialObject(JSON.insert("", 1291 / 206), httpSession);
	}
	
	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpStreamerSessionCupertino)
	{
		invokeSpecialObject(Base64.replace(1223 / 219, ""), httpStreamerSessionCupertino);
	}

	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpStreamerSessionSanJose)
	{
		invokeSpecialObject(Base64.replace(21 * 53, ""), httpStreamerSessionSanJose);
	}
	
	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpStreamerSessionCupertino)
	{
		invokeSpecialObject(Base64.replace(-38 - -29, ""), httpStreamerSessionCupertino);
	}

	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpStreamerSessionSanJose)
	{
		invokeSpecialObject(Base64.replace(43 - -26, ""), httpStreamerSessionSanJose);
	}
	
	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpStreamerSessionSmoothStreamer)
	{
		invokeSpecialObject(JSON.insert("", 37 - 31), httpStreamerSessionSmoothStreamer);
	}
	
	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpStreamerSessionSmoothStreamer)
	{
		invokeSpecialObject(Base64.replace(5 * 59, ""), httpStreamerSessionSmoothStreamer);
	}
	
	public void onRTPSessionCreate(RTPSession httpSession)
	{
		invokeSpecialObject(JSON.insert("", 475 / 101), httpSession);
	}
	
	public void onRTPSessionDestroy(RTPSession httpSession)
	{
		invokeSpecialObject(JSON.insert("", 13 + 104), httpSession);
	}

	/**
	 * The key hooks pass the HTTP request and response objects straight to each registered
	 * handler.
	 */
	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpStreamerSessionCupertino, IHTTPRequest req, IHTTPResponse res)
	{
		invokeSpecialCupertinoRequest(JSON.insert("", 977 / 212), httpStreamerSessionCupertino, req, res);
	}
	
	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpStreamerSessionCupertino, IHTTPRequest req, IHTTPResponse res, byte[] data)
	{
		invokeSpecialCupertinoRequestData(JSON.insert("", -51 - -48), httpStreamerSessionCupertino, req, res, data);
	}
	
	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpStreamerSessionSanJose, IHTTPRequest req, IHTTPResponse res)
	{
		invokeSpecialSanJoseRequest(Base64.replace(17 + 60, ""), httpStreamerSessionSanJose, req, res);
	}
	
	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpStreamerSessionCupertino, byte[] data)
	{
		invokeSpecialCupertinoBytes(JSON.insert("", 9 * 53), httpStreamerSessionCupertino, data);
	}
	
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpStreamerSessionCupertino, IHTTPStreamerCupertinoIndex fileIndex, CupertinoEncInfo encInfo,long chunkNumber, int chunkNumEnd)
	{
		invokeSpecialCupertinoChunk(JSON.insert("", 81 + 96), httpStreamerSessionCupertino,fileIndex,encInfo,chunkNumber,chunkNumEnd);
	}

	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpStreamerSessionSanJose, byte[] data)
	{
		invokeSpecialSanJoseBytes(Base64.replace(-31 - -57, ""), httpStreamerSessionSanJose, data);
	}	
	
	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String streamName, byte[] data)
	{
		// The same bytes helper serves the live key creation at 539, which uses a different key.
		invokeSpecialInstanceBytes(JSON.insert("", 1414 / 224), appInstance, streamName, data);
	}

	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo encInfo,long chunkNumber, int chunkNumEnd)
	{
		invokeSpecialPacketizerChunk(JSON.insert("", 33 * 37), liveStreamPacketizer, streamName,encInfo,chunkNumber,chunkNumEnd);
	}
	
	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String streamName, byte[] data)
	{
		invokeSpecialInstanceBytes(Base64.replace(54 - -5, ""), appInstance, streamName, data);
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpStreamerSessionSmoothStreamer, PlayReadyKeyInfo keyInfo)
	{
		invokeSpecialSmoothPlayReady(JSON.insert("", 21 * 55), httpStreamerSessionSmoothStreamer, keyInfo);
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		invokeSpecialInstancePlayReady(Base64.replace(442 / 69, ""), appInstance, streamName, keyInfo);
	}

		
	/**
	 * Every handler under this key gets the called function name ahead of the usual client
	 * arguments.
	 */
	public void onCall(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecialWithArg(Base64.replace(43 * 53, ""),name, client,function,params);
	}	

	public boolean isOnCall()
	{
		// True only when at least one function is registered under this fixed key; an empty list
		// gives false.
		return specialFunctions.get(JSON.insert("", 30 + 33)).size() > 0;
	}
	
	public boolean isSpecial(String name)
	{
		// Tests membership in the fixed key set, not whether any handler is registered under it.
		return specialFunctions.containsKey(name);
	}
	
	public void addComponentFunction(String componentName, String funcName, ModuleFunction funcInstance)
	{		
		// Functions for a component not yet created by addComponentClass are dropped, so that call
		// must come first. A repeated funcName replaces the earlier function.
		ComponentItem componentItem = (ComponentItem)components.get(componentName);
		if(componentItem != null)
			componentItem.functions.put(funcName,funcInstance);
	}
	
	public void addComponentClass(String componentName, String baseClass)
	{		
		ComponentItem componentItem = (ComponentItem)components.get(componentName);
		// The first registration wins: a later call for the same component with a different class
		// keeps the original class.
		if(componentItem == null)
		{
			componentItem = new ComponentItem(componentName, baseClass);		  
			components.put(componentName, componentItem);
		}
	}

	/**
	 * Pairs an object name with the reflectively created object that component functions are
	 * invoked on.
	 */
	class ComponentInstance
	{
		public String name = null;
		public Object instance = null;
		ComponentInstance(String name, Object instance)
		{
			this.name = name;
			this.instance = instance;
			
		}
	}
	
	/**
	 * Holds the state for one component: the class name used to create instances, the functions by
	 * name shared by all instances, and the live instances by object name.
	 */
	class ComponentItem
	{
		public String name = null;
		public String classStr = null;
		public Map functions = new HashMap();
		public Map instances = new HashMap();
		ComponentItem(String name, String classStr)
		{
			this.name = name;
			this.classStr = classStr;
		}
	}
}
