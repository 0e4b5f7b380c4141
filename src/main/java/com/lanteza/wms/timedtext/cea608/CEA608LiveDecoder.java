/*
 * A per-stream decoder that registers itself for the stream's H.264 SEI callbacks at construction.
 * Each video packet's caption byte pairs go to a CEA608ToTimedTextConverter stamped with the
 * packet's timecode, and whatever captions and XDS data the converter then has pending go to every
 * listener. This object's monitor guards access to the converter and the idle-flush state.
 * Listeners are called after that monitor is released, on a copy of the listener list, so a
 * listener that adds listeners does not change the list being walked. Parser warnings and errors
 * are logged up to a shared cap.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.List;

// decodes the CEA-608 captions of a live stream's H.264 SEI messages and hands the captions to its listeners;
// a decoder that has had no caption data for the idle time is flushed
public class CEA608LiveDecoder implements IMediaStreamH264SEINotify, ICEA608TimedTextParserErrorHandler
{
	private static final Class<CEA608LiveDecoder> loggerClass = CEA608LiveDecoder.class;

	private IMediaStream stream = null;
	private CEA608ToTimedTextConverter converter = new CEA608ToTimedTextConverter();
	private List<ICEA608CaptionListener> listeners = new ArrayList<ICEA608CaptionListener>();
	/**
	 * Measured in milliseconds of packet timecode, not wall time; 0 or less turns the idle flush
	 * off.
	 */
	private int idleTimeToFlushDecoder = 250;
	private boolean logRaw608AsSCC = false;
	private boolean logRaw608AsRaw = false;
	private int maximumWarnMessages = 20;
	private int warnCount = 0;
	/**
	 * It is -1 only before the first caption data, and because flushed starts true it is never
	 * compared at that point.
	 */
	private long lastDataTime = -1;
	/**
	 * True when nothing is left unflushed, so the idle flush runs once per quiet spell.
	 */
	private boolean flushed = true;

	public CEA608LiveDecoder(IMediaStream stream)
	{
		this.stream = stream;
		// The handler is set before the stream registration below, so the converter already
		// reports to this decoder when the first SEI callback arrives.
		converter.setParserErrorHandler(this);
		stream.addVideoH264SEIListener(this);
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public synchronized void addCaptionListener(ICEA608CaptionListener listener)
	{
		listeners.add(listener);
	}

	public void setEnableField1(boolean enable)
	{
		converter.setFieldEnabled((short)0, enable);
	}

	public void setEnableField2(boolean enable)
	{
		converter.setFieldEnabled((short)1, enable);
	}

	public void setXDSParsingEnabled(boolean enable)
	{
		converter.setXDSParsingEnabled(enable);
	}

	public void setIdleTimeToFlushDecoder(int idleTimeToFlushDecoder)
	{
		this.idleTimeToFlushDecoder = idleTimeToFlushDecoder;
	}

	public void setLogRaw608AsSCC(boolean logRaw608AsSCC)
	{
		this.logRaw608AsSCC = logRaw608AsSCC;
	}

	public void setLogRaw608AsRaw(boolean logRaw608AsRaw)
	{
		this.logRaw608AsRaw = logRaw608AsRaw;
	}

	public void setVerboseLogging(boolean verboseLogging)
	{
		converter.setDebugVerboseParsing(verboseLogging);
	}

	public void setMaximumWarnMessages(int maximumWarnMessages)
	{
		this.maximumWarnMessages = maximumWarnMessages;
	}

	public void onVideoH264Packet(IMediaStream stream, AMFPacket packet, H264SEIMessages seiMessages)
	{
		List<CEA608Command> commands = CEA608SEIMessageUtils.getCEA608Commands(seiMessages);
		long timecode = packet.getAbsTimecode();
		ArrayList<TimedTextEntry> captions;
		ArrayList<XDSCommand> xdsData;
		synchronized (this)
		{
			if (!commands.isEmpty())
			{
				logRaw(timecode, commands);
				// Start and end are both the packet timecode, and all the pairs of one packet go
				// in a single batch.
				converter.processNext(new TimedTextCEA608(timecode, timecode, commands.toArray(new CEA608Command[commands.size()])));
				lastDataTime = timecode;
				flushed = false;
			}
			else if (!flushed && idleTimeToFlushDecoder > 0 && timecode - lastDataTime >= idleTimeToFlushDecoder)
			{
				converter.flush();
				flushed = true;
			}
			// Read on every packet, so captions completed by data or by a flush are delivered on
			// the packet that produced them.
			captions = converter.getPendingCaptions();
			xdsData = converter.getPendingXDSData();
		}
		// Both lists go to each listener in registration order, each one only when it is not
		// empty.
		for (ICEA608CaptionListener listener : getListeners())
		{
			if (!captions.isEmpty())
				listener.onCaptionsAdded(this, captions);
			if (!xdsData.isEmpty())
				listener.onXDSAdded(this, xdsData);
		}
	}

	private synchronized List<ICEA608CaptionListener> getListeners()
	{
		return new ArrayList<ICEA608CaptionListener>(listeners);
	}

	private void logRaw(long timecode, List<CEA608Command> commands)
	{
		if (!logRaw608AsSCC && !logRaw608AsRaw)
			return;
		StringBuilder line = new StringBuilder();
		for (CEA608Command command : commands)
			line.append(' ').append(logRaw608AsSCC ? String.format("%04x", command.command & 0xFFFF) : command.toString());
		WMSLoggerFactory.getLogger(loggerClass).info(stream.getContextStr() + " " + timecode + ":" + line);
	}

	public void handleParserWarning(CEA608ToTimedTextConverter converter, String warning)
	{
		// Warnings and errors count against the same limit; past it they are dropped.
		if (warnCount++ < maximumWarnMessages)
			WMSLoggerFactory.getLogger(loggerClass).warn(stream.getContextStr() + ": " + warning);
	}

	public void handleParserError(CEA608ToTimedTextConverter converter, String error)
	{
		// Errors are logged at warn level too.
		if (warnCount++ < maximumWarnMessages)
			WMSLoggerFactory.getLogger(loggerClass).warn(stream.getContextStr() + ": " + error);
	}
}
