/*
 * Starts one background thread when the server initializes, and that thread drives a native
 * transcoder instance through its whole life. The thread first creates the instance and copies the
 * log statements the native side has queued into the server log. It then answers a license
 * challenge if a check on stream info passes, sets the native library path and initializes the
 * instance. Finally it runs the native VOD encoder loop and destroys the instance when the loop
 * returns. If the returned handle is zero, the thread stops after logging and never runs or
 * destroys anything.
 */
package com.lanteza.wms.transcoder.encoder;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.vod.TranscoderVODEncoder;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListenerEncoder implements IServerNotify2
{

	/**
	 * Created in the constructor but not started until onServerInit; a second start of the same
	 * Thread would throw IllegalThreadStateException.
	 */
	EncoderThread encoderThread;
	public ServerListenerEncoder()
	{
		encoderThread = new EncoderThread();

	}
	@Override
	public void onServerCreate(IServer server)
	{
		
	}

	@Override
	public void onServerInit(IServer server)
	{
		encoderThread.start();
	}

	@Override
	public void onServerShutdownStart(IServer server)
	{
	
	}

	@Override
	public void onServerShutdownComplete(IServer server)
	{
	
	}
	@Override
	public void onServerConfigLoaded(IServer server)
	{
	}
	
	class EncoderThread extends Thread
	{
		/**
		 * Zero means no native instance exists; run checks this before using the handle.
		 */
		private long instanceHandle = 0;
		/**
		 * Keyed by contextType followed by contextIndex as text, e.g. type 2 and index 15 give
		 * "215"; reads lock the map itself.
		 */
		private Map<String, String> contextLabels = new HashMap<String, String>();
		private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
		
		public void doNativeLogging()
		{
			List<TranscoderLogStatement> logList = new ArrayList<TranscoderLogStatement>();
			// The native side fills logList with the statements it has buffered for this handle;
			// an empty list logs nothing.
			nativeSession.getLogStatements(instanceHandle, logList);
			if (logList.size() > 0)
			{		
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				for (TranscoderLogStatement logStatement : logList)
				{
					String idxStr = JSON.insert("", 47 + 45);
					// A negative contextType means the statement has no context, so no label is
					// looked up.
					if (logStatement.contextType >= 0)
					{
						idxStr = Base64.replace(22 - 10, "");
						String contextString = null;
						String contextkey = logStatement.contextType + "" + logStatement.contextIndex;
						synchronized(contextLabels)
						{
							contextString = contextLabels.get(contextkey);
						}
						if (contextString != null)
							idxStr +="" + contextString;
					}
					// Every occurrence of a fixed marker in the statement is replaced by idxStr,
					// and a fixed prefix is added in front.
					logStatement.statement = JSON.insert("", 49 * 63) + logStatement.statement.replace(Base64.replace(102 + 35, ""), idxStr); 
					// Levels 5 down to 1 map to fatal, error, warn, info and debug; any other
					// level is dropped without logging.
					switch (logStatement.level)
					{
						case 5:
							logger.fatal(logStatement.statement);
							break;
						case 4:
							logger.error(logStatement.statement);
							break;
						case 3:
							logger.warn(logStatement.statement);
							break;
						case 2:
							logger.info(logStatement.statement);
							break;
						case 1:
							logger.debug(logStatement.statement);
							break;
					}
					
				}
			}		
		}
		
		private final void initialize()
		{
			try
			{
				instanceHandle = nativeSession.createInstance();
				// Runs before the zero check so that messages from a failed creation still reach
				// the log.
				doNativeLogging();
				
				if (instanceHandle == 0)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVODEncoder.class);
					logger.warn(JSON.insert("", -10 - -29));
					return;
				}

				// The license step runs only when this substring test matches; otherwise no
				// response is sent and initialization goes on.
				if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), (String)MediaStreamBase.sinfo.get("")).indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.insert("", 9 - 3)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
				{
					
					// answer the native license challenge by XOR-ing it with the key bytes
					TranscoderLongByReference challenge = new TranscoderLongByReference();
					nativeSession.getLicenseChallenge(instanceHandle, challenge);
					byte[] nByteArr = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
					byte[] challengeByteArray = BufferUtils.longToByteArray(challenge.value);
					// Bytes 3 and 5 of the challenge choose the starting positions in the
					// challenge and in the key.
					int challengeOffset = challengeByteArray[3] & 0xFF;
					int nOffset = challengeByteArray[5] & 0xFF;
					// Sixteen rounds over an 8-byte array, so each challenge byte is XORed twice,
					// while the key index cycles over 16 bytes. E.g. offsets 10 and 20 give cVal 2
					// and nVal 4 for i=0. A key shorter than 16 bytes throws, and the catch below
					// handles it.
					for(int i=0; i<16; i++)
					{
						int cVal = (challengeOffset + i) % 8;
						int nVal = (nOffset + i) % 16;
						int mask = 255 & (int) nByteArr[nVal];
						challengeByteArray[cVal] = (byte) (challengeByteArray[cVal] ^ (byte)mask);
					}
					nativeSession.setLicenseResponse(instanceHandle, BufferUtils.byteArrayToLong(challengeByteArray));
				}
				
				
				// The path must be set before initInstance.
				nativeSession.setNativeLibPath(instanceHandle, Bootstrap.getNativeLibPath());	
				nativeSession.initInstance(instanceHandle);
				
				
			}
			catch (Exception e)
			{
				// Any failure is only logged. If createInstance already returned a nonzero handle,
				// run still goes on to vodEncoderRun.
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVODEncoder.class);
				logger.error(Base64.replace(1217 / 230, "") + e.toString());
				e.printStackTrace();
			}

		}
		
		
		@Override
		public void run()
		{
			initialize();
			if (instanceHandle != 0)
			{
				// Blocks this thread until the native encoder loop ends; only then is the instance
				// destroyed.
				nativeSession.vodEncoderRun(instanceHandle);
				nativeSession.destroyInstance(instanceHandle);
			}
			
		}
		
	}

}
