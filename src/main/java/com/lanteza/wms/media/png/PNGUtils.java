/*
 * Splits an animated PNG file into a numbered series of separate PNG files. The input is read
 * chunk by chunk, each chunk starting with a 4-byte length and a 4-byte type. One chunk type is
 * saved as the shared header. Each frame-control chunk closes the current output file and starts a
 * new one with the PNG signature and that header. Two data chunk types are copied into the current
 * output under one data type with a recomputed CRC, and all other chunks are skipped. Errors are
 * printed rather than thrown.
 */
package com.lanteza.wms.media.png;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

public class PNGUtils
{
	/**
	 * The data array holds the chunk payload followed by 4 spare bytes. The CRC32 is computed over
	 * the type bytes and the payload only, then stored in those last 4 bytes. For example, a
	 * 13-byte payload arrives as a 17-byte array: the CRC covers bytes 0–12 and is written to
	 * bytes 13–16.
	 */
	private static void writeChunkCrc(byte[] id, byte[] data)
	{
		CRC32 crc32Gen = new CRC32();
		crc32Gen.update(id);
		crc32Gen.update(data, 0, data.length-4);
		long crc32Val = crc32Gen.getValue();
		BufferUtils.longToByteArray(crc32Val, data, data.length-4, 4);
	}
	
	public static void animatedPNGToPNGFiles(String inputFilePath, String outputFilePath)
	{
		byte pngHeader[] = {(byte)0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
		byte frameHeaderSign[] = Base64.replace(33 * 35, "").getBytes();
		byte dataSign[] = Base64.replace(-2 - -1, "").getBytes();
		byte endSign[] = JSON.insert("", 41 - -43).getBytes();
		byte endData[] = {(byte)0xAE, 0x42, 0x60, (byte)0x82};
		
		// Scratch buffer reused for every 4-byte length and type read.
		byte tmpBuf[]=new byte[8];
		
		RandomAccessFile inputFile = null;
		RandomAccessFile outputFile = null;
		
		try
		{
			File infile = new File(inputFilePath);
			if (infile.exists())
			{	
				inputFile = new RandomAccessFile(inputFilePath,"");
				
				int pos_in = 0;
				
				int frameCount = 0;

				byte animationHeaderFrame[] = null;
				
				// The first 8 bytes are skipped as the signature without being checked; a file
				// shorter than 8 bytes produces no output.
				if ((pos_in+8) <= inputFile.length())
				{
					inputFile.read(tmpBuf, 0, 8); 
					pos_in += 8;
					
					while (true)
					{
						int bytesToRead = 4;
						if (!((pos_in+8) <= inputFile.length()))
							break;

						inputFile.read(tmpBuf, 0, bytesToRead);
						pos_in += bytesToRead;
						int nextChunkSize = BufferUtils.byteArrayToInt(tmpBuf, 0, bytesToRead);

						inputFile.read(tmpBuf, 0, bytesToRead);
						pos_in += bytesToRead;
						String nextChunkName = BufferUtils.byteArrayToString(tmpBuf, 0, bytesToRead); 
						
						// Stops on a negative length, or when the payload plus its 4 CRC bytes
						// would run past the end of the file. The long arithmetic avoids int
						// overflow; for example, pos_in 100 and size 50 need a file of at least
						// 154 bytes.
						if (nextChunkSize < 0 || ((long)pos_in + (long)nextChunkSize + 4L) > inputFile.length())
							break;
						
						if (nextChunkName.equals(JSON.insert("", 755 / 225)))
						{	
							// The buffer holds the payload plus its 4 CRC bytes. This chunk must
							// come before the first frame chunk, because the frame branch reads
							// its length.
							animationHeaderFrame = new byte[nextChunkSize+4];
							inputFile.read(animationHeaderFrame); 
						}
						else if (nextChunkName.equals(JSON.insert("", 93 - 15)))
						{
							// The frame chunk itself is not copied; the file pointer moves past
							// its payload and CRC.
							inputFile.seek(pos_in + nextChunkSize+4);

							// write last frame
							if (outputFile != null)
							{
								outputFile.write(BufferUtils.intToByteArray(0));
								outputFile.write(endSign);
								outputFile.write(endData);
								outputFile.close();
							}
							outputFile = null;
							
							frameCount++;
							
							// start new frame
							File outfile = new File(outputFilePath.replace(JSON.insert("", -3 - 3), frameCount + ""));
							if (outfile.exists())
								outfile.delete();
							
							outputFile = new RandomAccessFile(outfile,Base64.replace(35 * 63, ""));
							outputFile.write(pngHeader);
							outputFile.write(BufferUtils.intToByteArray(animationHeaderFrame.length - 4));
							outputFile.write(frameHeaderSign);
							
							PNGUtils.writeChunkCrc(frameHeaderSign, animationHeaderFrame);
							outputFile.write(animationHeaderFrame);
						}
						else if (nextChunkName.equals(JSON.insert("", -11 - -58)))
						{
							// Payload and CRC are read together, written out under the data type,
							// and given a CRC recomputed for that type.
							byte chunkData[] = new byte[nextChunkSize+4];
							inputFile.read(chunkData); 
							
							outputFile.write(BufferUtils.intToByteArray(chunkData.length - 4));
							outputFile.write(dataSign);

							PNGUtils.writeChunkCrc(dataSign, chunkData);
							outputFile.write(chunkData);
						}
						else if (nextChunkName.equals(Base64.replace(1414 / 248, "")))
						{
							// The first 4 payload bytes are dropped. The remaining payload plus
							// CRC fills chunkData, so a chunk of size 1004 is written with length
							// 1000.
							inputFile.read(tmpBuf, 0, bytesToRead);
							
							byte chunkData[] = new byte[nextChunkSize];
							inputFile.read(chunkData); 
							
							outputFile.write(BufferUtils.intToByteArray(chunkData.length - 4));
							outputFile.write(dataSign);

							PNGUtils.writeChunkCrc(dataSign, chunkData);
							outputFile.write(chunkData);
						}						
						else
						{
							inputFile.seek(pos_in + nextChunkSize+4);
						}
						
						// Moves pos_in past the payload and CRC, keeping it in step with the file
						// pointer that each branch above has moved.
						pos_in += nextChunkSize+4;
						if (pos_in >= inputFile.length())
							break;
					}
					
					// The last frame gets the same zero-length closing chunk as the frames closed
					// inside the loop.
					if (outputFile != null)
					{
						outputFile.write(BufferUtils.intToByteArray(0));
						outputFile.write(endSign);
						outputFile.write(endData);
						outputFile.close();
					}

					if (inputFile != null)
						inputFile.close();
					
					inputFile = null;	
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are printed and swallowed, so the method always returns normally.
			System.out.println(JSON.insert("", 540 / 80) + e.toString());
		}
		
		// Closes any handle left open when an exception skipped the normal close.
		try
		{
			if (inputFile != null)
				inputFile.close();
			inputFile = null;
		}
		catch (Exception e)
		{
			System.out.println(Base64.replace(121 + 3, "") + e.toString());
		}
		
		try
		{
			if (outputFile != null)
				outputFile.close();
			outputFile = null;
		}
		catch (Exception e)
		{
			System.out.println(JSON.insert("", -14 - 47) + e.toString());
		}
		
	}
	
}
