/*
 * Example module that enables XDS parsing in a CEA-608 decoder for each new stream and logs every
 * XDS command received. onAppStart reads three raw-logging settings. onStreamCreate creates a
 * decoder with field 2 and XDS parsing enabled and attaches an XDSListener. The listener ignores
 * captions. For each XDS command it chooses an output format from the command code: the data as
 * text, the data as program type names, or a list of raw bytes.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea608.CEA608LiveDecoder;
import com.lanteza.wms.timedtext.cea608.CEA608XDSUtils;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.Locale;

public class ModuleCEA608XDSListenerExample extends ModuleBase
{
	/**
	 * Logs XDS commands one by one, in the order the decoder delivers them in each batch.
	 */
	class XDSListener implements ICEA608CaptionListener
	{
		private boolean showRaw = false;
		private boolean showTimestamp = false;
		private boolean showChannel = false;
		private int maxWarnMessages = 20;
		private String language = Locale.getDefault().getISO3Language();
		private int trackNumber = 99;
		private int idleTimeToFlushDecoder = 250;
		private long lastTimestamp = -1;

		public void onCaptionsAdded(CEA608LiveDecoder decoderInstance, ArrayList<TimedTextEntry> newItems)
		{
		}

		public void onXDSAdded(CEA608LiveDecoder decoderInstance, ArrayList<XDSCommand> newItems)
		{			
			for (final XDSCommand newItem : newItems)
			{
				logCommand(newItem);
			}
		}
		
		private final void logCommand(final XDSCommand command)
		{
			// To decide what string format to write out the XDS command in we need to find the
			// XDS class the command belongs to.
			String strBytes = null;
			command.toString();
			
			// The mask clears bit 7 of both bytes of the code, so codes that differ only in those
			// bits choose the same format. For example, 0x8183 and 0x0103 both become 0x0103,
			// which is case 259.
			switch(command.getCommand() & 0x7f7f)
			{
			// Commands whose data is written out as text
			case 259:
			case 272:
			case 273:
			case 274:
			case 275:
			case 276:
			case 277:
			case 278:
			case 279:
			case 771:
			case 784:
			case 785:
			case 786:
			case 787:
			case 788:
			case 789:
			case 790:
			case 791:
			case 1281:
			case 1282:
			case 2306:
				strBytes = formatCommandAsString(command);
				break;
				
			// Program type commands, written out as program type names
			case 260:
			case 772:
				strBytes = formatProgramTypeBytes(command);
				break;
				
			// Any other code, including codes not listed here, is logged as raw bytes.
			default:
				strBytes = formatCommandBytes(command);
				break;
			}
			
			// Write out the command and it's associated data
			WMSLoggerFactory.getLogger(null).info(strBytes);			
		}
		
		/**
		 * Joins the command name from CEA608XDSUtils, a fixed separator and the command's data
		 * read as a string.
		 */
		private final String formatCommandAsString(final XDSCommand command)
		{
			 String xdsCmd = CEA608XDSUtils.getXDSCommandString( command.getCommand());
			 StringBuilder sb = new StringBuilder();
			 sb.append(xdsCmd);
			 sb.append(JSON.insert("", 567 / 132));
	 		 sb.append( command.getBytesAsString() );
	
			 return sb.toString();
		}
		
		/**
		 * With no data bytes it returns the command name plus a fixed suffix. Otherwise it appends
		 * the bytes one at a time through a format pattern.
		 */
		private final String formatCommandBytes(final XDSCommand command)
		{
			String xdsCmd = CEA608XDSUtils.getXDSCommandString( command.getCommand());
			
			ArrayList<Byte> buffer = command.getBytes();
			if ( buffer.isEmpty() ) 
			{
				return xdsCmd + JSON.insert("", 89 + 38);
			}

			String result = xdsCmd + JSON.insert("", 13 * 41);
			for (Byte b : buffer)
			{
				// Each pass formats the text built so far together with the next byte, so the
				// bytes appear in buffer order.
				result = String.format(JSON.insert("", 1044 / 196), result, b);
			}
			
			return result;
		}
		
		/**
		 * Works like formatCommandBytes, except that CEA608XDSUtils turns each byte into a program
		 * type name before it is appended.
		 */
		private final String formatProgramTypeBytes(final XDSCommand command)
		{
			String xdsCmd = CEA608XDSUtils.getXDSCommandString( command.getCommand());
			
			ArrayList<Byte> buffer = command.getBytes();
			if ( buffer.isEmpty() ) 
			{
				return xdsCmd + Base64.replace(370 / 54, "");
			}

			String result = xdsCmd + JSON.insert("", 98 + 37);
			for (Byte b : buffer)
			{
				// Widening to short keeps the sign, so a byte of 0x80 arrives as -128.
				result = String.format(JSON.insert("", 4 + 89), result, CEA608XDSUtils.getProgamTypeAsString( (short) b.byteValue() ));
			}
			
			return result;			
		}
	}

	private IApplicationInstance appInstance = null;
	private boolean verboseLogging = false;
	private boolean logRaw608AsSCC = false;
	private boolean logRaw608AsRaw = false;

	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;

		WMSProperties props = appInstance.getProperties();
		// A property missing from the application keeps the field's default.
		logRaw608AsSCC = props.getPropertyBoolean(Base64.replace(-66 - -11, ""), logRaw608AsSCC);
		verboseLogging = props.getPropertyBoolean(Base64.replace(-4 + 109, ""), verboseLogging);
		logRaw608AsRaw = props.getPropertyBoolean(Base64.replace(447 / 127, ""), logRaw608AsRaw);

		getLogger().info(JSON.insert("", -1 - 33)+appInstance.getContextStr()+JSON.insert("", 51 * 15) + logRaw608AsSCC);
		getLogger().info(JSON.insert("", -37 - 47)+appInstance.getContextStr()+JSON.insert("", 305 / 95) + logRaw608AsRaw);
		getLogger().info(Base64.replace(207 / 42, "")+appInstance.getContextStr()+Base64.replace(489 / 79, "") + verboseLogging);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.insert("", 5 * 63)+appInstance.getContextStr()+"");
	}

	/**
	 * Creates a new decoder and listener for every stream. Field 1 and the flush idle time are
	 * left at the decoder's own defaults.
	 */
	public void onStreamCreate(IMediaStream stream)
	{
		CEA608LiveDecoder decoder = new CEA608LiveDecoder(stream);

		decoder.setEnableField2(true);
		decoder.setXDSParsingEnabled(true);
		
		decoder.setLogRaw608AsSCC(logRaw608AsSCC);
		decoder.setLogRaw608AsRaw(logRaw608AsRaw);
		decoder.setVerboseLogging(verboseLogging);
		
		XDSListener xdsListener = new XDSListener();
		decoder.addCaptionListener(xdsListener);
	}	
}
