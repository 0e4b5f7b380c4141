/*
 * Reads WAV data from a RandomAccessFile in two steps. readWAVHeader parses the RIFF header and
 * the first sub chunk into a WAVHeaderInfo, and on the fmt path it seeks past the next chunk's
 * header. readSamples then reads sample frames from the current position, sized by the header's
 * blockAlign. The two methods share only the file pointer, so readSamples must follow
 * readWAVHeader, and each call advances the pointer for the next. Read errors are logged at debug
 * level and not thrown.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils
{

	public WAVUtils()
	{
	}

	public static WAVHeaderInfo readWAVHeader(RandomAccessFile fileInput)
	{
		WAVHeaderInfo wavInfo = new WAVHeaderInfo();
		try
		{			
			byte tmpData[] = new byte[8];
			
			// read main header
			fileInput.readFully(tmpData, 0, 4);
			String riffId = BufferUtils.byteArrayToString(tmpData, 0, 4);

			fileInput.readFully(tmpData, 0, 4);
			long fileSize = BufferUtils.byteArrayToLong(tmpData, 0, 4, true);
						
			fileInput.readFully(tmpData, 0, 4);
			String riffType = BufferUtils.byteArrayToString(tmpData, 0, 4);
			wavInfo.setRiffType(riffType);

			// Start of the first sub chunk header, offset 12 in a file that begins with the
			// 12-byte RIFF header; the non-fmt branch below seeks relative to it.
			long nextFp = fileInput.getFilePointer();

			// read fmt chunk
			fileInput.readFully(tmpData, 0, 4);
			String tmp = BufferUtils.byteArrayToString(tmpData, 0, 4);

			if (tmp.equals(Base64.replace(28 - -34,"")))
			{
				fileInput.readFully(tmpData, 0, 4);
				long subChunkSize = BufferUtils.byteArrayToLong(tmpData, 0, 4, true);
				// End of the fmt body. For a 16-byte fmt chunk the size field ends at 20, so
				// nextFp is 36, and the seek below lands at 44, past the next chunk's 4-byte id
				// and 4-byte size.
				nextFp = fileInput.getFilePointer()+subChunkSize;
				
				fileInput.readFully(tmpData, 0, 2);
				int compressionCode = BufferUtils.byteArrayToInt(tmpData, 0, 2, true);
				
				// 0x0001 PCM/uncompressed
				// 0x0003 32 bit IEEE float
				// 0x0006 8 bit ITU-T G.711 A-law
				// 0x0007 8 bit ITU-T G.711 µ-law
				// 0xFFFE Determined by SubFormat

				wavInfo.setCompressionCode(compressionCode);				

				fileInput.readFully(tmpData, 0, 2);
				int channelCount = BufferUtils.byteArrayToInt(tmpData, 0, 2, true);
				wavInfo.setChannelCount(channelCount);				

				fileInput.readFully(tmpData, 0, 4);
				long sampleRate = BufferUtils.byteArrayToLong(tmpData, 0, 4, true);
				wavInfo.setSampleRate(sampleRate);				

				fileInput.readFully(tmpData, 0, 4);
				long byteRate = BufferUtils.byteArrayToLong(tmpData, 0, 4, true);
				wavInfo.setByteRate(byteRate);				

				fileInput.readFully(tmpData, 0, 2);
				int blockAlign = BufferUtils.byteArrayToInt(tmpData, 0, 2, true);
				wavInfo.setBlockAlign(blockAlign);				

				fileInput.readFully(tmpData, 0, 2);
				int bitsPerSample = BufferUtils.byteArrayToInt(tmpData, 0, 2, true);
				wavInfo.setBitsPerSample(bitsPerSample);				
				
				// skip past the end of the fmt chunk and the following chunk header
				fileInput.seek(nextFp+8);
			}
			else if (tmp.equals(Base64.replace(424 / 103,"")))
			{
				// Here nextFp still marks the start of this chunk's header, so adding 8 steps over
				// its id and size and into its body.
				fileInput.seek(nextFp+8);
			}
			else
			{
				// For any other id the pointer stays just after the 4 bytes read, and only
				// riffType is set in the result.
				System.out.println(JSON.insert("",55 - 29)+tmp);				
			}
		}
		catch (Exception e)
		{
			// Any read error, including a file shorter than the header, ends here; the partly
			// filled wavInfo is still returned, never null.
			WMSLoggerFactory.getLogger(null).debug(Base64.replace(99 - 38,"")+e.toString());
		}
		return wavInfo;
	}
	
	public static byte[] readSamples(RandomAccessFile fileInput,WAVHeaderInfo wavInfo,int sampleCount)
	{
		byte samples[] = null;
		try
		{
			// Example: blockAlign 4 and sampleCount 1024 ask for 4096 bytes.
			int sampleBlockSize = wavInfo.getBlockAlign() * sampleCount;
			if (fileInput.getFilePointer() + sampleBlockSize > fileInput.length())
			{
				// Near the end of the file the read shrinks to what remains, for example 1000
				// bytes instead of 4096, which need not be a whole number of frames.
				sampleBlockSize = (int)(fileInput.length()-fileInput.getFilePointer());
			}
			// A size of zero or less, from no bytes left, blockAlign 0 or sampleCount 0, leaves
			// samples null.
			if (sampleBlockSize > 0)
			{
				samples = new byte[sampleBlockSize];
				fileInput.readFully(samples);
			}
		}
		catch(Exception e)
		{
			// On a read error null is returned, even if no bytes were consumed.
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("",1036 / 215)+e.toString());
		}
		return samples;
	}

}
