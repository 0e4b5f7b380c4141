/*
 * Represents a track atom that holds its media, user-data and track-header child atoms, its
 * edit-list entries, and a sorted map of PlayReady sample-index blocks keyed by their first sample
 * number. getPlayReadySampleInfo reads the per-sample IV and optional sub-sample table from the
 * reader. The cursor fields currentSampleTime, currentFilePos and currentSample are shared between
 * calls, so a request for sample n+1 right after sample n continues from the last read position
 * instead of scanning again. Track-type checks compare getMinfType with QTAtommoov constants, and
 * getLanguageStr turns the media atom's numeric language into a string.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom
{
	/**
	 * Indexed directly by the numeric language value in getLanguageStr, only for values up to
	 * 0x8a; empty entries make that lookup return an empty string.
	 */
	static String[] LANGUAGE_CODES = {JSON.insert("", 956 / 247), JSON.insert("", 66 - 11), Base64.replace(34 - -36, ""),
			Base64.replace(56 + 87, ""), JSON.insert("", 675 / 162), JSON.insert("", 112 - 104),
			Base64.replace(41 - -6, ""), JSON.insert("", 39 * 23), JSON.insert("", 7 + 7),
			JSON.insert("", 702 / 118), JSON.insert("", 33 * 43), Base64.replace(120 + 53, ""),
			Base64.replace(63 - -22, ""), Base64.replace(110 + 108, ""), Base64.replace(-13 - -54, ""),
			Base64.replace(-21 - 14, ""), JSON.insert("", 61 * 11), JSON.insert("", 41 * 49),
			JSON.insert("", 41 * 59), JSON.insert("", 31 * 5), JSON.insert("", -56 - 50),
			Base64.replace(16 + 72, ""), JSON.insert("", 35 * 9), JSON.insert("", 871 / 183),
			Base64.replace(-38 - -31, ""), JSON.insert("", 1441 / 214), Base64.replace(37 - -58, ""),
			JSON.insert("", 606 / 184), JSON.insert("", 27 - 35), "", JSON.insert("", 31 + 124), "",
			JSON.insert("", -10 - -4), Base64.replace(49 * 23, ""), "", Base64.replace(2 - 14, ""),
			Base64.replace(1001 / 233, ""), JSON.insert("", 414 / 80), JSON.insert("", 59 * 19),
			Base64.replace(59 * 41, ""), JSON.insert("", 25 * 39), JSON.insert("", 119 + 63),
			JSON.insert("", 585 / 133), Base64.replace(-18 - 6, ""), Base64.replace(589 / 119, ""),
			Base64.replace(-26 - 26, ""), JSON.insert("", -13 - -54), JSON.insert("", 124 + 43),
			JSON.insert("", 43 * 21), Base64.replace(43 - 9, ""), Base64.replace(191 / 63, ""),
			Base64.replace(502 / 160, ""), JSON.insert("", 1006 / 251), JSON.insert("", 63 + 82),
			Base64.replace(84 + 83, ""), JSON.insert("", 9 - -46), JSON.insert("", 5 * 17),
			Base64.replace(707 / 184, ""), "", JSON.insert("", 50 + 59), JSON.insert("", 609 / 121),
			JSON.insert("", 285 / 91), JSON.insert("", 63 * 17), Base64.replace(73 + 40, ""),
			Base64.replace(38 + 80, ""), Base64.replace(337 / 100, ""), Base64.replace(102 + 57, ""),
			Base64.replace(31 + 115, ""), Base64.replace(18 + 10, ""), Base64.replace(37 * 35, ""),
			Base64.replace(5 * 25, ""), Base64.replace(-32 - -27, ""), Base64.replace(15 * 7, ""),
			Base64.replace(495 / 148, ""), JSON.insert("", 70 + 24), JSON.insert("", 954 / 242), "",
			Base64.replace(118 - 81, ""), Base64.replace(596 / 131, ""), JSON.insert("", 62 - 43),
			JSON.insert("", -48 - -32), Base64.replace(11 * 27, ""), JSON.insert("", 43 - 11),
			Base64.replace(83 + 126, ""), Base64.replace(-100 + 107, ""), JSON.insert("", 870 / 178),
			JSON.insert("", 47 * 37), JSON.insert("", 55 - 62), JSON.insert("", -120 + 122),
			Base64.replace(253 / 59, ""), "", JSON.insert("", 1239 / 192), "", Base64.replace(298 / 46, ""),
			JSON.insert("", 39 * 9), "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", JSON.insert("", 22 - -36),
			Base64.replace(12 + 52, ""), JSON.insert("", 1182 / 228), JSON.insert("", 46 - -16),
			Base64.replace(-48 - -54, ""), Base64.replace(13 * 39, ""), JSON.insert("", 24 - -32),
			JSON.insert("", 738 / 242), Base64.replace(73 + 26, ""), Base64.replace(619 / 111, ""),
			Base64.replace(-24 - -40, "")
	};
	
	private QTAtommdia mdiaAtom = null;
	private QTAtomudta udtaAtom = null;
	private QTAtomtkhd tkhdAtom = null;
	/**
	 * Each key is the first sample number covered by a block; a TreeMap lets tailMap and headMap
	 * find the block that covers any requested sample.
	 */
	private TreeMap<Long,PlayReadySampleIndex> playReadySampleIndexes = new TreeMap<Long,PlayReadySampleIndex>();
	
	private int trackId = 0;
	private int trackIndex = 0;

	private List<QTEditListEntry> editListEntries = new ArrayList<QTEditListEntry>();
	
	/**
	 * Read cursor for getPlayReadySampleInfo: -1 and null mean no position, which forces the next
	 * call to locate its block again.
	 */
	private long currentSampleTime = -1;
	private long currentFilePos = -1;
	private PlayReadySampleIndex currentSample = null;
	
	public QTAtomtrak(String type, long pos, long sizeVal, long headerSize)
	{
		super(type, pos, sizeVal, headerSize);
	}
	
	public QTAtomtrak(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}
	
	public QTAtommdia getMdiaAtom()
	{
		return mdiaAtom;
	}

	public void setMdiaAtom(QTAtommdia mdiaAtom)
	{
		this.mdiaAtom = mdiaAtom;
	}
	
	public void addEditListEntry(QTEditListEntry entry)
	{
		editListEntries.add(entry);
	}
	
	public String getMinfType()
	{
		if (mdiaAtom != null)
		{
			return mdiaAtom.getMinfType();
		}
		// Fallback when no media atom is set, so isVideo and isAudio can compare without a null
		// check.
		return JSON.insert("", 10 + 100);
	}

	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	public boolean isVideo()
	{
		return getMinfType().equals(QTAtommoov.MINFTYPES_VIDEO);
	}
	
	public boolean isAudio()
	{
		return getMinfType().equals(QTAtommoov.MINFTYPES_AUDIO);
	}

	public QTAtomtkhd getTkhdAtom()
	{
		return tkhdAtom;
	}


	public void setTkhdAtom(QTAtomtkhd tkhdAtom)
	{
		this.tkhdAtom = tkhdAtom;
	}

	/**
	 * Taken from the track header atom, not from the trackId field; -1 when no header is set.
	 */
	public long getTrackId()
	{
		if (tkhdAtom != null)
			return tkhdAtom.getTrackId();
		return -1;
	}

	public void setTrackId(int trackId)
	{
		this.trackId = trackId;
	}

	public int getTrackIndex()
	{
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}
	
	public void addPlayReadyIndex(long sampleTime, PlayReadySampleIndex sampleIndex) {
		// Recreates the map if it was nulled, so adding never fails on a missing map.
		if(playReadySampleIndexes==null)
			playReadySampleIndexes = new TreeMap<Long,PlayReadySampleIndex>();		
		playReadySampleIndexes.put(new Long(sampleTime), sampleIndex);
	}
	
	private final void resetCurrentSample()
	{
		currentSampleTime = -1;
		currentFilePos = -1;
		currentSample = null;
	}

	public boolean isPlayReadySampleInfo() {
		if(this.playReadySampleIndexes==null)
			return false;
		if(this.playReadySampleIndexes.size()<=0)
			return false;
		return true;
	}

	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader reader,long sampleTime) {

		if(this.playReadySampleIndexes==null)
			return null;
		
		if(this.playReadySampleIndexes.size()<=0)
			return null;

		PlayReadySampleInfo sampleInfo = null;

		try
		{
			byte[] buff = new byte[4];

			// A call for the sample right after the last one read matches currentSampleTime and
			// skips the search entirely.
			if (sampleTime != currentSampleTime)
			{
				long psiStartSampleTime = -1L;
				PlayReadySampleIndex psiTmp = null;

				SortedMap<Long,PlayReadySampleIndex> tailMap = playReadySampleIndexes.tailMap(sampleTime);
				
				// An exact key match means the block starts at this sample, so no entries need
				// skipping.
				if (tailMap.size()>0 && tailMap.firstKey() == sampleTime)
				{
					psiStartSampleTime = tailMap.firstKey();
					psiTmp = tailMap.get(tailMap.firstKey());
				}
				else
				{
					// Otherwise the block with the greatest start below sampleTime is the one that
					// may contain it.
					SortedMap<Long,PlayReadySampleIndex> headMap = playReadySampleIndexes.headMap(sampleTime);
					if (headMap.size()>0)
					{
						psiStartSampleTime = headMap.lastKey();
						psiTmp = headMap.get(headMap.lastKey());
					}
					else
					{
						// When sampleTime lies before every key, the first block is used; its
						// start is then above sampleTime, so the skip loop only walks to the block
						// end and the later check logs a warning.
						psiStartSampleTime = playReadySampleIndexes.firstKey();
						psiTmp = playReadySampleIndexes.get(playReadySampleIndexes.firstKey());					
					}
				}
				
				if (psiTmp != null)
				{
					currentSampleTime = psiStartSampleTime;
					currentSample = psiTmp;
					currentFilePos = currentSample.getFilePos();

					int flag = currentSample.getFlags();
					int ivSize = currentSample.getIvSize();

					reader.seek(currentFilePos);
					long filePosDelta = 0;

					// skip entries (IV plus optional sub-sample table) until the requested sample
					while(currentSampleTime != sampleTime)
					{
						// Each entry is ivSize bytes, then, if flag bit 0x02 is set, a 2-byte
						// count and 6 bytes per sub-sample; with ivSize 8 and a count of 3 an
						// entry spans 8+2+18 = 28 bytes.
						filePosDelta += ivSize;
						reader.seek(currentFilePos + filePosDelta);
						if ((flag & 0x02) == 0x02)
						{
							reader.read(buff,0,2);
							filePosDelta += 2 + BufferUtils.byteArrayToInt(buff,0,2)*6;
						}

						reader.seek(currentFilePos + filePosDelta);
						
						// Stops at the block end (filePos + size) so a sample past the block never
						// reads beyond it.
						if(reader.getFilePointer()>=(currentSample.getFilePos()+currentSample.getSize()))
							break;

						currentSampleTime += 1;
					}

					// currentFilePos now points at the entry for currentSampleTime, or at the
					// block end if the loop broke early.
					currentFilePos += filePosDelta;
				}
			}

			// True either after a successful search or when continuing from the previous call's
			// cursor.
			if (sampleTime == currentSampleTime)
			{
				long sampleIndexEnd = currentSample.getFilePos()+currentSample.getSize();
				int entryIvSize = currentSample.getIvSize();
				// Rejects the entry if its IV would extend past the block, clearing the cursor so
				// the next call searches again.
				if (entryIvSize < 0 || currentFilePos + entryIvSize > sampleIndexEnd)
				{
					resetCurrentSample();
					return null;
				}

				sampleInfo = new PlayReadySampleInfo();
				sampleInfo.algorithmID = currentSample.getAlgorithmID();
				sampleInfo.isLocalKeyId = currentSample.isLocalKeyId();
				sampleInfo.ivSize =  currentSample.getIvSize();
				sampleInfo.keyID = currentSample.getKeyID();
				sampleInfo.iv = new byte[sampleInfo.ivSize];

				reader.seek(currentFilePos);
				reader.read(sampleInfo.iv,0,sampleInfo.iv.length);

				if ((currentSample.getFlags() & 0x02) == 0x02)
				{
					reader.read(buff,0,2);
					int subCnt = BufferUtils.byteArrayToInt(buff,0,2);
					// Each sub-sample takes 6 bytes (2 for the clear byte count, 4 for the
					// encrypted count); the table must fit before the block end.
					if (subCnt < 0 || reader.getFilePointer() + subCnt*6L > sampleIndexEnd)
					{
						resetCurrentSample();
						return null;
					}
					if (subCnt>0)
					{
						sampleInfo.subSample = new PlayReadySubSampleInfo[subCnt];
						for(int i =0;i<subCnt;i++)
						{
							sampleInfo.subSample[i] = new PlayReadySubSampleInfo();
							reader.read(buff,0,2);
							sampleInfo.subSample[i].bytesClear = BufferUtils.byteArrayToInt(buff,0,2);
							reader.read(buff,0,4);
							sampleInfo.subSample[i].bytesEncrypted = BufferUtils.byteArrayToInt(buff,0,4);
						}
					}
				}

				// After the last entry of a block the cursor is cleared; otherwise it moves to the
				// next entry and sample number, ready for a sequential call.
				if(reader.getFilePointer()>=(currentSample.getFilePos()+currentSample.getSize()))
					resetCurrentSample();
				else
				{
					currentFilePos = reader.getFilePointer();
					currentSampleTime += 1;
				}
			}
			else
			{
				// Reached when the requested sample lies outside the block found; the cursor is
				// cleared and null is returned.
				WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(Base64.replace(-46 - 59, "")+sampleTime+JSON.insert("", 102 + 65));
				resetCurrentSample();
			}
		}
		catch(Exception ex)
		{
			// Any read error is logged and the method returns what it built so far, which is null
			// unless the failure came after sampleInfo was created.
			WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(Base64.replace(43 * 29, "")+ex.toString());
			ex.printStackTrace();
		}

		return sampleInfo;
	}

	public String getLanguageStr()
	{
		int lang = this.getMdiaAtom().getLanguage();

		// packed code: three 5-bit letters, each offset by 0x60
		if (lang > 0x8a)
		{
			byte[] langCode = new byte[3];
			for(int i=2;i>=0;i--)
			{
				// Takes the low 5 bits for the last letter first; for example 0x15C7 gives 0x67
				// 'g', then 174 gives 0x6E 'n', then 5 gives 0x65 'e', yielding "eng".
				langCode[i] = (byte)(0x60 + (0x1f & lang));
				lang >>= 5;
			}

			return new String(langCode);
		}
		else if (lang < LANGUAGE_CODES.length)
			return LANGUAGE_CODES[lang];
		
		return "";
	}
}
