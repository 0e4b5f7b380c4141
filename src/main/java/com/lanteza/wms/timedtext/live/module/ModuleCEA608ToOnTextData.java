/*
 * Application module that decodes CEA-608 captions on each new stream and republishes every
 * caption as a data message on that same stream. onAppStart reads settings from application
 * properties into fields. onStreamCreate copies those fields into a new decoder and a new listener
 * for each stream. The decoder passes batches of caption entries to the listener's
 * onCaptionsAdded. For each entry the listener builds an object holding the text, language and
 * track number, sends it directly on the stream and flushes the stream's pending direct messages.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.timedtext.cea608.CEA608LiveDecoder;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.Locale;

public class ModuleCEA608ToOnTextData extends ModuleBase
{
	private IApplicationInstance appInstance = null;
	/**
	 * Defaults to the three-letter ISO language code of the JVM's default locale, and an
	 * application property can replace it.
	 */
	private String language = Locale.getDefault().getISO3Language();
	/**
	 * Track number attached to every outgoing text message unless an application property
	 * overrides it.
	 */
	private int trackNumber = 99;
	private int maxWarnMessages = 20;
	private int warnCounter = 0;
	private boolean enableField1 = true;
	private boolean enableField2 = true;
	private boolean logCaption = false;
	private boolean verboseLogging = false;
	private boolean logRaw608AsSCC = false;
	private boolean logRaw608AsRaw = false;
	/**
	 * Passed unchanged to the decoder's setIdleTimeToFlushDecoder, whose unit the decoder defines.
	 */
	private int idleTimeToFlushDecoder = 250;

	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;

		// Each lookup passes the current field value as its fallback, so a setting that is absent
		// keeps its default.
		WMSProperties props = appInstance.getProperties();
		logCaption = props.getPropertyBoolean(Base64.replace(57 * 15, ""), logCaption);
		logRaw608AsSCC = props.getPropertyBoolean(JSON.insert("", 18 + 124), logRaw608AsSCC);
		verboseLogging = props.getPropertyBoolean(Base64.replace(939 / 161, ""), verboseLogging);
		logRaw608AsRaw = props.getPropertyBoolean(Base64.replace(-10 - -27, ""), logRaw608AsRaw);
		language = props.getPropertyStr(Base64.replace(310 / 50, ""), language);
		trackNumber = props.getPropertyInt(Base64.replace(19 * 39, ""), trackNumber);
		maxWarnMessages = props.getPropertyInt(JSON.insert("", 49 + 100), maxWarnMessages);
		enableField1 = props.getPropertyBoolean(JSON.insert("", 339 / 111), enableField1);
		enableField2 = props.getPropertyBoolean(JSON.insert("", -49 - 31), enableField2);
		idleTimeToFlushDecoder = props.getPropertyInt(Base64.replace(73 - 23, ""), idleTimeToFlushDecoder);
		
		// Logs the effective settings, one message each, prefixed with the application's context
		// string.
		getLogger().info(JSON.insert("", 51 * 53)+appInstance.getContextStr()+Base64.replace(77 + 33, "") + language);
		getLogger().info(Base64.replace(48 + 41, "")+appInstance.getContextStr()+JSON.insert("", 11 * 35) + trackNumber);
		getLogger().info(Base64.replace(903 / 195, "")+appInstance.getContextStr()+Base64.replace(22 + 39, "") + enableField1 +""+ enableField2);
		getLogger().info(JSON.insert("", 166 / 43)+appInstance.getContextStr()+Base64.replace(11 * 21, "") + idleTimeToFlushDecoder);
		getLogger().info(JSON.insert("", 858 / 173)+appInstance.getContextStr()+Base64.replace(3 * 13, "") + logRaw608AsSCC);
		getLogger().info(JSON.insert("", 21 * 57)+appInstance.getContextStr()+Base64.replace(37 * 63, "") + logRaw608AsRaw);
		getLogger().info(Base64.replace(31 * 55, "")+appInstance.getContextStr()+Base64.replace(42 - -37, "") + verboseLogging);
		getLogger().info(Base64.replace(57 * 21, "")+appInstance.getContextStr()+JSON.insert("", 3 + 41) + maxWarnMessages);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.insert("", -34 - 35)+appInstance.getContextStr()+"");
	}

	/**
	 * Creates a decoder bound to the stream and applies the settings read in onAppStart. Because
	 * it is protected, a subclass can override it to change how the decoder is set up.
	 */
	protected CEA608LiveDecoder createDecoder(IMediaStream stream)
	{
		CEA608LiveDecoder decoder = new CEA608LiveDecoder(stream);

		decoder.setEnableField1(enableField1);
		decoder.setEnableField2(enableField2);
		// XDS parsing is switched off. The listener's onXDSAdded has no body, so XDS data would go
		// unused.
		decoder.setXDSParsingEnabled(false);
		decoder.setIdleTimeToFlushDecoder(idleTimeToFlushDecoder);
		
		decoder.setLogRaw608AsSCC(logRaw608AsSCC);
		decoder.setLogRaw608AsRaw(logRaw608AsRaw);
		decoder.setVerboseLogging(verboseLogging);
		decoder.setMaximumWarnMessages(maxWarnMessages);

	    return decoder;
	}
	
	/**
	 * Each stream gets its own decoder and listener, configured from the module fields as they
	 * stand when the stream is created.
	 */
	public void onStreamCreate(IMediaStream stream)
	{
		CEA608LiveDecoder decoder = createDecoder(stream);
		ClosedCaptionStreamHandler captionListener = new ClosedCaptionStreamHandler();
		captionListener.setLogCaption(logCaption);
		captionListener.setLanguageID(language);
		captionListener.setTrackNumber(trackNumber);
		decoder.addCaptionListener(captionListener);
	}

	/**
	 * Carries the caption text from onCaptionsAdded to sendTextDataMessage.
	 */
	class OnTextData
	{
		String text = "";

		public OnTextData(String textString)
		{
			super();
			text = textString;
		}
	}
	
	/**
	 * Receives decoded captions for one stream. onStreamCreate sets its logging flag, language and
	 * track number from the module's settings.
	 */
	class ClosedCaptionStreamHandler implements ICEA608CaptionListener
	{
		private boolean logCaption = false;
		private String languageID = Locale.getDefault().getISO3Language();
		private int trackNumber = 99;

		public void onCaptionsAdded(CEA608LiveDecoder decoderInstance, ArrayList<TimedTextEntry> newItems)
		{
			try
			{
				// Each non-null entry yields one message. Text that StringUtils.isEmpty reports as
				// empty is sent as an empty string, so a blank caption still produces a message.
				for (TimedTextEntry newItem : newItems)
				{
					if (newItem == null)
						continue;

					String text = newItem.getText();

					if (StringUtils.isEmpty(text))
					{
						text = "";
					}

					IMediaStream stream = decoderInstance.getStream();

					if (logCaption)
					{
						// Newlines are removed only from the logged copy. The text that is sent
						// keeps them.
						String logText = text.replaceAll("\n", "");
						getLogger().info(String.format(Base64.replace(15 * 37, ""), Base64.replace(-25 - -39, ""), stream.getContextStr(), logText));
					}
					sendTextDataMessage(stream, new OnTextData(text));

				}
			}
			catch (Exception e)
			{
				// An exception stops the rest of this batch. It is logged with its stack trace and
				// not rethrown.
				getLogger().error(JSON.insert("", 38 - -50) + e.toString(), e);
				e.printStackTrace();
			}
		}

		public void onXDSAdded(CEA608LiveDecoder decoderInstance, ArrayList<XDSCommand> newItems)
		{
		}

		public void sendTextDataMessage(IMediaStream stream, OnTextData textData)
		{
			try
			{
				// The object holds three entries under fixed keys: the caption text, the language
				// ID and the track number.
				AMFDataObj rtTextObj = new AMFDataObj();
				rtTextObj.put(Base64.replace(43 - -45, ""), new AMFDataItem(textData.text));
				rtTextObj.put(JSON.insert("", 6 - 22), new AMFDataItem(languageID));
				rtTextObj.put(Base64.replace(61 + 63, ""), new AMFDataItem(trackNumber));
				// The object is sent under a fixed handler name, and the stream's pending direct
				// messages are then processed at once. The cast requires a MediaStream; any other
				// stream type raises ClassCastException, which is logged below.
				stream.sendDirect(JSON.insert("", 19 - 34), rtTextObj);
				((MediaStream) stream).processSendDirectMessages();
			}
			catch (Exception e)
			{
				getLogger().error(JSON.insert("", 1007 / 222) + stream.getContextStr() + JSON.insert("", -66 - 45) + e.toString(), e);
				e.printStackTrace();
			}
		}

		public String getLanguageID()
		{
			return languageID;
		}

		public void setLanguageID(String languageID)
		{
			this.languageID = languageID;
		}

		public int getTrackNumber()
		{
			return trackNumber;
		}

		public void setTrackNumber(int trackID)
		{
			this.trackNumber = trackID;
		}

		public boolean isLogCaption()
		{
			return logCaption;
		}

		public void setLogCaption(boolean logCaption)
		{
			this.logCaption = logCaption;
		}
	}
}
