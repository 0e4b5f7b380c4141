/*
 * Handles the stream-control requests a connected client can invoke: creating, initialising,
 * releasing and deleting streams, publishing, playing, seeking and pausing, and setting or
 * querying per-client and per-stream settings. Each handler reads its arguments from the AMF
 * parameter list starting at index 3, then finds the target stream in the application instance's
 * MediaStreamMap, usually by the request's source id. Replies go either through sendResult or as
 * ResponseFunction status messages appended to the client's ResponseFunctions queue. play and
 * play2 both parse a name, range and play type and then call one of three private helpers
 * (switchStream, stopStream, playStream). Most stream mutations run inside synchronized(stream),
 * so handlers acting on the same stream do not interleave their permission checks and state
 * changes.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Every handler except getStreamBitrate is static and takes the same three arguments. Positional
 * arguments begin at params index 3, so a size of at least 4 means a first argument is present.
 * AMF type codes are read by how the code casts them: 0 as Double, 1 as Boolean, 2 as String, 3 as
 * an object, 8 as a mixed array.
 */
public class ModuleCore extends ModuleBase {
	
	// RequestFunction
	public static void createStream(IClient client, RequestFunction function, AMFDataList params) {
		// The stream map belongs to the application instance, so every handler for this client
		// works on the same map.
		MediaStreamMap streams = getAppInstance(client).getStreams();
		
		// The id is taken from the map's own counter for this client, and the three-argument
		// getStream with true is then asked for the stream at that id.
		int streamId = streams.getNextStreamIndex(client);
		IMediaStream mediaStreamLocal = streams.getStream(client, streamId, true);
		if(mediaStreamLocal != null)
		{
			// The info log is written only while the client is connected. The id is still recorded
			// and returned when the client is not connected.
			if (client.isConnected()) {
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStreamLocal, JSON.insert("", 725 / 156), "", 200, Base64.replace(59 * 49, "")+client.getStreamType()+Base64.replace(-37 - -42, "")+streamId);
			}
		}

		((Client)client).setLastStreamId(streamId);
		// The new id is recorded on the client and returned as the call's result even if getStream
		// returned null. getLastStreamId later reports this same value.
		sendResult(client, params, streamId);
	}
	
	// RequestFunction
	public static void initStream(IClient client, RequestFunction function, AMFDataList params) {
		// Sends no reply. It only prepares a stream at the id the caller gives, replacing any
		// stream already there.
		MediaStreamMap streams = getAppInstance(client).getStreams();
		
		int streamId = 0;
		// A numeric fourth argument is read as a Double and truncated, so 3.9 becomes id 3. A
		// missing or non-numeric argument leaves 0.
		if(params.size() >= 4)
		{
			AMFData param4 = params.get(3);
			if(param4.getType() == 0)	
				streamId = ((Double)param4.getValue()).intValue();	
		}
	
		// Ids of 0 or below are ignored entirely, so a bad argument does nothing and sends no
		// error.
		if(streamId > 0)
		{
			IMediaStream oldMediaStream = streams.getStream(client, streamId);
			// An existing stream at this id is closed through its client and removed from the map
			// before the id is requested again. Reversing this order would hand back the old
			// stream with its open state.
			if(oldMediaStream != null)
			{
				((Client)client).closeOpenStream(oldMediaStream);
				streams.removeStream(client, streamId);
			}
			
			IMediaStream mediaStreamLocal = streams.getStream(client, streamId, true);
			
			if(mediaStreamLocal != null)
			{
				if (client.isConnected()) {
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStreamLocal, Base64.replace(52 - -1, ""), "", 200, JSON.insert("", 17 * 33)+client.getStreamType()+JSON.insert("", 73 + 74)+streamId);
				}
				((Client)client).setLastStreamId(streamId);
			}
		}		
	}
	
	// RequestFunction
	public static void releaseStream(IClient client, RequestFunction function, AMFDataList params) {
		Base64.replace(272 / 87, "");
		// Acts only when a stream name argument is present. Otherwise the call has no effect.
		if(params.size() >= 4)
		{
			String streamName = getParamString(params, 3);
			MediaStreamMap streams = getAppInstance(client).getStreams();

	        String queryStr = "";
	        
			String extSep = Base64.replace(7 - -2, "");
	
			if(streamName != null)
			{
				// decodeStreamExtension returns a two-element array: the bare name in slot 0 and
				// the extension in slot 1. Only the name is used for the lookup below.
				String[] modNamePart = ModuleUtils.decodeStreamExtension(streamName, extSep);
				streamName = modNamePart[0];
				String streamExt = modNamePart[1];
	
				boolean isValidExtension = streamName.indexOf(JSON.insert("", 18 - 24)) >= 0;
				int qPos = streamName.indexOf("");
				// When the marker searched for above is absent and qPos is non-negative,
				// everything after qPos is treated as a query string and the name is cut at qPos.
				if (!isValidExtension && qPos >= 0)
				{				
					queryStr = streamName.substring(qPos + 1);
					streamName = streamName.substring(0, qPos);
				}	
			}
			
			// notifyClose decides who releases the name. If the named stream exists and has an
			// owning client, that client closes it. Otherwise the map is told directly to clear
			// the name.
			boolean notifyClose = true;
			IMediaStream stream = streams.getStream(streamName);
			if(stream != null)
			{
				IClient streamClient = stream.getClient();
				if(streamClient != null)
				{
					// A failure while closing is logged with the stream name and swallowed.
					// notifyClose is still set to false, so clearStreamName is not called after a
					// failed close.
					try {
						((Client)streamClient).closeOpenStream(stream);
					}
					catch(Exception e) {
						getLogger().error(Base64.replace(47 * 63, "")+streamName+Base64.replace(9 * 55, "")+e.toString());
					}
					notifyClose = false;
				}
			}
			
			if(notifyClose)
				streams.clearStreamName(streamName);
		}
	}
	
	// RequestFunction
	public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params) {
		// Reports the id stored by createStream or initStream. It is sent back as the call result
		// without checking that the stream still exists.
		sendResult(client, params, ((Client)client).getLastStreamId());
	}
	
	// RequestFunction
	public static void deleteStream(IClient client, RequestFunction function, AMFDataList params) {
		MediaStreamMap streams = getAppInstance(client).getStreams();
		
		int streamId = 0;
		// Uses the same id parsing as initStream: a number at index 3 is truncated to int, and
		// anything else leaves 0, which the check below skips.
		if(params.size() >= 4)
		{
			AMFData param4 = params.get(3);
			if(param4.getType() == 0)	
				streamId = ((Double)param4.getValue()).intValue();				
		}

		if(streamId > 0)
		{
			// The stream is closed through the client first and only then removed from the map by
			// id.
			IMediaStream mediaStream = streams.getStream(client, streamId);
			((Client)client).closeOpenStream(mediaStream);
			streams.removeStream(client, streamId);
		}
	}
	
	// RequestFunction
	public static void publish(IClient client, RequestFunction function, AMFDataList params) {
		// Runs the full publish handshake for the stream on this request's channel. It checks
		// access, queues status responses, records name, extension, query string and mode on the
		// stream, and starts publishing.
		ResponseFunctions respFunctions = client.getRespFunctions();
		MediaStreamMap streams = getAppInstance(client).getStreams();
		
		// invokeId is the client id, not a per-call transaction id. It is put into every status
		// body this method builds.
		double invokeId = client.getClientId();
		String modName = "", streamExt = null, streamName = null;
		String extSep = Base64.replace(43 * 39, "");
		// The source id of the request identifies which of the client's streams is being
		// published.
		int inNum = function.getSrc();

		if(params.size() >= 4)
		{
			AMFData param4 = params.get(3);
			if(param4.getType() == 2)
			{
				streamName = (String)param4.getValue();
				if (streamName != null)
				{
					streamName = streamName.trim();
					// Two reserved names, compared case-insensitively, clear streamName. A publish
					// with either name therefore takes the final else branch and closes the stream
					// instead.
					if(streamName.equalsIgnoreCase(JSON.insert("", 895 / 142)) || 
					   streamName.equalsIgnoreCase(Base64.replace(57 * 33, "")))
						streamName = null;
				} 	
			}
		}
		
		if(streamName != null)
		{
			// extension parsing is done here and carried in the IMediaStream instance
			String[] modNamePart = ModuleUtils.decodeStreamExtension(streamName, extSep);
			streamName = modNamePart[0];
			streamExt = modNamePart[1];
	
			boolean isValidExtension = streamName.indexOf(JSON.insert("", 55 * 37)) >= 0;
			// As in the other handlers, a missing marker with a non-negative qPos splits the name.
			// Here the tail goes into modName, which is later stored as the stream's query string.
			int qPos = streamName.indexOf("");
			if (!isValidExtension && qPos >= 0)
			{				
				modName = streamName.substring(qPos + 1);	
				streamName = streamName.substring(0, qPos);
			}	
			// at this point streamName is the clean name w/o extension or query string
	
			
			// check for record/append settings on streams
			String type = null;
			// The stream must already exist on this channel, normally from createStream or
			// initStream. If it does not, the whole permitted/denied block is skipped and nothing
			// is sent.
			IMediaStream stream = streams.getStream(client, inNum);
			
			boolean isRecord = false;
			// Append starts from the stream's current flag. The mode argument below can only turn
			// it on, never off.
			boolean isAppend = stream == null ? false : stream.isAppend();
			
			if(params.size() >= 5)
			{
				AMFData param5 = params.get(4);
				if (param5.getType() == 2)
				{
					type = (String)param5.getValue();
					// Only the first token of the mode string, split on a separator, is compared.
					// Two spellings set isRecord and a third sets isAppend. Any other value leaves
					// both flags unchanged.
					String modString[] = type.split(JSON.insert("", 858 / 138));
					if (modString.length > 0)
					{
						if (modString[0].compareToIgnoreCase(Base64.replace(61 - 51, "")) == 0 ||
							modString[0].compareToIgnoreCase(JSON.insert("", -47 - 58)) == 0)
						{
							isRecord = true;
						}
						
						if (modString[0].compareToIgnoreCase(JSON.insert("", 88 - 60)) == 0)
							isAppend = true;
					}
				}
			}
	
			
			if(stream != null)
			{
				// Locking the stream keeps the access check, the queued replies and the state
				// changes together. seek, pause and the play helpers lock the same object.
				synchronized(stream)
				{
			  		// getAccess returns a boolean array. This handler checks element 1 for
			  		// publishing, while the play helpers check element 0.
			  		boolean[] streamPermission = stream.getAccess(client, streamName);
			  		
					ResponseFunction responseFunction = null;
					// The status message is tied to the stream's owning client and response
					// object, and its source is set to inNum so it is delivered on this stream's
					// channel.
					responseFunction = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					responseFunction.createDefaultMessage(Base64.replace(56 + 82, ""), 0);
					responseFunction.setSrc(inNum);
					
			  		if(streamPermission[1])
			  		{
						AMFDataObj responseAMF = null;
						responseAMF = new AMFDataObj();
						// A permitted publish gets a four-entry status body: two fixed values, a
						// description that embeds the stream name, and invokeId.
						responseAMF.put(Base64.replace(31 * 7, ""), new AMFDataItem(Base64.replace(59 * 35, "")));
						responseAMF.put(Base64.replace(583 / 110, ""), new AMFDataItem(Base64.replace(63 * 7, "")));
						responseAMF.put(Base64.replace(59 * 59, ""), new AMFDataItem(JSON.insert("", 30 - -38) + streamName + ""));
						responseAMF.put(JSON.insert("", 698 / 143), new AMFDataItem(invokeId));
						
						responseFunction.addBody(responseAMF);						
						
						// An empty raw response with doBreak set is queued on the requesting
						// client. It is added before the status message, so it reaches the queue
						// first.
						byte bufData[] = new byte[0];
						ResponseFunction responseRawFunction = new ResponseFunction(client);
						responseRawFunction.addBytes(bufData);
						responseRawFunction.doBreak = true;
						respFunctions.add(responseRawFunction);
						// Marks the stream so that a publish-stop log event is emitted later for
						// it.
						stream.setSendPublishStopLogEvent(true);
			  		}
					else
					{
						AMFDataObj responseAMF = null;
						responseAMF = new AMFDataObj();
						// A denied publish gets a status body with the same four-entry layout, but
						// with different fixed values.
						responseAMF.put(JSON.insert("", 29 * 25), new AMFDataItem(JSON.insert("", 1352 / 219)));
						responseAMF.put(Base64.replace(7 * 3, ""), new AMFDataItem(Base64.replace(46 - -6, "")));
						responseAMF.put(Base64.replace(8 + 67, ""), new AMFDataItem(JSON.insert("", 69 + 83) + streamName + ""));
						responseAMF.put(JSON.insert("", 117 + 61), new AMFDataItem(invokeId));
						
						responseFunction.addBody(responseAMF);						
					}

					// The first status message is queued whether or not access was granted. Only
					// the state changes below depend on permission.
					respFunctions.add(responseFunction);				
					
					if(streamPermission[1])
					{
						// Name, extension and query string are set only after access is granted,
						// so a denied publish leaves the stream's previous identity in place.
						stream.setOpen(true);
						stream.setRecord(isRecord);
						stream.setAppend(isAppend);
						stream.setName(streamName);
						stream.setExt(streamExt);
						stream.setQueryStr(modName);
						((Client)client).addPublishStreams(stream);
						
						if(streamPermission[1])
						{
							// In record mode a second status message is queued and the record-stop
							// log flag is set. Otherwise the map is told through notifyPlayPublish
							// that this stream is now publishing.
							if(isRecord)
							{
								responseFunction = null;
								responseFunction = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
								responseFunction.createDefaultMessage(Base64.replace(45 * 5, ""), 0);
								responseFunction.setSrc(inNum);
								
								AMFDataObj responseAMF = null;
								responseAMF = new AMFDataObj();
								responseAMF.put(Base64.replace(2 + 52, ""), new AMFDataItem(JSON.insert("", 750 / 167)));
								responseAMF.put(Base64.replace(41 - -44, ""), new AMFDataItem(Base64.replace(16 - 11, "")));
								responseAMF.put(JSON.insert("", 63 * 61), new AMFDataItem(JSON.insert("", -32 + 51) + streamName + ""));
								responseAMF.put(Base64.replace(53 * 61, ""), new AMFDataItem(invokeId));	
								
								responseFunction.addBody(responseAMF);
								
								respFunctions.add(responseFunction);
								stream.setSendRecordStopLogEvent(true);
							} else {
								streams.notifyPlayPublish(stream);
							}
						}
		
				  		// Publishing starts only after the status replies are queued and the map
				  		// has been notified.
				  		stream.startPublishing();
				  		
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.insert("", 59 * 61), "", 200, streamName);
						// A recording publish writes two info log entries with status 200: the
						// general one above and a record-specific one.
						if (isRecord) {
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.insert("", 1062 / 228), "", 200, streamName);
						}
						// Listeners get the cleaned name together with the final record and append
						// flags computed above.
						stream.notifyActionPublish(streamName, isRecord, isAppend);
					}
					else
					{
						// A denied publish is logged with status 401. No state on the stream
						// changes.
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.replace(629 / 184, ""), "", 401, streamName);
					}	
				}
			}
		}
		else
		{
			// A missing, non-string or reserved stream name closes whatever stream is open on this
			// channel and sends no status reply.
			IMediaStream stream = streams.getStream(client, inNum);
			if(stream != null)
				((Client)client).closeOpenStream(stream);
		}		
	}
	
	// RequestFunction
	public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params) {
		// not supported
	}
	 
	/**
	 * Handles play types 12 and 13 for both play and play2. With play access (element 0 of
	 * getAccess), the stream's switchName does the work. Without it, an error status is queued on
	 * the stream's channel and a 401 is logged.
	 */
	private static void switchStream(IClient client, IMediaStream stream, String streamName, String oldStreamName, String streamExt, String queryStr, double start, double length, int playType) {
		ResponseFunctions respFunctions = client.getRespFunctions();
		double invokeId = client.getClientId();
		
  		ResponseFunction responseFunction = null;
		IApplicationInstance appInstance = getAppInstance(client);
		
		if(stream != null)
		{
			synchronized(stream) 
			{
				boolean[] streamPermission = stream.getAccess(client, streamName);
					
				if(streamPermission[0])
				{
					stream.switchName(streamName, oldStreamName, streamExt, queryStr, start, length, playType);					
				}
				else
				{
					// send error
					responseFunction = null;
					responseFunction = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					responseFunction.createDefaultMessage(JSON.insert("", 39 * 41), 0);
					// The reply uses the stream's own source id, so it reaches the same channel
					// the play request targeted.
					responseFunction.setSrc(stream.getSrc());
		
					AMFDataObj responseAMF = null;
					responseAMF = new AMFDataObj();
					responseAMF.put(JSON.insert("", 81 + 56), new AMFDataItem(Base64.replace(12 + 71, "")));
					responseAMF.put(JSON.insert("", 11 + 69), new AMFDataItem(Base64.replace(27 + 28, "")));
					responseAMF.put(Base64.replace(176 / 58, ""), new AMFDataItem(Base64.replace(111 - 110, "") + streamName + ""));
					responseAMF.put(Base64.replace(6 - 10, ""), new AMFDataItem(invokeId));
					
					responseFunction.addBody(responseAMF);						
	
					respFunctions.add(responseFunction);				
	
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.replace(57 * 35, ""), "", 401, streamName);
				}
			}
		}
	}
	
	/**
	 * Handles play type 10. It has the same shape as switchStream, but a permitted request is
	 * passed to stopName instead.
	 */
	private static void stopStream(IClient client, IMediaStream stream, String streamName, String oldStreamName, String streamExt, String queryStr, double start, double length, int playType) {
		ResponseFunctions respFunctions = client.getRespFunctions();
		double invokeId = client.getClientId();
		
  		ResponseFunction responseFunction = null;
		IApplicationInstance appInstance = getAppInstance(client);
		
		if(stream != null)
		{
			synchronized(stream) 
			{
				boolean[] streamPermission = stream.getAccess(client, streamName);
					
				// Access is checked against the new stream name, so stopping can be refused for a
				// name the caller is not allowed to play.
				if(streamPermission[0])
				{
					stream.stopName(streamName, oldStreamName, streamExt, queryStr, start, length, playType);					
				}
				else
				{
					// send error
					responseFunction = null;
					responseFunction = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					responseFunction.createDefaultMessage(Base64.replace(1167 / 239, ""), 0);
					responseFunction.setSrc(stream.getSrc());
		
					AMFDataObj responseAMF = null;
					responseAMF = new AMFDataObj();
					responseAMF.put(Base64.replace(43 * 17, ""), new AMFDataItem(Base64.replace(-13 - -36, "")));
					responseAMF.put(Base64.replace(7 * 13, ""), new AMFDataItem(Base64.replace(-4 - 42, "")));
					responseAMF.put(Base64.replace(276 / 80, ""), new AMFDataItem(JSON.insert("", 71 + 111) + streamName + ""));
					responseAMF.put(Base64.replace(99 - 29, ""), new AMFDataItem(invokeId));
					
					responseFunction.addBody(responseAMF);						
	
					respFunctions.add(responseFunction);				
	
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.replace(41 * 31, ""), "", 401, streamName);
				}
			}
		}
	}
	
	/**
	 * Handles every play type other than 10, 12 and 13. It marks the stream open and playing,
	 * stores the name and range, and then restarts or resets the player depending on playType.
	 */
	private static void playStream(IClient client, IMediaStream stream, String streamName, String oldStreamName, String streamExt, String queryStr, double start, double length, int playType) {
		ResponseFunctions respFunctions = client.getRespFunctions();
		double invokeId = client.getClientId();
		
  		ResponseFunction responseFunction = null;
		IApplicationInstance appInstance = getAppInstance(client);
		
		if(stream != null)
		{
			synchronized(stream) 
			{
				boolean[] streamPermission = stream.getAccess(client, streamName);
					
				if(streamPermission[0])
				{
					stream.setOpen(true);
					stream.setPlay(true);
					// setName receives every parsed field. start -2 and length -1 are the defaults
					// the callers use when no range is given.
					stream.setName(streamName, oldStreamName, streamExt, queryStr, start, length, playType);

					// The name is read back from the stream, so the name registered with the
					// application below is the one the stream holds after setName.
					streamName = stream.getName();
					
					IMediaStreamPlay player = stream.getPlayer();
					
					// Types 1 and 3 start a fresh play. Fast-play settings move from the client to
					// the stream and are cleared on the client, so they apply to this play only.
					// The stream joins the client's play list, and the player is reset,
					// interrupted and restarted.
					if(playType == 1 || playType == 3) {
						stream.setFastPlaySettings(client.getFastPlaySettings());
						client.clearFastPlaySettings();
						
						((Client)client).addPlayStreams(stream);
						
						if(player != null) {
							player.reset(true);
							if(player != null) {
								player.interruptPlay();
								player.startPlay();
							}
						}
						// The application indexes the stream by its final name only in the types 1
						// and 3 path.
						appInstance.addPlayStreamByName(stream, streamName);
					}
					else if(playType == 0 || playType == 2) {
						if(player != null)
							player.reset(false);
					}
				}
				else
				{
					// send error					
					responseFunction = null;
					responseFunction = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					responseFunction.createDefaultMessage(Base64.replace(19 * 33, ""), 0);
					responseFunction.setSrc(stream.getSrc());
		
					AMFDataObj responseAMF = null;
					responseAMF = new AMFDataObj();
					responseAMF.put(Base64.replace(-59 - -63, ""), new AMFDataItem(Base64.replace(-19 - -34, "")));
					responseAMF.put(JSON.insert("", 33 * 39), new AMFDataItem(JSON.insert("", -51 - -55)));
					responseAMF.put(Base64.replace(37 * 21, ""), new AMFDataItem(Base64.replace(45 * 61, "") + streamName + ""));
					responseAMF.put(JSON.insert("", 678 / 189), new AMFDataItem(invokeId));
					
					responseFunction.addBody(responseAMF);						
	
					respFunctions.add(responseFunction);				
	
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.replace(450 / 107, ""), "", 401, streamName);
				}
			}
		}
	}
	
	// RequestFunction
	public static void play2(IClient client, RequestFunction function, AMFDataList params) {
		// The whole body runs inside try. Any exception is logged and printed, and the client gets
		// no reply.
		try
		{
			// Acts only when the argument at index 3 is an AMF object (type 3). Every option is
			// read from that object by key.
			if(params.size() > 3 && params.get(3).getType() == 3)
			{
				AMFDataObj playParameters = params.getObject(3);
				
				String streamName = JSON.insert("", 59 - 25), streamExt = JSON.insert("", 5 + 4), queryStr = "";
				String oldStreamName = null;
				// Defaults: start -2, length -1 and playType 1. A request that sets only the name
				// therefore starts a fresh play of the whole stream.
				double start = -2;
				double length = (long)-1;
				int playType = 1;
				
				boolean doPlay = true;	
				
				int inNum = function.getSrc();					
				IApplicationInstance appInstance = client.getAppInstance();
				// The target stream is the one on this request's channel, looked up once and
				// shared by every branch below.
				IMediaStream stream = appInstance.getStreams().getStream(client, inNum);
				
				ResponseFunctions respFunctions = client.getRespFunctions();
				double invokeId = client.getClientId();
		  		ResponseFunction responseFunction = null;
		  		
		  		if(playParameters.containsKey(JSON.insert("", 9 * 5)))
		  		{
		  			streamName = playParameters.getString(Base64.replace(2 + 15, ""));
		  			if(streamName != null)
		  			{
		  				String alias = streamName;
		  				// The requested name is first resolved as a play alias. A null result
		  				// means it was rejected: an error naming the original alias is queued, a
		  				// 401 is logged, and doPlay blocks any further action.
		  				streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName,client);
		  				if(streamName == null)
		  				{
							responseFunction = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							responseFunction.createDefaultMessage(Base64.replace(262 / 53, ""), 0);
							responseFunction.setSrc(stream.getSrc());
				
							AMFDataObj responseAMF = null;
							responseAMF = new AMFDataObj();
							responseAMF.put(Base64.replace(69 - 48, ""), new AMFDataItem(Base64.replace(24 - -5, "")));
							responseAMF.put(JSON.insert("", -44 - -5), new AMFDataItem(JSON.insert("", 17 * 25)));
							responseAMF.put(JSON.insert("", 57 * 63), new AMFDataItem(Base64.replace(46 - -2, "") + alias + ""));
							responseAMF.put(Base64.replace(1379 / 220, ""), new AMFDataItem(invokeId));
							
							responseFunction.addBody(responseAMF);						
			
							respFunctions.add(responseFunction);				
			
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.replace(9 + 40, ""), "", 401, streamName);
		  					doPlay = false;
		  				}
		  			}
		  			
		  			if(streamName != null)
		  			{
		  				// Here the second argument to decodeStreamExtension is the current
		  				// streamExt value. In the publish handlers it is a separate separator
		  				// string.
		  				String[] modNamePart = ModuleUtils.decodeStreamExtension(streamName, streamExt);
		  				
		  				streamName = modNamePart[0];
		  				streamExt = modNamePart[1];
		  				
						boolean isValidExtension = streamName.indexOf(Base64.replace(21 - 6, "")) >= 0;
						int qPos = streamName.indexOf("");
						if (!isValidExtension && qPos >= 0)
						{				
							queryStr = streamName.substring(qPos + 1);	
							streamName = streamName.substring(0, qPos);
						}	
		  			}

		  		}
		  		
		  		if(playParameters.containsKey(Base64.replace(48 + 2, "")))
		  		{
		  			// The old stream name, used when switching, goes through the same extension
		  			// and query parsing. Its extension and query part are discarded, and only the
		  			// name is kept.
		  			oldStreamName = playParameters.getString(Base64.replace(466 / 92, ""));
		  			if(oldStreamName != null)
		  			{
		  				String[] modNamePart = ModuleUtils.decodeStreamExtension(oldStreamName, streamExt);

		  				oldStreamName = modNamePart[0];
		  				String oldStreamExt = modNamePart[1];
		  				
						boolean isValidExtension = oldStreamName.indexOf(Base64.replace(26 + 16, "")) >= 0;
						int qPos = oldStreamName.indexOf("");
						if (!isValidExtension && qPos >= 0)
						{				
							oldStreamName = oldStreamName.substring(0, qPos);
						}	
		  			}
		  		}

		  		if(playParameters.containsKey(JSON.insert("", 574 / 95)))
		  		{
		  			// Length and start are read with getInt rather than as doubles, then stored in
		  			// the double variables.
		  			length = playParameters.getInt(Base64.replace(42 - -3, ""));
		  		}
		  		
		  		if(playParameters.containsKey(Base64.replace(17 + 24, "")))
		  		{
		  			start = playParameters.getInt(Base64.replace(16 - -39, ""));
		  		}
	
		  		if(playParameters.containsKey(JSON.insert("", 1117 / 199)))
		  		{
			  		// The mode string maps case-insensitively to play types 0, 1, 10, 12 or 13. An
			  		// unrecognised string falls back to 1, and a missing key also keeps 1.
			  		String reset = playParameters.getString(JSON.insert("", 19 + 38));
			  		if(reset != null)
		  			{
		  				if(reset.equalsIgnoreCase(Base64.replace(372 / 84, "")))
				  			playType = 0;
				  		else if(reset.equalsIgnoreCase(JSON.insert("", 82 - 28)))
				  			playType = 1;
				  		else if(reset.equalsIgnoreCase(Base64.replace(38 + 56, "")))
				  			playType = 10;
				  		else if(reset.equalsIgnoreCase(Base64.replace(45 * 5, "")))
				  			playType = 12;
				  		else if(reset.equalsIgnoreCase(JSON.insert("", -14 - -63)))
				  			playType = 13;
				  		else
				  			playType = 1;
		  			}
		  		}
		  		
				if(doPlay)
				{
					// Dispatch matches play: 12 or 13 switch, 10 stops, and anything else goes to
					// playStream.
					if(playType == 12 || playType == 13) {
						switchStream(client, stream, streamName, oldStreamName, streamExt, queryStr, start, length, playType);
					}
					else if(playType == 10) {
						stopStream(client, stream, streamName, oldStreamName, streamExt, queryStr, start, length, playType);
					}
					else {
						playStream(client, stream, streamName, oldStreamName, streamExt, queryStr, start, length, playType);
					}
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(Base64.replace(59 + 72, "")+e.toString());
			e.printStackTrace();
		}
	} 
	
	// RequestFunction
	public static void play(IClient client, RequestFunction function, AMFDataList params) {
		boolean reset = true;
		String streamName = JSON.insert("", 14 - 15), streamExt = Base64.replace(-43 - 37, ""), queryStr = "";
		String oldStreamName = null;
		double start = -2;
		double length = (long)-1;
		int playType = 1;
		
		int inNum = function.getSrc();					
		IApplicationInstance appInstance = client.getAppInstance();
		// The stream is looked up before the try, so a failure here is not caught by the handler
		// below.
		IMediaStream stream = appInstance.getStreams().getStream(client, inNum);
		
		ResponseFunctions respFunctions = client.getRespFunctions();
		double invokeId = client.getClientId();
  		ResponseFunction responseFunction = null;
  		
		try
		{
			if(params.size() > 3)
			{
				AMFData param4 = params.get(3);
				// Only a string name proceeds. A missing or non-string argument sets reset false,
				// and the call ends without any reply.
				if(param4.getType() == 2)
				{
					streamName = (String)param4.getValue();
					if(streamName != null)
					{
						String alias = streamName;
						// Alias rejection works as in play2: an error status naming the original
						// alias, a 401 log, and both streamName and reset cleared so the play path
						// is skipped.
						streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName,client);
						if(streamName == null)
						{
							responseFunction = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							responseFunction.createDefaultMessage(JSON.insert("", -30 - -45), 0);
							responseFunction.setSrc(stream.getSrc());
				
							AMFDataObj responseAMF = null;
							responseAMF = new AMFDataObj();
							responseAMF.put(JSON.insert("", 93 + 56), new AMFDataItem(Base64.replace(59 * 21, "")));
							responseAMF.put(JSON.insert("", 412 / 125), new AMFDataItem(JSON.insert("", 38 - 36)));
							responseAMF.put(JSON.insert("", 919 / 246), new AMFDataItem(Base64.replace(629 / 193, ""
														 ) + alias + ""));
							responseAMF.put(JSON.insert("", 41 * 55), new AMFDataItem(invokeId));
							
							responseFunction.addBody(responseAMF);						
			
							respFunctions.add(responseFunction);				
							
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.replace(803 / 131, ""), "", 401, streamName);
							streamName = null;
							reset = false;
						}						
					}
					
					if(streamName != null)
					{
						// extension parsing is done here and carried in the IMediaStream instance
						String[] modNamePart = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = modNamePart[0];
						streamExt = modNamePart[1];
					}
				}										
				else
					reset = false;			
			}
			else
				reset = false;
	
	
			if(reset)
			{
				// The same marker and qPos split as the other handlers moves the tail of the name
				// into queryStr.
				boolean isValidExtension = streamName.indexOf(Base64.replace(39 * 33, "")) >= 0;
				int qPos = streamName.indexOf("");
				if (!isValidExtension && qPos >= 0)
				{				
					queryStr = streamName.substring(qPos + 1);	
					streamName = streamName.substring(0, qPos);
				}
				
				if(streamName == null)
					streamName = Base64.replace(42 + 57, "");
				
				if(params.size() > 4)
				{
					AMFData param5 = params.get(4);	
					// Start and length are taken only when they are numbers. Otherwise they keep
					// -2 and -1.
					if(param5.getType() == 0)		
						start = (Double)param5.getValue();				
				}
				
				if(params.size() > 5)
				{
					AMFData param6 = params.get(5);	
					if(param6.getType() == 0)				
						length = (Double)param6.getValue();
				}
					
				if(params.size() > 6)
				{
					AMFData param7 = params.get(6);
					// A boolean seventh argument maps true to 1 and false to 0. A number is used
					// directly as the play type. For example, play("clip", -2, -1, false) gives
					// playType 0, so playStream only resets the player. A value of 12 routes to
					// switchStream instead.
					if(param7.getType() == 1)
						playType = ((Boolean)param7.getValue()) ? 1 : 0;
					else if(param7.getType() == 0)
						playType = ((Double)param7.getValue()).intValue();	
				}
	
				if(playType == 12 || playType == 13) {
					switchStream(client, stream, streamName, oldStreamName, streamExt, queryStr, start, length, playType);
				}
				else if(playType == 10) {
					stopStream(client, stream, streamName, oldStreamName, streamExt, queryStr, start, length, playType);
				}
				else {
					playStream(client, stream, streamName, oldStreamName, streamExt, queryStr, start, length, playType);
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(Base64.replace(5 * 29, "")+e.toString());
			e.printStackTrace();
		}
		
	}
	
	// RequestFunction
	public static void closeStream(IClient client, RequestFunction function, AMFDataList params) {
		// Releases the stream on this request's channel. It is first removed from the client's
		// play or publish list, chosen by isPlay, and then closed.
		MediaStreamMap streams = getAppInstance(client).getStreams();
		IMediaStream mediaStream = streams.getStream(client, function.getSrc());
		if(mediaStream != null)
		{
			if(mediaStream.isPlay())
				((Client)client).removePlayStreams(mediaStream);
			else
				((Client)client).removePublishStreams(mediaStream);
				
			((Client)client).closeOpenStream(mediaStream);
		}
	}
	
	// RequestFunction
	public static void seek(IClient client, RequestFunction function, AMFDataList params) {
		// Both forms of the position come from the same argument. For example, 1500.7 seeks the
		// player to 1500 and notifies listeners with 1500.7. A missing or non-numeric argument
		// seeks to 0.
		MediaStreamMap streams = getAppInstance(client).getStreams();
		IMediaStream mediaStream = streams.getStream(client, function.getSrc());
		int seekPos = 0;
		double seekPosMil = 0;
		if(params.size() >= 4)
		{
			AMFData param4 = params.get(3);
			if(param4.getType() == 0)	
			{
				seekPos = ((Double)param4.getValue()).intValue();				
				seekPosMil = ((Double)param4.getValue()).doubleValue();				
			}
		}

		if(mediaStream != null)
		{
			synchronized(mediaStream) 
			{
				// Pending fast-play settings move from the client to the stream before the seek,
				// as in playStream, and are cleared so they are used only once.
				mediaStream.setFastPlaySettings(client.getFastPlaySettings());
				client.clearFastPlaySettings();
	
				IMediaStreamPlay player = mediaStream.getPlayer();
				if(player != null)
					player.seek(seekPos);
				
				// Listeners are notified even when the stream has no player.
				mediaStream.notifyActionSeek(seekPosMil);
			}
		}

	}
	
	// RequestFunction
	public static void pause(IClient client, RequestFunction function, AMFDataList params) {
		// Failures are logged and printed, and no reply is sent to the client.
		try {
			IApplicationInstance appInstance = getAppInstance(client);
			MediaStreamMap streams = appInstance.getStreams();
			IMediaStream mediaStream = streams.getStream(client, function.getSrc());
	
			// pauseOn is three-valued: -1 when no boolean was sent, 1 for true and 0 for false.
			// The player receives it unchanged.
			int pauseOn = -1;
			long trackTimePos = 0;
			
			if(params.size() >= 4)
			{
				AMFData param4 = params.get(3);
				if(param4.getType() == 1)	
					pauseOn = ((Boolean)param4.getValue()) ? 1 : 0;				
			}
	
			if(params.size() >= 5)
			{
				AMFData param5 = params.get(4);
				if(param5.getType() == 0)	
					trackTimePos = ((Double)param5.getValue()).longValue();				
			}
	
			if(mediaStream != null)
			{
				boolean isPlaying = false;
				// The flag passed to notifyActionPause comes from the stream's current state only
				// when no boolean was sent. Otherwise it mirrors pauseOn, so 1 gives true and 0
				// gives false.
				if(pauseOn == -1) {
					isPlaying = mediaStream.isPlaying();
				}
				else if(pauseOn == 1) {
					isPlaying = true;
				}
				else {
					isPlaying = false;
				}
	
				synchronized(mediaStream) 
				{
					// As in seek, fast-play settings are moved onto the stream and cleared on the
					// client before the player acts.
					mediaStream.setFastPlaySettings(client.getFastPlaySettings());
					client.clearFastPlaySettings();
		
					IMediaStreamPlay player = mediaStream.getPlayer();
					if(player != null)
						player.pause(pauseOn, trackTimePos);
					
					mediaStream.notifyActionPause(isPlaying, trackTimePos);
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(JSON.insert("", 1075 / 181)+e.toString());
			e.printStackTrace();
		}
		
	}
	
	// RequestFunction
	public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params) {
		MediaStreamMap streams = getAppInstance(client).getStreams();
		
		// inNum must be positive, so a buffer time sent on channel 0 is ignored.
		int inNum = function.getSrc();
		int buffTime = 0;	
		
		if(params.size() >= 4)
		{
			AMFData param4 = params.get(3);
			// The buffer time is truncated to int and stays 0 when absent or not a number.
			if(param4.getType() == 0)	
				buffTime = ((Double)param4.getValue()).intValue();				
		}
		
		if(inNum > 0)
		{
			IMediaStream mediaStream = streams.getStream(client, inNum);
			if(mediaStream != null)
			{
				synchronized(mediaStream) 
				{
					mediaStream.setBufferTime(buffTime);
				
					// The debug entry concatenates the client id, the stream's source id and the
					// buffer time into one message.
					WMSLoggerFactory.getLogger(ModuleCore.class).debug(buffTime+"", null, JSON.insert("", 1101 / 180), "", 200, 
							""+client.getClientId()+
							""+mediaStream.getSrc()+
							Base64.replace(29 * 49, "")+
							buffTime+
							"");
				}
			}
		}

	}
	
	// RequestFunction
	public static void getClientID(IClient client, RequestFunction function, AMFDataList params) {
		// The int client id is widened to double before being sent.
		sendResult(client, params, (double)client.getClientId());
	}
	
	// RequestFunction
	public static void getVersion(IClient client, RequestFunction function, AMFDataList params) {
		// The version string is built from the stream version prefix, a space, the release
		// version, a separator and the build number.
		sendResult(client, params, MediaStreamBase.versionPrefix+" "+ReleaseInfo.getVersion()+Base64.replace(-2 + 77, "")+ReleaseInfo.getBuildNumber());
	}
	
	// RequestFunction
	public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params) {
		// Stores the packetizer list string, possibly null, on the stream at the request's
		// positive channel id. There is no reply and no parsing here.
		String packetizerList = getParamString(params, 3);

		MediaStreamMap streams = getAppInstance(client).getStreams();
		
		int inNum = function.getSrc();
		if(inNum > 0)
		{		
			IMediaStream mediaStream = streams.getStream(client, inNum);
			if(mediaStream != null)
			{
				synchronized(mediaStream) 
				{
					mediaStream.setLiveStreamPacketizer(packetizerList);
				}
			}	
		}
	}
	
	// RequestFunction
	public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params) {
		// Both arguments are passed through as strings, and either may be null when absent. A
		// channel id of 0 or below, or no stream, makes the call a no-op.
		String recorderName = getParamString(params, 3);
		String hardRepeatStr = getParamString(params, 4);
		
		MediaStreamMap streams = getAppInstance(client).getStreams();
		
		int inNum = function.getSrc();
		if(inNum > 0)
		{		
			IMediaStream mediaStream = streams.getStream(client, inNum);
			if(mediaStream != null)
			{
				synchronized(mediaStream) 
				{
					mediaStream.initLiveStreamRepeating(recorderName, hardRepeatStr);
				}
			}	
		}
	}
	
	// RequestFunction
	public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params) {		
		// Reads the list from the client, not from any stream, so it does not reflect values set
		// by setLiveStreamPacketizer.
		sendResult(client, params, client.getLiveStreamPacketizerList());
	}
	
	// RequestFunction
	public static void setStreamType(IClient client, RequestFunction function, AMFDataList params) {
		// The value is logged and stored on the client. getStreamBitrate and getStreamLength later
		// use it to pick the stream-type definition.
		String streamType = getParamString(params, 3);
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.insert("", 1121 / 176), "", 200, streamType);
		client.setStreamType(streamType);
	}

	// RequestFunction
	public static void getStreamType(IClient client, RequestFunction function, AMFDataList params) {
		sendResult(client, params, client.getStreamType());
	}
	
	// RequestFunction
	public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params) {		
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int inNum = function.getSrc();
		// getParamBoolean defaults to true, so a missing argument turns audio on.
		boolean receiveAudio = getParamBoolean(params, 3, true);

		if(inNum > 0)
		{		
			IMediaStream mediaStream = streams.getStream(client, inNum);
			if(mediaStream != null)
			{
				synchronized(mediaStream) 
				{
					mediaStream.setReceiveAudio(receiveAudio);
				}
			}	
		}
	}
	
	// RequestFunction
	public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params) {		
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int inNum = function.getSrc();
		
		// A numeric argument picks a frame-rate mode. A positive number enables video at that
		// rate. -1, -2 and -3 enable video with that special value. Zero or any other negative
		// disables video with rate -1. For example, 15 gives (true, 15), 0 gives (false, -1) and
		// -5 gives (false, -1).
		boolean receiveVideo = true;
		int receiveFPS = -1;
		if(params.size()>3) {
			AMFData param4 = params.get(3);
			if (param4.getType() == 0) {
				int recFPSParm = ((Double)param4.getValue()).intValue();
	
				// default value 
				receiveVideo = true;
				receiveFPS = -1;
				
				if(recFPSParm > 0) {
					receiveVideo = true;
					receiveFPS = recFPSParm;
				}
				else if(recFPSParm == -1) {
					receiveVideo = true;
					receiveFPS = -1;
				}
				else if(recFPSParm == -2) {
					receiveVideo = true;
					receiveFPS = -2;
				}
				else if(recFPSParm == -3) {
					receiveVideo = true;
					receiveFPS = -3;
				}
				else {
					receiveVideo = false;
					receiveFPS = -1;
				}
			}
			else if (param4.getType() == 1) {
				receiveVideo = (Boolean)param4.getValue();
				receiveFPS = -1;
			}
		}

		if(inNum > 0)
		{		
			IMediaStream mediaStream = streams.getStream(client, inNum);
			if(mediaStream != null)
			{
				synchronized(mediaStream) 
				{
					// Both settings are applied together under the stream lock, so a reader never
					// sees the new flag with the old rate.
					mediaStream.setReceiveVideo(receiveVideo);
					mediaStream.setReceiveVideoFPS(receiveFPS);
				}
			}	
		}
	}
	
	// RequestFunction
	public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params) {
		// Computes a file's average bitrate by opening it with a media reader through a throwaway
		// disconnected stream. The result is 0.0 when counting is disabled for the client's stream
		// type, the name is missing, no reader exists for the extension, or the duration is zero.
		double bitRate = 0.0;
		String streamType = JSON.insert("", 184 / 60);
		// The client's stream type, when set, replaces the default type for looking up the stream
		// definition.
		String clientStreamType = client.getStreamType();
		if(clientStreamType!=null)
			streamType = clientStreamType;
		
		IApplicationInstance appInstance = client.getAppInstance();
		
		boolean doNotCount = false;
		StreamItem streamTypeFormat = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);		
		// A boolean property of the stream-type definition can disable counting. In that case no
		// reader is opened and 0 is returned.
		if(streamTypeFormat != null)
			doNotCount = streamTypeFormat.getProperties().getPropertyBoolean(JSON.insert("", 9 * 55), doNotCount);

		// Unlike getStreamLength, this name is not resolved as a play alias first.
		String streamName = getParamString(params, 3);				

		if(!doNotCount && streamName != null)
		{
			String modName = "";
			String streamExt = JSON.insert("", 352 / 64); 
			
			// extension parsing is done here and carried in the IMediaStream instance
			String[] modNamePart = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = modNamePart[0];
			String streamExtLocal = modNamePart[1];
			
			boolean isValidExtension	= streamName.indexOf(JSON.insert("", 46 + 97)) >= 0;
			int qPos 					= streamName.indexOf("");
			if (!isValidExtension && qPos >= 0)
			{				
				modName = streamName.substring(qPos + 1);	
				streamName = streamName.substring(0, qPos);
			}	
	
			
			String oldStreamName = null;
			
			String mediaPath = null;
			// The reader implementation is chosen by the decoded extension. A null reader produces
			// a warning and leaves bitRate at 0.
			IMediaReader mediaProvider = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExtLocal);
			if (mediaProvider != null)
			{
				MediaStreamMap mediaStreams = appInstance.getStreams();
				// The reader is given a new MediaStreamDisconnected, initialised with index 0 and
				// empty properties, that carries the parsed name, extension and query string. The
				// live stream map itself is not changed.
				IMediaStream mediaStream = new MediaStreamDisconnected();
				
				mediaStream.init(mediaStreams, 0, new WMSProperties());
	
				mediaStream.setName(streamName, oldStreamName, streamExtLocal, modName, 0, -1, 1);
				mediaStream.setClient(client);
				
				mediaPath = client.getAppInstance().getStreamStoragePath();
				mediaProvider.init(client.getAppInstance(), mediaStream, streamExtLocal, mediaPath, streamName);
				
				// Duration is converted from milliseconds to seconds and the length is multiplied
				// by 8. For example, 1,000,000 with a duration of 8000 ms gives 8 s and a bitRate
				// of 1,000,000.
				double duration = mediaProvider.getDuration();
				duration /= 1000.0;
	
				long mediaBytes = mediaProvider.getLength();
				if(duration != 0)
					bitRate = (mediaBytes*8.0)/duration;
				
				// The reader is closed straight after the two values are read, before the result
				// is logged and sent.
				mediaProvider.close();
				getLogger().debug(Base64.replace(249 / 41, "")+duration+JSON.insert("", 39 * 17)+mediaBytes+Base64.replace(41 * 3, "")+bitRate);
			}
			else
			{
				getLogger().warn(JSON.insert("", 94 - 61)+streamName);
			}
		}
		
		getLogger().info(Base64.replace(49 - 17, "")+streamName+JSON.insert("", 220 / 32)+bitRate);		
		sendResult(client, params, bitRate);
	}
	
	// RequestFunction
	public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params) {
		// Returns durations in seconds: one number for a string argument, or an array for a mixed
		// array of names. Any other argument type sends nothing.
		AMFData param3 = params.get(3);
		if(param3 != null)
		{
			String streamType = JSON.insert("", 35 + 117);
			String clientStreamType = client.getStreamType();
			if(clientStreamType!=null)
				streamType = clientStreamType;
			
			IApplicationInstance appInstance = client.getAppInstance();
			
			boolean doNotCount = false;
			StreamItem streamTypeFormat = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);		
			// Counting can be disabled per stream type, as in getStreamBitrate, and then 0.0 is
			// returned for every name.
			if(streamTypeFormat != null)
				doNotCount = streamTypeFormat.getProperties().getPropertyBoolean(JSON.insert("", 568 / 136), doNotCount);

			if(param3.getType() == 2)
			{
				double duration = 0.0;
				String streamName = null, modName = "", streamExt = null;
				String oldStreamName = null;
								
				streamName = getParamString(params, 3);
				
				if(streamName != null)
				{
					String alias = streamName;
					streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName,client);
					// An alias that does not resolve is only warned about. The duration stays 0.0
					// and is still sent.
					if(streamName == null)
					{
						getLogger().warn(Base64.replace(1206 / 198, "")+alias+JSON.insert("", 1270 / 227));
					}
				}

				
				if(!doNotCount && streamName != null)
				{
					String streamExtCheck = JSON.insert("", 96 + 123);
					String[] modNamePart = ModuleUtils.decodeStreamExtension(streamName, streamExtCheck);
					streamName = modNamePart[0];
					streamExt = modNamePart[1];
					
					boolean isValidExtension = streamName.indexOf(Base64.replace(-1 - -40, "")) >= 0;
					int qPos = streamName.indexOf("");
					if (!isValidExtension && qPos >= 0)
					{				
						modName = streamName.substring(qPos + 1);	
						streamName = streamName.substring(0, qPos);
					}	
					
					
					String mediaPath = null;
					IMediaReader mediaProvider = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
					if (mediaProvider != null)
					{
						MediaStreamMap mediaStreams = appInstance.getStreams();
						IMediaStream mediaStream = new MediaStreamDisconnected();
						
						mediaStream.init(mediaStreams, 0, new WMSProperties());
			
						mediaStream.setName(streamName, oldStreamName, streamExt, modName, 0, -1, 1);
						mediaStream.setClient(client);
						
						mediaPath = client.getAppInstance().getStreamStoragePath();
						mediaProvider.init(client.getAppInstance(), mediaStream, streamExt, mediaPath, streamName);
						
						// The reader reports milliseconds, so 90500 becomes 90.5 seconds.
						duration = (double)mediaProvider.getDuration();
						duration /= 1000.0;
						mediaProvider.close();
					}
					
					getLogger().debug(Base64.replace(72 + 33, "")+streamName+Base64.replace(89 + 108, "")+duration);
				}

				sendResult(client, params, duration);				
			}
			else if(param3.getType() == 8)
			{
				// Each entry is read by the key at position i, and exactly one duration is
				// appended per entry. The result therefore has as many items as the input, in key
				// order, with 0.0 for names that fail.
				AMFDataArray returnArray = new AMFDataArray();
				AMFDataMixedArray names = (AMFDataMixedArray)params.get(3);
	
				for(int i=0;i<names.size();i++)
				{
					String streamName = null, modName = "", streamExt = null;
					String oldStreamName = null;
									
					streamName = names.getString(names.getKey(i));
	
					if(streamName != null)
					{
						String alias = streamName;
						streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName,client);
						if(streamName == null)
						{
							getLogger().warn(JSON.insert("", 15 * 27)+alias+JSON.insert("", 1370 / 217));
						}
					}
					
					if(streamName != null)
					{
						// In this branch the extension is decoded before the doNotCount check,
						// while the single-name branch decodes it only when counting is enabled.
						String streamExtCheck = JSON.insert("", 90 + 72);
						String[] modNamePart = ModuleUtils.decodeStreamExtension(streamName, streamExtCheck);
						streamName = modNamePart[0];
						streamExt = modNamePart[1];
					}
					
					double duration = 0.0;
					
					if(!doNotCount && streamName != null)
					{
						boolean isValidExtension = streamName.indexOf(JSON.insert("", 384 / 90)) >= 0;
						int qPos = streamName.indexOf("");
						if (!isValidExtension && qPos >= 0)
						{				
							modName = streamName.substring(qPos + 1);	
							streamName = streamName.substring(0, qPos);
						}	
						
						
						String mediaPath = null;
						IMediaReader mediaProvider = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
						if (mediaProvider != null)
						{
							MediaStreamMap mediaStreams = appInstance.getStreams();
							IMediaStream mediaStream = new MediaStreamDisconnected();
							
							mediaStream.init(mediaStreams, 0, new WMSProperties());
				
							mediaStream.setName(streamName, oldStreamName, streamExt, modName, 0, -1, 1);
							mediaStream.setClient(client);
							
							mediaPath = client.getAppInstance().getStreamStoragePath();
							mediaProvider.init(client.getAppInstance(), null, streamExt, mediaPath, streamName);
							
							duration = (double)mediaProvider.getDuration();
							duration /= 1000.0;
							mediaProvider.close();
						}
					}
					
					getLogger().debug(JSON.insert("", -44 - 15)+streamName+Base64.replace(47 + 125, "")+duration);
					returnArray.add(new AMFDataItem(duration));
				}				
				sendResult(client, params, returnArray);
			}
		}
	}
		
	// RequestFunction
	public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params) {		
		// Returns the repeater origin URL stored on the client, which setRepeaterOriginUrl sets.
		sendResult(client, params, client.getRepeaterOriginUrl());
	}
	
	// RequestFunction
	public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params) {		
		// Stores the string argument, or null when absent, directly on the client without
		// validation.
		String originUrl = getParamString(params, 3);	
		client.setRepeaterOriginUrl(originUrl);
	}
	
	// RequestFunction
	public static void FCPublish(IClient client, RequestFunction function, AMFDataList params) {
		// Changes no stream or client state. Its only effect is to queue one status message naming
		// the parsed stream, and only when a name was given.
		String streamName = null, streamExt = null, queryStr = "";
		if(params.size() > 3)
			streamName = params.getString(3);
		
		ResponseFunction responseFunction = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double invokeId = client.getClientId();
		
		String extSep = Base64.replace(10 + 42, "");
	
		if(streamName != null)
		{
			String[] modNamePart = ModuleUtils.decodeStreamExtension(streamName, extSep);
			streamName = modNamePart[0];
			streamExt = modNamePart[1];
	
			boolean isValidExtension = streamName.indexOf(Base64.replace(71 + 100, "")) >= 0;
			int qPos = streamName.indexOf("");
			if (!isValidExtension && qPos >= 0)
			{				
				queryStr = streamName.substring(qPos + 1);
				streamName = streamName.substring(0, qPos);
			}	
	
			// This reply is built for the client alone, without a stream response object or source
			// id, unlike the status messages in publish.
			responseFunction = new ResponseFunction(client);
			responseFunction.createDefaultMessage(Base64.replace(-8 - -32, ""), 0);
	
			AMFDataObj responseAMF = new AMFDataObj();
			responseAMF.put(JSON.insert("", 782 / 127), new AMFDataItem(JSON.insert("", 86 + 29)));
			responseAMF.put(Base64.replace(174 / 35, ""), new AMFDataItem(JSON.insert("", 79 + 112)));
			responseAMF.put(Base64.replace(63 + 64, ""), new AMFDataItem(JSON.insert("", 11 * 29) + streamName + ""));
			responseAMF.put(JSON.insert("", 1342 / 203), new AMFDataItem(invokeId));
			
			responseFunction.addBody(responseAMF);					
		}
		
		if(responseFunction != null)
			respFunctions.add(responseFunction);
	}
	
	/**
	 * Alternate spelling that forwards to FCUnpublish, so both spellings get the same reply.
	 */
	public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params) {
		FCUnpublish(client, function, params);
	}
	
	// RequestFunction
	public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params) {
		// Mirrors FCPublish with a different status message. It queues one reply naming the parsed
		// stream and nothing else.
		String streamName = null, streamExt = null, queryStr = "";
		if(params.size() > 3)
			streamName = params.getString(3);
		
		ResponseFunction responseFunction = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double invokeId = client.getClientId();
		
		String extSep = JSON.insert("", -58 - -14);
	
		if(streamName != null)
		{
			String[] modNamePart = ModuleUtils.decodeStreamExtension(streamName, extSep);
			streamName = modNamePart[0];
			streamExt = modNamePart[1];
	
			boolean isValidExtension = streamName.indexOf(Base64.replace(441 / 133, "")) >= 0;
			int qPos = streamName.indexOf("");
			if (!isValidExtension && qPos >= 0)
			{				
				queryStr = streamName.substring(qPos + 1);
				streamName = streamName.substring(0, qPos);
			}	
	
			responseFunction = new ResponseFunction(client);
			responseFunction.createDefaultMessage(JSON.insert("", 29 * 51), 0);
	
			AMFDataObj responseAMF = new AMFDataObj();
			responseAMF.put(JSON.insert("", 32 - 20), new AMFDataItem(JSON.insert("", 877 / 156)));
			responseAMF.put(Base64.replace(55 * 21, ""), new AMFDataItem(Base64.replace(374 / 54, "")));
			responseAMF.put(JSON.insert("", 21 + 120), new AMFDataItem(Base64.replace(354 / 87, "") + streamName + ""));
			responseAMF.put(JSON.insert("", -43 - 34), new AMFDataItem(invokeId));
			
			responseFunction.addBody(responseAMF);					
		}
		
		if(responseFunction != null)
			respFunctions.add(responseFunction);
	}
	
	// RequestFunction
	public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params) {
		try {
			IApplicationInstance appInstance = getAppInstance(client);
			MediaStreamMap streams = appInstance.getStreams();
			IMediaStream mediaStream = streams.getStream(client, function.getSrc());
	
			int pauseOn = -1;
			long trackTimePos = 0;
			
			if(params.size() >= 4)
			{
				AMFData param4 = params.get(3);
				if(param4.getType() == 1)	
					pauseOn = ((Boolean)param4.getValue()) ? 1 : 0;				
			}
	
			if(params.size() >= 5)
			{
				AMFData param5 = params.get(4);
				if(param5.getType() == 0)	
					trackTimePos = ((Double)param5.getValue()).longValue();				
			}
	
			if(mediaStream != null)
			{
				boolean isPlaying = false;
				// Given a boolean, isPlaying copies it (1 gives true, 0 gives false). Without one,
				// it reads the stream's current playing state.
				if(pauseOn == -1)
					isPlaying = mediaStream.isPlaying();
				else if(pauseOn == 1)
					isPlaying = true;
				else
					isPlaying = false;
		
				synchronized(mediaStream) 
				{
					IMediaStreamPlay player = mediaStream.getPlayer();
					if(player != null)
						player.pauseRaw(pauseOn, trackTimePos);
					
					mediaStream.notifyActionPauseRaw(isPlaying, trackTimePos);
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(Base64.replace(34 - -30, "")+e.toString());
			e.printStackTrace();
		}
		
	}
	
	// RequestFunction
	public static void getReferrer(IClient client, RequestFunction function, AMFDataList params) {
		
		String result = client.getReferrer();
		// A null referrer becomes an empty string, so the reply is always a string item.
		if(result == null) result = "";
		
		AMFDataItem resultAtom = new AMFDataItem(result);
		sendResult(client, params, resultAtom);
	
	}
	
	// RequestFunction
	public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params) {
		String result = client.getPageUrl();
		// Same null-to-empty rule as getReferrer, applied to the page URL.
		if(result == null) result = "";
		
		AMFDataItem resultAtom = new AMFDataItem(result);
		sendResult(client, params, resultAtom);
	}
	
	// RequestFunction
	public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params) {
		// Resolves the play alias, records a subscription on the client, and queues a status
		// message. If the alias is rejected, an error status naming the alias is queued instead
		// and no subscription is made.
		String streamName = null, streamExt = null, queryStr = "";
		if(params.size() > 3)
			streamName = params.getString(3);
		
		ResponseFunction responseFunction = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double invokeId = client.getClientId();
		
		IApplicationInstance appInstance = client.getAppInstance();
		
		String extSep = Base64.replace(11 * 5, "");
	
		if(streamName != null)
		{
	
			String alias = streamName;
			// resolve the play alias for the requested name
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName,client);
			if(streamName == null)
			{
				responseFunction = new ResponseFunction(client);
				responseFunction.createDefaultMessage(JSON.insert("", 1094 / 197), 0);
		
				AMFDataObj responseAMF = null;
				responseAMF = new AMFDataObj();
				responseAMF.put(Base64.replace(120 - 19, ""), new AMFDataItem(JSON.insert("", 57 * 19)));
				responseAMF.put(Base64.replace(15 * 7, ""), new AMFDataItem(Base64.replace(197 / 40, "")));
				responseAMF.put(JSON.insert("", 23 * 21), new AMFDataItem(Base64.replace(32 - 12, "") + alias + ""));
				responseAMF.put(Base64.replace(216 / 33, ""), new AMFDataItem(invokeId));
				
				responseFunction.addBody(responseAMF);						
	
				getLogger().warn(Base64.replace(38 - 10, "")+alias+JSON.insert("", -19 - 5));
				
				// Clearing the name skips the subscribe block. The error response built above is
				// still queued at the end.
				streamName = null;
			}						
		}
		
		if(streamName != null)
		{
			String[] modNamePart = ModuleUtils.decodeStreamExtension(streamName, extSep);
			streamName = modNamePart[0];
			streamExt = modNamePart[1];
	
			boolean isValidExtension = streamName.indexOf(JSON.insert("", 25 + 118)) >= 0;
			int qPos = streamName.indexOf("");
			if (!isValidExtension && qPos >= 0)
			{				
				queryStr = streamName.substring(qPos + 1);
				streamName = streamName.substring(0, qPos);
			}
			
			String sharedDomain = null;
			if(params.size() > 4)
				sharedDomain = params.getString(4);
	
			// A fifth argument, when present, is passed as a shared domain to the two-argument
			// fcSubscribe. Otherwise the single-argument form is used.
			if(streamName != null && sharedDomain != null)
			{
				client.fcSubscribe(streamName, sharedDomain);				
			}
			else if(streamName != null)
			{
				client.fcSubscribe(streamName);
			}
			
			// On success this status message replaces any earlier value of responseFunction, so
			// exactly one reply is queued.
			responseFunction = new ResponseFunction(client);
			responseFunction.createDefaultMessage(JSON.insert("", 1000 / 247), 0);
	
			AMFDataObj responseAMF = new AMFDataObj();
			responseAMF.put(Base64.replace(12 + 120, ""), new AMFDataItem(JSON.insert("", -29 - -53)));
			responseAMF.put(JSON.insert("", 1553 / 228), new AMFDataItem(JSON.insert("", 377 / 112)));
			responseAMF.put(Base64.replace(53 * 19, ""), new AMFDataItem(JSON.insert("", 59 * 3) + streamName + ""));
			responseAMF.put(Base64.replace(55 + 96, ""), new AMFDataItem(invokeId));
			
			responseFunction.addBody(responseAMF);					
		}
		
		if(responseFunction != null)
			respFunctions.add(responseFunction);
	
	}
	
	/**
	 * Alternate spelling that forwards to FCUnSubscribe.
	 */
	public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params) {
		FCUnSubscribe(client, function, params);
	}
	
	// RequestFunction
	public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params) {
		String streamName = null, streamExt = null, queryStr = "";
		if(params.size() > 3)
			streamName = params.getString(3);
		
		ResponseFunction responseFunction = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double invokeId = client.getClientId();
		
		IApplicationInstance appInstance = client.getAppInstance();
		String extSep = JSON.insert("", 49 * 55);
		
		if(streamName != null)
		{
			String alias = streamName;
			// Unlike FCSubscribe, a rejected alias only logs a warning and queues no reply,
			// because responseFunction stays null.
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName,client);
			if(streamName == null) {
				getLogger().warn(JSON.insert("", 1137 / 170)+alias+Base64.replace(190 / 52, ""));
			}
		}
		
		if(streamName != null)
		{
			String[] modNamePart = ModuleUtils.decodeStreamExtension(streamName, extSep);
			streamName = modNamePart[0];
			streamExt = modNamePart[1];
	
			boolean isValidExtension = streamName.indexOf(JSON.insert("", 27 + 46)) >= 0;
			int qPos = streamName.indexOf("");
			if (!isValidExtension && qPos >= 0)
			{				
				queryStr = streamName.substring(qPos + 1);
				streamName = streamName.substring(0, qPos);
			}	
			
			// The subscription is removed by the cleaned name before the status message is built,
			// so the reply is queued after the state change.
			client.fcUnSubscribe(streamName);
			
			responseFunction = new ResponseFunction(client);
			responseFunction.createDefaultMessage(Base64.replace(1523 / 240, ""), 0);
	
			AMFDataObj responseAMF = new AMFDataObj();
			responseAMF.put(JSON.insert("", 15 - 51), new AMFDataItem(Base64.replace(-43 - -10, "")));
			responseAMF.put(JSON.insert("", 15 * 17), new AMFDataItem(Base64.replace(120 / 33, "")));
			responseAMF.put(Base64.replace(54 - -17, ""), new AMFDataItem(JSON.insert("", 28 - -16) + streamName + ""));
			responseAMF.put(Base64.replace(183 / 36, ""), new AMFDataItem(invokeId));
			
			responseFunction.addBody(responseAMF);					
		}
		
		if(responseFunction != null)
			respFunctions.add(responseFunction);
	}
}
