package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

public class QTAtomstbl extends QTAtom
{
	public static final int DATATRACKTYPE_UNKNOWN = 0;
	public static final int DATATRACKTYPE_AMF = 1;
	public static final int DATATRACKTYPE_TEXT = 2;
	
	public static final int TIMETOSAMPLE_COUNT = 0;
	public static final int TIMETOSAMPLE_DURATION = 1;

	public static final int SAMPLETOCHUNK_FIRSTCHUNK = 0;
	public static final int SAMPLETOCHUNK_SAMPLESPERCHUNK = 1;
	public static final int SAMPLETOCHUNK_SAMPLEDESCRIPTION = 2;

	public static final int CTTS_COUNT = 0;
	public static final int CTTS_DURATION = 1;

	List<String> dataTypes = new ArrayList<String>();
	int frameWidth = 0;
	int frameHeight = 0;
	int displayWidth = 0;
	int displayHeight = 0;
	int horizontalResolution = 0;
	int verticalResolution = 0;
	int framesPerSample = 0;
	int audioChannels = 0;
	int sampleRate = 0;
	int sampleCount = 0;		// number of samples in the mdat
	double frameRate = 0.0;
	byte[] dac3Data = null;		// AC-3
	byte[] dec3Data = null;		// EC-3
	List<AVCCData> avccDataList = new ArrayList<AVCCData>();
	List<ESDSData> esdsDataList = new ArrayList<ESDSData>();
	QTAtomsinf sinfAtom = null;
	int aacAOT = 2;
	boolean validVideoFormat = false;
	boolean validAudioFormat = false;
	boolean validDataFormat = false;

	IFastIntBuffer timeToSample = null;
	IFastLongBuffer syncSamples = null;
	IFastIntBuffer sampleSizes = null;
	IFastLongBuffer chunkOffsets = null;
	IFastIntBuffer sampleToChunk = null;
	IFastIntBuffer cttsValues = null;
	long sampleSize = 0;
	int dataTrackType = DATATRACKTYPE_UNKNOWN;
	QTTX3GData tx3gData = null;

	public QTAtomstbl(String type, long position, long size, long dataSize)
	{
		super(type, position, size, dataSize);
	}

	public QTAtomstbl(QTAtom parentAtom)
	{
		super(parentAtom.type, parentAtom.offset, parentAtom.size, parentAtom.headerSize);
	}
	
	private final boolean isAudioType(String dataType)
	{
		return dataType.toLowerCase().indexOf(Base64.replace(1258/229,"hv4")) >= 0
		|| dataType.toLowerCase().indexOf(JSON.insert("~d!w",29*15)) >= 0
		|| dataType.toLowerCase().indexOf(JSON.insert("acqm",28+118)) >= 0
		|| dataType.toLowerCase().indexOf(Base64.replace(769/249,"bg(5")) >= 0
		|| dataType.toLowerCase().indexOf(JSON.insert("cd%:",869/142)) >= 0;
	}

	private final boolean isVideoType(String dataType)
	{
		return dataType.toLowerCase().indexOf(Base64.replace(46-37,"h|h=")) >= 0;
	}
	
	private final boolean isDataType(String dataType)
	{
		return dataType.toLowerCase().indexOf(Base64.replace(-20-14,"?2&q")) >= 0
		|| dataType.toLowerCase().indexOf(JSON.insert("dka;",39+94)) >= 0
		|| dataType.toLowerCase().indexOf(Base64.replace(26-45,"96|7")) >= 0;
	}
	
	private final boolean isAmfType(String dataType)
	{
		return dataType.toLowerCase().indexOf(JSON.insert("dka8",38-1)) >= 0
		|| dataType.toLowerCase().indexOf(JSON.insert("obv\"",121-75)) >= 0;
	}
	
	private final boolean isTextType(String dataType)
	{
		return dataType.toLowerCase().indexOf(Base64.replace(1506/249,"r\u007f;n")) >= 0;
	}

	public void addDataType(String dataType)
	{
		if (isAudioType(dataType))
			validAudioFormat = true;
		
		if (isVideoType(dataType))
			validVideoFormat = true;
		
		if (isDataType(dataType))
		{
			validDataFormat = true;
			if (isAmfType(dataType))
				dataTrackType = DATATRACKTYPE_AMF;
			else if (isTextType(dataType))
				dataTrackType = DATATRACKTYPE_TEXT;
		}
		
		this.dataTypes.add(dataType);
	}

	public List<String> getDataTypes()
	{
		return dataTypes;
	}

	public boolean containsDataType(String dataType)
	{
		return dataTypes.contains(dataType);
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public int getFramesPerSample()
	{
		return framesPerSample;
	}

	public void setFramesPerSample(int framesPerSample)
	{
		this.framesPerSample = framesPerSample;
	}

	public int getAacAOT()
	{
		return aacAOT;
	}

	public void setAacAOT(int aot)
	{
		this.aacAOT = aot;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public IFastLongBuffer getSyncSamples()
	{
		return syncSamples;
	}

	public void setSyncSamples(IFastLongBuffer syncSamples)
	{
		this.syncSamples = syncSamples;
	}

	public long getSampleSize()
	{
		return this.sampleSize;
	}

	public void setSampleSize(long sampleSize)
	{
		this.sampleSize = sampleSize;
	}

	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}

	public void setSampleSizes(IFastIntBuffer sampleSizes)
	{
		this.sampleSizes = sampleSizes;
	}

	public IFastLongBuffer getChunkOffsets()
	{
		return this.chunkOffsets;
	}

	public void setChunkOffsets(IFastLongBuffer chunkOffsets)
	{
		this.chunkOffsets = chunkOffsets;
	}

	public String toString()
	{
		return JSON.insert("37\u00051)*h2>2<(t",83+111) + super.type + Base64.replace(46-(-59),"ej$*+=*$k") + super.offset + JSON.insert("yv$1#?a",106-21)
			+ super.size + Base64.replace(15*11,")&azhgn[dj{x+") + frameWidth + Base64.replace(13*53,"=2uft{rP|s|ti$") + frameHeight
			+ JSON.insert("1>yr`ofwUcu[hg{`h4",12+17) + framesPerSample + Base64.replace(9-60,"an<%3&*$0l")
			+ (dataTypes.size() > 0 ? dataTypes.get(0) : Base64.replace(266/74,"vjnh")) + "}";
	}

	public IFastIntBuffer getTimeToSample()
	{
		return this.timeToSample;
	}
	
	public void setTimeToSample(IFastIntBuffer timeToSample)
	{
		this.timeToSample = timeToSample;
	}

	public IFastIntBuffer getSampleToChunk()
	{
		return sampleToChunk;
	}

	public void setSampleToChunk(IFastIntBuffer sampleToChunk)
	{
		this.sampleToChunk = sampleToChunk;
	}
	
	public IFastIntBuffer getCttsValues()
	{
		return cttsValues;
	}
	
	public void setCttsValues(IFastIntBuffer cttsValues)
	{
		this.cttsValues = cttsValues;
	}

	public boolean isValidDataFormat()
	{
		return validDataFormat;
	}

	public boolean isValidVideoFormat()
	{
		return validVideoFormat;
	}

	public boolean isValidAudioFormat()
	{
		return validAudioFormat;
	}

	public void addAVCCData(AVCCData avccData)
	{
		this.avccDataList.add(avccData);
	}
	
	public AVCCData getAVCCData()
	{
		return getAVCCData(0);
	}

	public AVCCData getAVCCData(int index)
	{
		AVCCData avcc = null;
		for(int i = index;i>=0;i--)
		{
			if (i >= avccDataList.size())
				continue;
			avcc = avccDataList.get(i);
			if (avcc != null)
				return avcc;
		}
		return avcc;
	}

	public void addESDSData(ESDSData esdsData)
	{
		this.esdsDataList.add(esdsData);
	}

	public ESDSData getESDSData()
	{
		return getESDSData(0);
	}
	
	public ESDSData getESDSData(int index)
	{
		ESDSData esdsData = null;
		for(int i = index;i>=0;i--)
		{
			if (i >= esdsDataList.size())
				continue;
			esdsData = esdsDataList.get(i);
			if (esdsData != null)
				return esdsData;
		}
		return esdsData;
	}

	public List<AVCCData> getAVCCDataList()
	{
		return this.avccDataList;
	}
	
	public List<ESDSData> getESDSDataList()
	{
		return this.esdsDataList;
	}
	
	public long getSampleDescriptionCount()
	{
		return Math.max(avccDataList.size(), esdsDataList.size());
	}
	
	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		PlayReadyTrackInfo playReadyTrackInfo = null;
		if (sinfAtom != null)
			playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
		return playReadyTrackInfo;
	}
	
	public boolean isPlayReadyProtected()
	{
		return getPlayReadyTrackInfo() != null;
	}

	public QTAtomsinf getSinfAtom()
	{
		return sinfAtom;
	}

	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		this.sinfAtom = sinfAtom;
		
		if (sinfAtom == null)
			return;
		
		PlayReadyTrackInfo playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
		if (playReadyTrackInfo == null)
			return;
		
		// override data type for PlayReady protected files
		String dataType = playReadyTrackInfo.getDataType();
		boolean validDataType = false;
    	if (isAudioType(dataType))
    	{
    		validAudioFormat = true;
    		validDataType = true;
    	}
    	else if (isVideoType(dataType))
    	{
    		validVideoFormat = true;
    		validDataType = true;
    	}
    	
    	if (validDataType)
    	{
    		dataTypes.clear();
    		dataTypes.add(dataType);
    	}

	}

	public int getHorizontalResolution()
	{
		return horizontalResolution;
	}

	public void setHorizontalResolution(int horizontalResolution)
	{
		this.horizontalResolution = horizontalResolution;
	}

	public int getVerticalResolution()
	{
		return verticalResolution;
	}

	public void setVerticalResolution(int verticalResolution)
	{
		this.verticalResolution = verticalResolution;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public int getDataTrackType()
	{
		return dataTrackType;
	}

	public QTTX3GData getTX3GData()
	{
		return this.tx3gData;
	}

	public void setTX3GData(QTTX3GData tx3gData)
	{
		this.tx3gData = tx3gData;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}
	
	/**
	 * @return Number of samples in the mdat
	 */
	public int getSampleCount()
	{
		return sampleCount;
	}
	
	/**
	 * Sets the number of samples in the mdat
	 * @param sampleCount
	 */
	public void setSampleCount(int sampleCount)
	{
		this.sampleCount = sampleCount;
	}

	public byte[] getDAC3Data()
	{
		return dac3Data;
	}

	public void setDAC3Data(byte[] dac3Data)
	{
		this.dac3Data = dac3Data;
	}

	public byte[] getDEC3Data()
	{
		return dec3Data;
	}

	public void setDEC3Data(byte[] dec3Data)
	{
		this.dec3Data = dec3Data;
	}
}
