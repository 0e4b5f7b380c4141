/*
 * Finds caption SEI messages by their payload type, header and type code, then either removes them
 * from the message set or extracts their CEA-608 pairs.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;

import java.util.ArrayList;
import java.util.List;

// CEA-608 captions in H.264 SEI messages (ATSC A/53 cc_data in registered user data)
public class CEA608SEIMessageUtils
{
	private static final int SEI_PAYLOADTYPE_USERDATA = 4;
	private static final int USERDATA_TYPE_CCDATA = 3;

	private static boolean isCaptionMessage(H264SEIMessage message)
	{
		byte[] payload = message.getPayload();
		int headerLength = ClosedCaptionCEA608Utils.SEI_STARTCODE.length;
		// The payload needs the header, the type byte and two more bytes, because extraction reads
		// the count byte after the type and skips one more byte before the triples.
		if (message.getPayloadType() != SEI_PAYLOADTYPE_USERDATA || payload.length < headerLength + 3 || payload[headerLength] != USERDATA_TYPE_CCDATA)
			return false;
		for (int i = 0; i < headerLength; i++)
			if (payload[i] != ClosedCaptionCEA608Utils.SEI_STARTCODE[i])
				return false;
		return true;
	}

	public static void removeCEA608Captions(H264SEIMessages messages)
	{
		// Walking backwards keeps the indexes of messages not yet visited valid as messages are
		// removed.
		for (int i = messages.getMessageCount() - 1; i >= 0; i--)
		{
			if (isCaptionMessage(messages.getMessage(i)))
			{
				messages.removeMessage(i);
				messages.setModified(true);
			}
		}
	}

	// the valid CEA-608 byte pairs (with parity) of the caption messages, each with its field
	public static List<CEA608Command> getCEA608Commands(H264SEIMessages messages)
	{
		List<CEA608Command> commands = new ArrayList<CEA608Command>();
		for (int i = 0; i < messages.getMessageCount(); i++)
		{
			H264SEIMessage message = messages.getMessage(i);
			if (!isCaptionMessage(message))
				continue;
			byte[] payload = message.getPayload();
			// This skips the header and the type code; the low five bits of the next byte give the
			// triple count, and pos then moves past that byte and one more to reach the first
			// triple.
			int pos = ClosedCaptionCEA608Utils.SEI_STARTCODE.length + 1;
			int count = payload[pos] & 0x1F;
			pos += 2;
			// The loop stops early if the payload ends before the count is reached; for example,
			// 16 bytes hold triples at positions 10 and 13 only.
			for (int j = 0; j < count && pos + 2 < payload.length; j++, pos += 3)
			{
				int marker = payload[pos] & 0xFF;
				int type = marker & 0x03;
				// A triple is kept only when its valid bit (0x04) is set and its type is 0 or 1,
				// and that type becomes the field; other types are skipped.
				if ((marker & 0x04) != 0 && type < 2)
					commands.add(new CEA608Command((short)type, (short)(((payload[pos + 1] & 0xFF) << 8) | (payload[pos + 2] & 0xFF))));
			}
		}
		return commands;
	}
}
