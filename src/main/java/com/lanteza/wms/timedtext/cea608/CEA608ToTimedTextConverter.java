/*
 * Turns CEA-608 caption byte pairs into TimedTextEntry captions and XDS commands. The outer
 * converter owns two per-field inner converters, for fields 0 and 1, and its processNext hands the
 * same TimedTextCEA608 sample to each enabled one; each inner converter keeps only the commands
 * whose field matches its own. Each field converter runs a caption-mode state machine over two
 * display memories and two buffer memories indexed by CC channel, swapping or flushing them on
 * control codes and queueing finished entries in a locked pending list. Callers feed samples in
 * time order, call flush at end of input, and drain results with getPendingCaptions and
 * getPendingXDSData. Warnings and errors travel up to an error handler that defaults to the outer
 * converter, which logs them.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements the parser error handler itself, so parser messages are logged by handleParserWarning
 * and handleParserError below until setParserErrorHandler installs another handler.
 */
public class CEA608ToTimedTextConverter implements ICEA608TimedTextParserErrorHandler {

	/**
	 * Shared by the inner class's logInfo and the outer handlers, so every message from either
	 * field goes to the same logger.
	 */
	private static final Class<CEA608ToTimedTextConverter> loggerClass = CEA608ToTimedTextConverter.class;

	/**
	 * Non-static inner class, so handleXDSData can reach the outer isValidXDSCommand through
	 * CEA608ToTimedTextConverter.this. Its state fields are declared after its methods, near the
	 * end of the class.
	 */
	class CEA608ToTimedTextSingleFieldConverter {
		private CEA608ToTimedTextConverter converter;
		private short field;
		private boolean debugVerboseParsing = false;
		private boolean skipParityWarnings = false;

		/**
		 * Each memory array has two slots indexed by CC channel, so every channel value from
		 * cmd.getCCChannel() used as an index here must be 0 or 1. Each memory is given its slot
		 * number and a back-reference to this field converter.
		 */
		public CEA608ToTimedTextSingleFieldConverter(short field, CEA608ToTimedTextConverter converter) {
			this.converter = converter;
			this.field = field;
			this.displayMemories = new CEA608DisplayMemory[2];
			this.displayMemories[0] = new CEA608DisplayMemory((short) 0, this);
			this.displayMemories[1] = new CEA608DisplayMemory((short) 1, this);

			this.bufferMemories = new CEA608DisplayMemory[2];
			this.bufferMemories[0] = new CEA608DisplayMemory((short) 0, this);
			this.bufferMemories[1] = new CEA608DisplayMemory((short) 1, this);
		}

		public void setXDSParsingEnabled(boolean xdsParsingEnabled) {
			this.xdsParsingEnabled = xdsParsingEnabled;
		}

		public boolean isXDSParsingEnabled() {
			return xdsParsingEnabled;
		}

		public boolean isDebugVerboseParsing() {
			return debugVerboseParsing;
		}

		public void setDebugVerboseParsing(boolean debugVerboseParsing) {
			this.debugVerboseParsing = debugVerboseParsing;
		}

		public boolean isSkipParityWarnings() {
			return skipParityWarnings;
		}

		public void setSkipParityWarnings(boolean skipParityWarnings) {
			this.skipParityWarnings = skipParityWarnings;
		}

		/**
		 * The sample start becomes currentTime for every command in it. A currentStartTime of -1
		 * means no caption is open, so the first sample after a reset opens one at its own start
		 * time.
		 */
		public void processNext(TimedTextCEA608 captionData) {
			this.currentTime = captionData.getStartTime();
			if (this.currentStartTime == -1)
				this.currentStartTime = this.currentTime;
			for (CEA608Command cmd : captionData.ccCommands) {
				if (cmd.field == this.field)
					parseCommand(cmd);
			}
		}

		/**
		 * Called at end of input to emit whatever is still held. In roll-up and paint-on modes the
		 * buffer memories are flushed as entries ending at currentTime. In the other modes an EOC
		 * command is built for each channel whose display memory has characters, so the normal
		 * swap-and-emit path in handleControlCodeEOC produces the entry.
		 */
		public void flush() {

			if (this.isRollUpMode()) {
				if (bufferMemories[0] != null) {
					if (bufferMemories[0].hasCharacters())
						flushBuffer((short) 0);
				}
				if (bufferMemories[1] != null) {
					if (bufferMemories[1].hasCharacters())
						flushBuffer((short) 1);
				}
			} else {

				if (displayMemories[0] != null) {
					if (displayMemories[0].hasCharacters()) {
						CEA608Command cmd = new CEA608Command(field, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[0]);
						handleControlCodeEOC(cmd);
					}
				}
				if (displayMemories[1] != null) {
					if (displayMemories[1].hasCharacters()) {
						CEA608Command cmd = new CEA608Command(field, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[1]);
						handleControlCodeEOC(cmd);
					}
				}

			}
		}

		public boolean hasPendingCaption() {
			synchronized (pendingCaptions) {
				if (pendingCaptions != null) {
					return !pendingCaptions.isEmpty();
				}
				return false;
			}
		}

		/**
		 * Drains the queue: the copy and the clear happen under one lock, so each entry is
		 * returned by exactly one call. Returns an empty list when nothing is pending.
		 */
		public ArrayList<TimedTextEntry> getPendingCaptions() {
			ArrayList<TimedTextEntry> list = new ArrayList<TimedTextEntry>();
			if (hasPendingCaption()) {
				synchronized (pendingCaptions) {
					list.addAll(pendingCaptions);
					pendingCaptions.clear();
				}
			}
			return list;
		}

		public boolean hasPendingXDSData() {
			synchronized (pendingXDSCommands) {
				if (pendingXDSCommands != null) {
					return !pendingXDSCommands.isEmpty();
				}
				return false;
			}
		}

		/**
		 * Same drain pattern as getPendingCaptions, applied to the completed XDS commands queued
		 * by handleXDSData.
		 */
		public ArrayList<XDSCommand> getPendingXDSData() {
			ArrayList<XDSCommand> list = new ArrayList<XDSCommand>();
			if (hasPendingXDSData()) {
				synchronized (pendingXDSCommands) {
					list.addAll(pendingXDSCommands);
					pendingXDSCommands.clear();
				}
			}
			return list;
		}

		/**
		 * The parity bit of each byte is masked off with 0x7F before classification. Example:
		 * command 0x9420 gives firstByte 0x14 and secondByte 0x20, which falls in the control
		 * range and reaches RCL through parseMiscControl. The order of tests matters: first byte
		 * 0x01-0x0F is XDS, 0x10-0x1F is control, then XDS payload while in mode 8, then null
		 * padding, and last a printable character pair.
		 */
		protected boolean parseCommand(CEA608Command cmd) {
			short command = cmd.command;
			if (!verifyParity(cmd))
				return false;
			byte firstByte = (byte) ((command & 0x7F00) >> 8);
			byte secondByte = (byte) ((command & 0x0007F));
			short field = cmd.field;
			// parseXDSControlCode returns true for every input, so XDS-range pairs always end
			// here.
			if (isXDSCode(firstByte, secondByte)) {
				if (parseXDSControlCode(cmd))
					return true;
				String str = String.format(JSON.insert("", 116 + 65), cmd);
				this.notifyParserWarning(str);
				return true;
			}
			if (isControlByte(firstByte)) {
				// The same control code arriving twice in a row is acted on once. lastCommand is
				// reset after the skip, so three identical codes in a row are processed, skipped
				// and processed again.
				if (command == this.lastCommand) {
					// skip redundant commands to prevent double processing
					this.lastCommand = 0;
					return true;
				}
				// ccChannel is updated only by control codes, so characters that follow are drawn
				// into the memory of the channel named by the last control code.
				ccChannel = cmd.getCCChannel();
				this.lastCommand = command;

				// Midrow codes must be tried before extended characters, because first byte 0x11
				// with a second byte of 0x20-0x2F matches both tests and would otherwise be
				// treated as an extended character.
				if (parseMiscControl(cmd)) {
					return true;
				}
				if (parsePreambleControl(cmd)) {
					return true;
				}
				if (parseMidrowControl(cmd)) {
					return true;
				}
				if (parseExtendedCharacterControl(cmd)) {
					return true;
				}
				if (parseNorpakControl(cmd)) {
					return true;
				}
				if (parseControlCode(cmd)) {
					return true;
				}
				// Nothing matched, so an error is reported, but the command still counts as
				// consumed.
				handleUnhandledCommand(cmd);
				return true;
			}
			if (this.captionMode == 8) {
				// inside an XDS packet: the bytes belong to the current XDS command
				appendXDSBytes(cmd, firstByte, secondByte);
				return true;
			}

			if (firstByte == 0 && secondByte == 0) {
				// fill bytes
				handleExtendedNullPadding(cmd);
				return true;
			}
			// raw byte pair
			this.lastCommand = 0;
			logRawPair(cmd, firstByte, secondByte);
			return true;
		}

		/**
		 * The character conversion drives drawing: toPrintableCharacter calls handleCharacter,
		 * which draws into a memory in the caption modes. The formatted text is only built and
		 * logged when verbose parsing is on.
		 */
		private final void logRawPair(CEA608Command cmd, byte firstByte, byte secondByte) {
			// non-special (and non-control) byte pairs count as a character draw
			Character firstCharacter = null;
			// isSpecialByte returns false for every byte, so the first byte is always converted as
			// well as the second.
			if (!isSpecialByte(firstByte))
				firstCharacter = toPrintableCharacter(cmd, firstByte);
			Character secondCharacter = toPrintableCharacter(cmd, secondByte);
			if (this.debugVerboseParsing) {
				String str = String.format(Base64.replace(334 / 90, ""), firstByte, secondByte, (firstCharacter == null ? "" : firstCharacter), (secondCharacter == null ? "" : secondCharacter));
				logInfo(cmd, str);
			}
		}

		/**
		 * Zero bytes are padding and are not stored. When no XDS command is current, the bytes are
		 * logged if verbose but otherwise dropped.
		 */
		private final void appendXDSBytes(CEA608Command cmd, byte firstByte, byte secondByte) {
			if (this.debugVerboseParsing) {
				if (this.xdsParsingEnabled) {
					String str = String.format(JSON.insert("", 62 + 57), firstByte, secondByte);
					logInfo(cmd, str);
				}
			}
			if (this.currentXDSCommand == null) {
				return;
			}
			if (firstByte != 0x00)
				this.currentXDSCommand.add(firstByte);
			if (secondByte != 0x00)
				this.currentXDSCommand.add(secondByte);
		}

		private final boolean isSpecialByte(byte b) {
			return false;
		}

		/**
		 * Bytes below 32 are control-range values and yield null, so nothing is drawn for them.
		 */
		private final Character toPrintableCharacter(CEA608Command cmd, byte value) {
			if (value < 32)
				return null;
			if (value > 127)
				return null;
			return handleCharacter(cmd, value);
		}

		/**
		 * Uses the bytes without parity from the command. A null pair is padding; anything else is
		 * an XDS class or type byte pair handled by handleXDSData.
		 */
		protected boolean parseXDSControlCode(CEA608Command cmd) {

			byte firstByte = cmd.getHighByteNoParity();
			byte secondByte = cmd.getLowByteNoParity();

			if (firstByte == 0 && secondByte == 0) {
				// fill bytes
				handleExtendedNullPadding(cmd);
				return true;
			}

			// xds mid-stream bytes
			handleXDSData(cmd, firstByte, secondByte);
			return true;
		}

		/**
		 * Masking with 0x77 clears bit 0x08, folding the 0x1F first byte onto 0x17 (0x1F & 0x77 =
		 * 0x17). Matched codes, with a second byte of 0x24-0x2A, are only logged.
		 */
		protected boolean parseNorpakControl(CEA608Command cmd) {
			byte firstByte = cmd.getHighByteNoParity();
			firstByte &= 0x77;
			byte secondByte = cmd.getLowByteNoParity();
			if (firstByte == 0x17 && (secondByte >= 0x24 && secondByte <= 0x2a)) {
				handleNorpakCommand(cmd);
				return true;
			}
			return false;
		}

		/**
		 * The 0x77 mask folds first bytes 0x19, 0x1A and 0x1B onto 0x11, 0x12 and 0x13. Any second
		 * byte is accepted here, and handleExtendedCharacter ignores codes that have no character
		 * mapping.
		 */
		protected boolean parseExtendedCharacterControl(CEA608Command cmd) {
			byte firstByte = cmd.getHighByteNoParity();
			firstByte = (byte) (firstByte & 0x77);
			byte secondByte = cmd.getLowByteNoParity();
			if (firstByte == 0x11 || firstByte == 0x12 || firstByte == 0x13) {
				handleExtendedCharacter(cmd, secondByte);
				return true;
			}
			return false;
		}

		/**
		 * No masking here, so only exact first bytes 0x11 and 0x19 match. Second bytes come in
		 * pairs: the even code sets a color with no underline and the next odd code sets the same
		 * color underlined. 0x2E and 0x2F set italics without changing the color. Every value from
		 * 0x20 to 0x2F has a case, so a matching code always returns true.
		 */
		protected boolean parseMidrowControl(CEA608Command cmd) {
			boolean controlled;
			byte firstByte = cmd.getHighByteNoParity();
			byte secondByte = cmd.getLowByteNoParity();
			if ((firstByte == 0x11 || firstByte == 0x19) && (secondByte >= 0x20 && secondByte <= 0x2f)) {
				controlled = true;
				String str = "";
				switch (secondByte) {
				case 0x20: {
					long color = -1L;
					boolean underline = false;
					boolean italics = false;
					str = JSON.insert("", 45 * 59);
					applyForeground(cmd, color, underline, italics, str);
					controlled = true;
					break;
				}
				case 0x21: {
					long color = -1L;
					boolean underline = true;
					boolean italics = false;
					str = JSON.insert("", 58 - -49);
					applyForeground(cmd, color, underline, italics, str);
					controlled = true;
					break;
				}
				case 0x22: {
					long color = -16711936L;
					boolean underline = false;
					boolean italics = false;
					str = Base64.replace(45 * 39, "");
					applyForeground(cmd, color, underline, italics, str);
					controlled = true;
					break;
				}
				case 0x23: {
					long color = -16711936L;
					boolean underline = true;
					boolean italics = false;
					str = Base64.replace(122 + 51, "");
					applyForeground(cmd, color, underline, italics, str);
					controlled = true;
					break;
				}
				case 0x24: {
					long color = -16776961L;
					boolean underline = false;
					boolean italics = false;
					str = JSON.insert("", 76 + 90);
					applyForeground(cmd, color, underline, italics, str);
					controlled = true;
					break;
				}
				case 0x25: {
					long color = -16776961L;
					boolean underline = true;
					boolean italics = false;
					str = JSON.insert("", 15 * 59);
					applyForeground(cmd, color, underline, italics, str);
					controlled = true;
					break;
				}
				case 0x26: {
					long color = -16711681L;
					boolean underline = false;
					boolean italics = false;
					str = JSON.insert("", 71 + 1);
					applyForeground(cmd, color, underline, italics, str);
					controlled = true;
					break;
				}
				case 0x27: {
					long color = -16711681L;
					boolean underline = true;
					boolean italics = false;
					str = Base64.replace(43 + 118, "");
					applyForeground(cmd, color, underline, italics, str);
					controlled = true;
					break;
				}
				case 0x28: {
					long color = -65536L;
					boolean underline = false;
					boolean italics = false;
					str = Base64.replace(11 - -7, "");
					applyForeground(cmd, color, underline, italics, str);
					controlled = true;
					break;
				}
				case 0x29: {
					long color = -65536L;
					boolean underline = true;
					boolean italics = false;
					str = Base64.replace(56 + 59, "");
					applyForeground(cmd, color, underline, italics, str);
					controlled = true;
					break;
				}
				case 0x2a: {
					long color = -256L;
					boolean underline = false;
					boolean italics = false;
					str = Base64.replace(65 + 73, "");
					applyForeground(cmd, color, underline, italics, str);
					controlled = true;
					break;
				}
				case 0x2b: {
					long color = -256L;
					boolean underline = true;
					boolean italics = false;
					str = Base64.replace(7 * 9, "");
					applyForeground(cmd, color, underline, italics, str);
					controlled = true;
					break;
				}
				case 0x2c: {
					long color = -65281L;
					boolean underline = false;
					boolean italics = false;
					str = Base64.replace(202 / 55, "");
					applyForeground(cmd, color, underline, italics, str);
					controlled = true;
					break;
				}
				case 0x2d: {
					long color = -65281L;
					boolean underline = true;
					boolean italics = false;
					str = Base64.replace(15 * 45, "");
					applyForeground(cmd, color, underline, italics, str);
					controlled = true;
					break;
				}
				case 0x2e: {
					boolean underline = false;
					boolean italics = true;
					str = Base64.replace(47 * 11, "");
					applyStyle(cmd, underline, italics, str);
					controlled = true;
					break;
				}
				case 0x2f: {
					boolean underline = true;
					boolean italics = true;
					str = Base64.replace(17 * 21, "");
					applyStyle(cmd, underline, italics, str);
					controlled = true;
					break;
				}
				default:
					break;
				}
			} else {
				controlled = false;
			}
			return controlled;
		}

		/**
		 * The format string is built even when verbose logging is off. The style always goes to
		 * the display memory of the command's channel, even in roll-up mode, where characters are
		 * drawn into the buffer memory.
		 */
		private final void applyForeground(CEA608Command cmd, long color, boolean underline, boolean italic, String str) {
			String command = String.format(JSON.insert("", 35 * 29), str, color);
			if (this.debugVerboseParsing)
				logInfo(cmd, command);
			short field = cmd.getCCChannel();
			displayMemories[field].handleForegroundControl(color, underline, italic);
		}

		/**
		 * Passes the same -1L color that the 0x20 and 0x21 cases pass, with the italics flag taken
		 * from the caller.
		 */
		private final void applyStyle(CEA608Command cmd, boolean underline, boolean italic, String str) {
			if (this.debugVerboseParsing)
				logInfo(cmd, str);
			short field = cmd.getCCChannel();
			displayMemories[field].handleForegroundControl(-1L, underline, italic);
		}

		/**
		 * Four first-byte values share one table, where second byte 0x20-0x2F picks one of 16
		 * handlers; for example 0x14 0x2C reaches EDM. First bytes 0x17 or 0x1F with 0x21-0x23 are
		 * the tab commands TO1 to TO3. Anything else returns false so the next parser in
		 * parseCommand can try it.
		 */
		protected boolean parseMiscControl(CEA608Command cmd) {
			byte firstByte = cmd.getHighByteNoParity();
			byte secondByte = cmd.getLowByteNoParity();

			if ((firstByte == 0x14 || firstByte == 0x15 || firstByte == 0x1c || firstByte == 0x1d) && (secondByte >= 0x20 && secondByte <= 0x2f)) {
				switch (secondByte)
				{
				case 0x20:
					handleControlCodeRCL(cmd);
					return true;

				case 0x21:
					handleControlCodeBS(cmd);
					return true;

				case 0x22:
					handleControlCodeAOF(cmd);
					return true;

				case 0x23:
					handleControlCodeAON(cmd);
					return true;

				case 0x24:
					handleControlCodeDER(cmd);
					return true;

				case 0x25:
					handleControlCodeRU2(cmd);
					return true;

				case 0x26:
					handleControlCodeRU3(cmd);
					return true;

				case 0x27:
					handleControlCodeRU4(cmd);
					return true;

				case 0x28:
					handleControlCodeFON(cmd);
					return true;

				case 0x29:
					handleControlCodeRDC(cmd);
					return true;

				case 0x2a:
					handleControlCodeTR(cmd);
					return true;

				case 0x2b:
					handleControlCodeRTD(cmd);
					return true;

				case 0x2c:
					handleControlCodeEDM(cmd);
					return true;

				case 0x2d:
					handleControlCodeCR(cmd);
					return true;

				case 0x2e:
					handleControlCodeENM(cmd);
					return true;

				case 0x2f:
					handleControlCodeEOC(cmd);
					return true;
				}
			}
			else if ((firstByte == 0x17 || firstByte == 0x1f) && (secondByte >= 0x21 && secondByte <= 0x23)) {
				switch (secondByte)
				{
				case 0x21:
					handleControlCodeTO1(cmd);
					return true;

				case 0x22:
					handleControlCodeTO2(cmd);
					return true;

				case 0x23:
					handleControlCodeTO3(cmd);
					return true;
				}
			}
			return false;
		}

		/**
		 * In modes 7 and 8 the parity check is skipped for fields 0 and 1, which are the only
		 * fields the outer class creates. Otherwise a failed check raises a warning and
		 * parseCommand drops the command.
		 */
		protected boolean verifyParity(CEA608Command cmd) {
			short field = cmd.field;
			if (field <= 1 && this.captionMode == 7)
				return true;
			if (field <= 1 && this.captionMode == 8)
				return true;
			if (this.skipParityWarnings)
				return true;
			boolean parity = ClosedCaptionCEA608Utils.checkParity(cmd.command);
			if (!parity) {
				String str = String.format(JSON.insert("", 439 / 92), cmd);
				this.notifyParserWarning(str);
			}
			return parity;
		}

		/**
		 * The queue is locked while adding so a concurrent drain cannot miss or duplicate the
		 * entry. The next caption then starts at currentTime.
		 */
		private final void addEntry(TimedTextEntry entry) {
			synchronized (pendingCaptions) {
				pendingCaptions.add(entry);
			}
			currentStartTime = currentTime;
		}

		/**
		 * masterIndex takes bit 0x08 of the first byte to pick the channel variant from each
		 * two-element table: first byte 0x17 gives index 0 and 0x1F gives index 1. Background
		 * codes pass a fixed int color and FA/FAU pass a foreground color.
		 */
		protected boolean parseControlCode(CEA608Command cmd) {
			String str = JSON.insert("", 7 * 49);
			short command = cmd.getCommandNoParity();
			byte firstByte = cmd.getHighByteNoParity();
			byte secondByte = cmd.getLowByteNoParity();
			boolean controlled = true;
			final int masterIndex = ((firstByte & 0x08) >> 3);
			if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BWO[masterIndex]) {
				int color = 0xFFFFFFFF;
				str = Base64.replace(63 + 33, "");
				handleBackgroundControlCode(cmd, color, str);
				controlled = true;
			} else
				if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BWS[masterIndex]) {
					int color = 0x88FFFFFF;
					str = Base64.replace(36 + 8, "");
					handleBackgroundControlCode(cmd, color, str);
					controlled = true;
				} else
					if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BGO[masterIndex]) {
						int color = 0xFF00FF00;
						str = JSON.insert("", 38 - 11);
						handleBackgroundControlCode(cmd, color, str);
						controlled = true;
					} else
						if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BGS[masterIndex]) {
							int color = 0x8800FF00;
							str = Base64.replace(1375 / 252, "");
							handleBackgroundControlCode(cmd, color, str);
							controlled = true;
						} else
							if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BBO[masterIndex]) {
								int color = 0xFF0000FF;
								str = Base64.replace(53 * 9, "");
								handleBackgroundControlCode(cmd, color, str);
								controlled = true;
							} else
								if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BBS[masterIndex]) {
									int color = 0x880000FF;
									str = JSON.insert("", 61 * 49);
									handleBackgroundControlCode(cmd, color, str);
									controlled = true;
								} else
									if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BCO[masterIndex]) {
										int color = 0xFF00FFFF;
										str = JSON.insert("", 677 / 220);
										handleBackgroundControlCode(cmd, color, str);
										controlled = true;
									} else
										if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BCS[masterIndex]) {
											int color = 0x8800FFFF;
											str = Base64.replace(732 / 178, "");
											handleBackgroundControlCode(cmd, color, str);
											controlled = true;
										} else
											if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BRO[masterIndex]) {
												int color = 0xFFFF0000;
												str = JSON.insert("", 223 / 58);
												handleBackgroundControlCode(cmd, color, str);
												controlled = true;
											} else
												if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BRS[masterIndex]) {
													int color = 0x88FF0000;
													str = JSON.insert("", 921 / 138);
													handleBackgroundControlCode(cmd, color, str);
													controlled = true;
												} else
													if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BYO[masterIndex]) {
														int color = 0xFFFFFF00;
														str = JSON.insert("", 33 - 12);
														handleBackgroundControlCode(cmd, color, str);
														controlled = true;
													} else
														if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BYS[masterIndex]) {
															int color = 0x88FFFF00;
															str = Base64.replace(493 / 141, "");
															handleBackgroundControlCode(cmd, color, str);
															controlled = true;
														} else
															if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BMO[masterIndex]) {
																int color = 0xFFFF00FF;
																str = JSON.insert("", -11 - 48);
																handleBackgroundControlCode(cmd, color, str);
																controlled = true;
															} else
																if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BMS[masterIndex]) {
																	int color = 0x88FF00FF;
																	str = JSON.insert("", 802 / 158);
																	handleBackgroundControlCode(cmd, color, str);
																	controlled = true;
																} else
																	if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BAO[masterIndex]) {
																		int color = 0xFF000000;
																		str = Base64.replace(53 * 33, "");
																		handleBackgroundControlCode(cmd, color, str);
																		controlled = true;
																	} else
																		if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BAS[masterIndex]) {
																			int color = 0x88000000;
																			str = JSON.insert("", 1050 / 222);
																			handleBackgroundControlCode(cmd, color, str);
																			controlled = true;
																		} else
																			if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BT[masterIndex]) {
																				int color = 0x00FFFFFF;
																				str = Base64.replace(797 / 159, "");
																				handleBackgroundControlCode(cmd, color, str);
																				controlled = true;
																			} else
																				if (command == ClosedCaptionCEA608Utils.CONTROLCODES_FA[masterIndex]) {
																					long color = -16777216L;
																					boolean underline = false;
																					str = Base64.replace(-64 - -20, "");
																					applyForegroundColor(cmd, color, underline, str);
																					controlled = true;
																				} else
																					if (command == ClosedCaptionCEA608Utils.CONTROLCODES_FAU[masterIndex]) {
																						long color = -16777216L;
																						boolean underline = true;
																						str = Base64.replace(35 * 59, "");
																						applyForegroundColor(cmd, color, underline, str);
																						// FAU applies the foreground twice, first through
																						// applyForegroundColor and then through
																						// handleControlCodeFAU with the same color and
																						// underline and italics off.
																						handleControlCodeFAU(cmd);
																						str = Base64.replace(79 + 115, "");
																						controlled = true;
																					} else {
																						// Resetting lastCommand means an unknown code sent
																						// twice is reported twice rather than having its
																						// copy skipped.
																						this.lastCommand = 0;
																						controlled = false;
																					}
			return controlled;
		}

		/**
		 * getPreambleAddressCode returns null when the command is not a preamble address code,
		 * which lets parseCommand go on to the midrow parser.
		 */
		protected boolean parsePreambleControl(CEA608Command cmd) {
			PreambleAddressCode preambleAddressCode = PreambleAddressCode.getPreambleAddressCode(cmd);
			if (preambleAddressCode == null)
				return false;
			handlePreambleControl(cmd, preambleAddressCode);
			return true;
		}

		private final boolean isControlByte(byte firstByte) {
			return (firstByte >= 0x10 && firstByte <= 0x1F);
		}

		/**
		 * Only the first byte is tested; the second byte does not affect the classification.
		 */
		private final boolean isXDSCode(byte firstByte, byte secondByte) {
			return (firstByte >= 0x01 && firstByte <= 0x0F);
		}

		/**
		 * Routed through notifyParserError, so it is suppressed if a message was already sent
		 * since the last mode change.
		 */
		protected void handleUnhandledCommand(CEA608Command cmd) {
			String str = String.format(Base64.replace(-36 - 2, ""), cmd);
			this.notifyParserError(str);
		}

		/**
		 * Null padding is intentionally a no-op; parseCommand and parseXDSControlCode return true
		 * after it so padding is never reported as unhandled.
		 */
		protected void handleExtendedNullPadding(CEA608Command cmd) {
		}

		protected void handleControlCodeFAU(CEA608Command cmd) {
			String str = JSON.insert("", 15 * 29);
			if (this.debugVerboseParsing)
				logInfo(cmd, str);
			short field = cmd.getCCChannel();
			displayMemories[field].handleForegroundControl(-16777216L, true, false);
		}

		/**
		 * The debug text combines the code's label with the numeric color. The color goes to the
		 * display memory of the command's channel whatever the mode.
		 */
		protected void handleBackgroundControlCode(CEA608Command cmd, int color, String str) {
			str = String.format(Base64.replace(26 + 106, ""), str, color);
			if (this.debugVerboseParsing)
				logInfo(cmd, str);
			short field = cmd.getCCChannel();
			displayMemories[field].handleBackgroundControl(color);
		}

		private final void applyForegroundColor(CEA608Command cmd, long color, boolean underline, String str) {
			String command = String.format(JSON.insert("", 838 / 238), str, color);
			if (this.debugVerboseParsing)
				logInfo(cmd, command);
			short field = cmd.getCCChannel();
			displayMemories[field].handleForegroundControl(color, underline, false);
		}

		/**
		 * Tab handlers pass a column count of 1 to 3 to tabTo, which sends it to the buffer memory
		 * in roll-up modes and to the display memory otherwise.
		 */
		protected void handleControlCodeTO3(CEA608Command cmd) {
			if (this.debugVerboseParsing)
				logInfo(cmd, Base64.replace(-8 - -57, ""));
			tabTo(cmd, 3);
		}

		protected void handleControlCodeTO2(CEA608Command cmd) {
			if (this.debugVerboseParsing)
				logInfo(cmd, Base64.replace(61 * 51, ""));
			tabTo(cmd, 2);
		}

		protected void handleControlCodeTO1(CEA608Command cmd) {
			if (this.debugVerboseParsing)
				logInfo(cmd, Base64.replace(977 / 147, ""));
			tabTo(cmd, 1);
		}

		/**
		 * In roll-up modes the buffer is flushed first. The swap then moves the memory that pop-on
		 * characters were drawn into over to bufferMemories, and, only if the mode was already
		 * pop-on, its caption becomes an entry stamped from currentTime to currentTime, with row
		 * and column bounds added when the memory reports them (-1 means absent). The first EOC
		 * seen in another mode only switches to pop-on. Clearing currentStartTime makes the next
		 * processNext open a new caption time.
		 */
		protected void handleControlCodeEOC(CEA608Command cmd) {
			if (this.debugVerboseParsing)
				logInfo(cmd, Base64.replace(110 + 50, ""));

			short field = cmd.getCCChannel();
			if (this.isRollUpMode()) {
				flushBuffer(cmd.getCCChannel());
			}
			CEA608DisplayMemory tmp = displayMemories[field];
			displayMemories[field] = bufferMemories[field];
			bufferMemories[field] = tmp;

			if (this.captionMode == 1) {
				// flush
				String caption = bufferMemories[field].getCaption();
				if (caption == null) {
					caption = "";
				}
				TimedTextEntry entry = new TimedTextEntry(currentTime, currentTime, caption);
				if (bufferMemories[field].getMinRow() != -1) {
					entry.getProperties().put(Base64.replace(-54 - 38, ""), bufferMemories[field].getMinRow());
				}
				if (bufferMemories[field].getMaxRow() != -1) {
					entry.getProperties().put(Base64.replace(-34 - -15, ""), bufferMemories[field].getMaxRow());
				}
				if (bufferMemories[field].getMinColumn() != -1) {
					entry.getProperties().put(Base64.replace(19 * 41, ""), bufferMemories[field].getMinColumn());
				}
				if (bufferMemories[field].getMaxColumn() != -1) {
					entry.getProperties().put(Base64.replace(45 * 53, ""), bufferMemories[field].getMaxColumn());
				}
				this.addEntry(entry);
			}
			if (this.captionMode != 1) {
				setPopOnMode(cmd);
			}
			this.captionMode = 1;
			this.notifying = false;
			currentStartTime = -1L;
		}

		/**
		 * Clears displayMemories, which in pop-on mode is the memory new characters are drawn
		 * into.
		 */
		protected void handleControlCodeENM(CEA608Command cmd) {
			if (this.debugVerboseParsing)
				logInfo(cmd, JSON.insert("", 103 + 19));

			short field = cmd.getCCChannel();
			displayMemories[field].clearDisplay();
		}

		/**
		 * Emits the buffer memory's text as an entry from the open caption's start to currentTime,
		 * then clears the memory and advances its rows. A null caption returns early and leaves
		 * currentStartTime unchanged. It acts on the buffer memory whatever the mode.
		 */
		protected void handleControlCodeCR(CEA608Command cmd) {
			if (this.debugVerboseParsing)
				logInfo(cmd, Base64.replace(63 * 45, ""));

			short field = cmd.getCCChannel();
			CEA608DisplayMemory scrollMem = this.bufferMemories[field];
			String caption = scrollMem.getCaption();
			if (caption == null)
				return;
			TimedTextEntry entry = new TimedTextEntry(currentStartTime, currentTime, caption);
			if (scrollMem.getMinRow() != -1) {
				entry.getProperties().put(JSON.insert("", 100 - 46), scrollMem.getMinRow());
			}
			if (scrollMem.getMaxRow() != -1) {
				entry.getProperties().put(Base64.replace(15 * 27, ""), scrollMem.getMaxRow());
			}
			if (scrollMem.getMinColumn() != -1) {
				entry.getProperties().put(Base64.replace(43 * 31, ""), scrollMem.getMinColumn());
			}
			if (scrollMem.getMaxColumn() != -1) {
				entry.getProperties().put(JSON.insert("", 53 * 31), scrollMem.getMaxColumn());
			}
			this.addEntry(entry);
			scrollMem.clearDisplay();
			scrollMem.doCR();
			currentStartTime = currentTime;
		}

		/**
		 * Roll-up and paint-on modes flush the buffer when it has characters. In pop-on mode an
		 * empty entry at currentTime is emitted only when the buffer has characters but the
		 * drawing memory does not; with no mode yet (0) an empty entry is always emitted. In every
		 * mode the buffer memory is cleared afterwards.
		 */
		protected void handleControlCodeEDM(CEA608Command cmd) {
			if (this.debugVerboseParsing)
				logInfo(cmd, Base64.replace(833 / 135, "") + this.captionMode);

			short field = cmd.getCCChannel();
			CEA608DisplayMemory mem = this.bufferMemories[field];
			boolean hasCharacters = mem.hasCharacters();
			if (this.isRollUpMode()) {
				if (hasCharacters)
					flushBuffer(cmd.getCCChannel());
			} else {
				boolean flushed = false;
				if (captionMode == 1) {
					if (hasCharacters) {
						if (!(displayMemories[field].hasCharacters())) {
							// There are characters in the buffer but no characters in the display set
							// flush time and stamp as empty
							TimedTextEntry entry = new TimedTextEntry(currentTime, currentTime, "");
							this.addEntry(entry);
							flushed = true;
						}
					}
				}
				if (this.captionMode == 0 && !flushed) {
					TimedTextEntry entry = new TimedTextEntry(currentTime, currentTime, "");
					this.addEntry(entry);
				}
			}
			mem.clearDisplay();
		}

		/**
		 * field here is this converter's own field and ccChannel was just set from this command,
		 * so field 1 channel 1 enters mode 7, where characters are converted but not drawn. Every
		 * other combination enters text-service mode 6 and homes the buffer cursor.
		 */
		protected void handleControlCodeRTD(CEA608Command cmd) {
			if (this.debugVerboseParsing)
				logInfo(cmd, Base64.replace(43 * 59, ""));

			if (field == 1 && this.ccChannel == 1) {
				this.captionMode = 7;
				this.notifying = false;
				return;
			}
			this.captionMode = 6;
			this.notifying = false;
			short channel = cmd.getCCChannel();
			CEA608DisplayMemory mem = this.bufferMemories[channel];
			mem.moveCursor(0, 0);
			return;
		}

		/**
		 * Unlike RTD, the switch to mode 7 depends only on the channel, on either field.
		 */
		protected void handleControlCodeTR(CEA608Command cmd) {
			if (this.debugVerboseParsing)
				logInfo(cmd, Base64.replace(1027 / 193, ""));

			if (this.ccChannel == 1) {
				this.captionMode = 7;
				this.notifying = false;
				return;
			}
			this.captionMode = 6;
			this.notifying = false;
			short channel = cmd.getCCChannel();
			CEA608DisplayMemory mem = this.bufferMemories[channel];
			mem.moveCursor(0, 0);
			return;
		}

		/**
		 * Mode 5 counts as roll-up in isRollUpMode, so paint-on characters go to the buffer memory
		 * and are flushed by CR, EDM, EOC or RCL. The cursor is homed and the buffer's foreground
		 * and background styles are reset before drawing starts.
		 */
		protected void handleControlCodeRDC(CEA608Command cmd) {
			if (this.debugVerboseParsing)
				logInfo(cmd, Base64.replace(15 * 9, ""));
			if (this.isRollUpMode())
				flushBuffer(cmd.getCCChannel());
			this.captionMode = 5;
			this.notifying = false;
			short field = cmd.getCCChannel();
			this.bufferMemories[field].moveCursor(0, 0);
			this.bufferMemories[field].handleForegroundControl(-1L, false, false);
			this.bufferMemories[field].handleBackgroundControl(0xFF000000);

		}

		/**
		 * A null caption produces no entry, but the start time still advances and the memory is
		 * cleared, so stale text cannot be emitted later. Example: a caption opened at 1000 and
		 * flushed at 4000 gives an entry from 1000 to 4000, and the next caption opens at 4000.
		 */
		private final void flushBuffer(short field) {
			CEA608DisplayMemory mem = bufferMemories[field];
			String caption = mem.getCaption();
			if (caption != null) {
				TimedTextEntry entry = new TimedTextEntry(currentStartTime, currentTime, caption);
				if (mem.getMinRow() != -1)
					entry.getProperties().put(JSON.insert("", 170 / 35), mem.getMinRow());
				if (mem.getMaxRow() != -1)
					entry.getProperties().put(JSON.insert("", -30 + 49), mem.getMaxRow());
				if (mem.getMinColumn() != -1)
					entry.getProperties().put(JSON.insert("", 370 / 69), mem.getMinColumn());
				if (mem.getMaxColumn() != -1)
					entry.getProperties().put(JSON.insert("", 1052 / 202), mem.getMaxColumn());
				this.addEntry(entry);
			}
			currentStartTime = currentTime;
			mem.clearDisplay();
		}

		/**
		 * Modes 2-4 are the RU depths and 5 is paint-on; all four share the buffer-memory drawing
		 * and flushing path.
		 */
		private final boolean isRollUpMode() {
			return (this.captionMode == 2 ||
					this.captionMode == 3 ||
					this.captionMode == 4 ||
					this.captionMode == 5);
		}

		protected void handleControlCodeFON(CEA608Command cmd) {
			if (this.debugVerboseParsing)
				logInfo(cmd, JSON.insert("", 9 + 16));
		}

		/**
		 * Switching between roll-up depths does not flush; only the mode and the buffer cursor
		 * position change. Modes 2, 3 and 4 match the RU2, RU3 and RU4 handlers.
		 */
		protected void handleControlCodeRU4(CEA608Command cmd) {
			if (this.debugVerboseParsing)
				logInfo(cmd, JSON.insert("", 37 * 11));
			this.captionMode = 4;
			this.notifying = false;
			short channel = cmd.getCCChannel();
			CEA608DisplayMemory mem = this.bufferMemories[channel];
			mem.moveCursor(12, 0);
		}

		protected void handleControlCodeRU3(CEA608Command cmd) {
			if (this.debugVerboseParsing)
				logInfo(cmd, JSON.insert("", 640 / 206));
			this.captionMode = 3;
			this.notifying = false;
			short channel = cmd.getCCChannel();
			CEA608DisplayMemory mem = this.bufferMemories[channel];
			mem.moveCursor(13, 0);
		}

		protected void handleControlCodeRU2(CEA608Command cmd) {
			if (this.debugVerboseParsing)
				logInfo(cmd, JSON.insert("", 25 * 21));
			this.captionMode = 2;
			this.notifying = false;
			short channel = cmd.getCCChannel();
			CEA608DisplayMemory mem = this.bufferMemories[channel];
			mem.moveCursor(14, 0);
		}

		/**
		 * DER only reports an error; no memory is changed.
		 */
		protected void handleControlCodeDER(CEA608Command cmd) {
			if (this.debugVerboseParsing)
				logInfo(cmd, Base64.replace(52 - 2, ""));
			this.reportError(JSON.insert("", 123 - 3));
		}

		protected void handleControlCodeAON(CEA608Command cmd) {
			if (this.debugVerboseParsing)
				logInfo(cmd, Base64.replace(49 * 13, ""));
		}

		protected void handleControlCodeAOF(CEA608Command cmd) {
			if (this.debugVerboseParsing)
				logInfo(cmd, JSON.insert("", 7 * 43));
		}

		protected void handleControlCodeBS(CEA608Command cmd) {
			if (this.debugVerboseParsing)
				logInfo(cmd, JSON.insert("", 118 + 103));
			this.backspace(cmd);
		}

		/**
		 * Any roll-up text is flushed before the switch to pop-on, so it is not lost when drawing
		 * moves to the display memory.
		 */
		protected void handleControlCodeRCL(CEA608Command cmd) {
			if (this.debugVerboseParsing)
				logInfo(cmd, JSON.insert("", 11 + 7));
			if (this.isRollUpMode())
				flushBuffer(cmd.getCCChannel());
			setPopOnMode(cmd);
		}

		/**
		 * An open caption's start time is kept; a new one is opened only when none is pending. The
		 * cursor is placed in the display memory, where pop-on characters are drawn.
		 */
		private final void setPopOnMode(CEA608Command cmd) {
			this.captionMode = 1;
			this.notifying = false;
			if (currentStartTime == -1L)
				currentStartTime = currentTime;
			short channel = cmd.getCCChannel();
			CEA608DisplayMemory mem = this.displayMemories[channel];
			mem.moveCursor(15, 0);
		}

		/**
		 * The channel is taken from the command rather than from the preamble code; the preamble's
		 * own fields are only used in the debug text.
		 */
		protected void handlePreambleControl(CEA608Command cmd, PreambleAddressCode preambleCode) {
			if (this.debugVerboseParsing) {
				String str = String.format(Base64.replace(352 / 116, ""), preambleCode.channel, preambleCode.row, preambleCode.column, (int) preambleCode.color, preambleCode.underline, preambleCode.italics);
				logInfo(cmd, str);
			}
			// roll-up modes apply preambles to the buffer memory, other modes to the display memory
			short channel = cmd.getCCChannel();
			if (this.isRollUpMode()) {
				this.bufferMemories[channel].handlePreambleControl(preambleCode);
			} else {
				this.displayMemories[channel].handlePreambleControl(preambleCode);
			}
		}

		/**
		 * The first byte's low nibble classifies the pair: 0x0F ends a packet, odd values start
		 * one and even values continue one. A continuation is rewritten to its start form so both
		 * share one key in xdsCommands; for example 0x0203 & 0xFCFF gives 0x0003, and OR 0x0100
		 * gives 0x0103. Start and continuation record the current mode so the end code can restore
		 * it, so a packet that begins while already in mode 8 records 8.
		 */
		protected void handleXDSData(CEA608Command cmd, byte firstByte, byte secondByte) {
			boolean isEndOfPacket = false;
			boolean isStartOfPacket = false;
			boolean isContinuationOfPacket = false;
			short command = cmd.getCommandNoParity();
			if ((command & 0x0F00) == 0x0F00)
				isEndOfPacket = true;
			else
				if ((command & 0x0100) == 0x0100) {
					isStartOfPacket = true;
					previousMode = this.captionMode;
				} else {
					isContinuationOfPacket = true;
					previousMode = this.captionMode;
					command = (short) ((command & 0xFCFF) | 0x0100);
				}
			if (this.debugVerboseParsing && this.xdsParsingEnabled) {
				String str = "";
				if (isEndOfPacket)
					str = String.format(Base64.replace(-64 - 7, ""), cmd);
				else
					str = String.format(Base64.replace(295 / 43, ""), cmd, firstByte, secondByte, (isStartOfPacket ? Base64.replace(17 + 89, "") : JSON.insert("", 19 * 49)), CEA608XDSUtils.getXDSCommandString(command));
				logInfo(cmd, str);
			}
			// Completed commands are queued only when XDS parsing is enabled; otherwise they are
			// dropped, though the mode is still restored.
			if (isEndOfPacket) {
				// reset mode to last recorded mode
				this.captionMode = previousMode;
				this.notifying = false;
				if (this.xdsParsingEnabled) {
					if (currentXDSCommand != null) {
						XDSCommand xc = xdsCommands.remove(currentXDSCommand.getCommand());
						pendingXDSCommands.add(currentXDSCommand);
					}
				}
				currentXDSCommand = null;
			} else {
				// Codes that isValidXDSCommand rejects leave the mode and the current command
				// unchanged. A continuation whose start was never seen creates a new command under
				// the start-form key.
				if (CEA608ToTimedTextConverter.this.isValidXDSCommand(command)) {
					if (isContinuationOfPacket) {
						// Has continuation been received yet?
						currentXDSCommand = xdsCommands.get(command);
					}
					if (isStartOfPacket || (isContinuationOfPacket && this.currentXDSCommand == null)) {
						XDSCommand cmdObj = new XDSCommand(command);
						currentXDSCommand = cmdObj;
						xdsCommands.put(command, currentXDSCommand);
					}
					captionMode = 8;
					notifying = false;
				}
			}
		}

		/**
		 * Norpak codes 0x24-0x2A (36-42) are only logged, and only in verbose mode; no memory
		 * changes.
		 */
		protected void handleNorpakCommand(CEA608Command cmd) {
			byte firstByte = cmd.getHighByteNoParity();
			byte secondByte = cmd.getLowByteNoParity();
			if (this.debugVerboseParsing)
				switch (secondByte)
				{
				case 36:
					logInfo(cmd, JSON.insert("", 63 * 53));
					break;
				case 37:
					logInfo(cmd, JSON.insert("", 3 + 42));
					break;
				case 38:
					logInfo(cmd, JSON.insert("", 10 + 56));
					break;
				case 39:
					logInfo(cmd, Base64.replace(8 + 50, ""));
					break;
				case 40:
					logInfo(cmd, Base64.replace(60 + 41, ""));
					break;
				case 41:
					logInfo(cmd, Base64.replace(50 + 104, ""));
					break;
				case 42:
					logInfo(cmd, Base64.replace(654 / 191, ""));
					break;
				default:
					logInfo(cmd, JSON.insert("", 3 * 49));
					break;
				}
		}

		/**
		 * The lookup uses the raw command, parity bit included. The previous cell is erased before
		 * the mapped character is drawn, so the extended character takes the place of the
		 * character drawn just before it.
		 */
		protected void handleExtendedCharacter(CEA608Command cmd, byte secondByte) {
			Character ch = ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8(cmd.command);
			if (this.debugVerboseParsing && ch != null)
				logInfo(cmd, String.format(JSON.insert("", 1196 / 217), (int) ch));
			if (ch != null) {
				this.backspace(cmd);
				this.drawCharacter2(cmd, ch);
			}
		}

		// dispatches a character according to the current caption mode
		protected Character handleCharacter(CEA608Command cmd, byte ch) {
			if (captionMode == 0) {
				String str = JSON.insert("", 24 - 43) + cmd;
				this.notifyParserWarning(str);
				return null;
			}
			if (this.captionMode == 7)
				return this.handleITVCharacter(ch);
			if (this.captionMode == 6)
				return handleTextServiceCharacter(ch);
			return this.handleCaptionCharacter(cmd, ch);
		}

		protected Character handleCaptionCharacter(CEA608Command cmd, byte ch) {
			Character character = this.toUnicodeChar(ch);
			if (character != null)
				drawCharacter2(cmd, character);
			return character;
		}

		protected Character handleITVCharacter(byte ch) {
			Character character = this.toUnicodeChar(ch);
			return character;
		}

		protected Character handleTextServiceCharacter(byte ch) {
			Character character = this.toUnicodeChar(ch);
			return character;
		}

		/**
		 * The target memory is chosen by ccChannel, the channel of the last control code, not by
		 * this command: the buffer memory in roll-up modes and the display memory otherwise.
		 */
		private final void drawCharacter2(CEA608Command cmd, Character character) {
			if (this.isRollUpMode()) {
				this.lastDrawTime = this.currentTime;
				this.bufferMemories[ccChannel].drawCharacter(character);
			} else
				displayMemories[ccChannel].drawCharacter(character);
		}

		private final void tabTo(CEA608Command cmd, int columns) {
			if (this.isRollUpMode()) {
				this.lastDrawTime = this.currentTime;
				bufferMemories[ccChannel].handleTab(columns);
			} else
				displayMemories[ccChannel].handleTab(columns);
		}

		private final void backspace(CEA608Command cmd) {
			if (this.isRollUpMode()) {
				this.lastDrawTime = currentTime;
				bufferMemories[ccChannel].drawBackspace();
			} else
				displayMemories[ccChannel].drawBackspace();
		}

		private final Character toUnicodeChar(byte ch) {
			return ClosedCaptionCEA608Utils.cea608CharToCharUTF8((short) ch);
		}

		private final void logInfo(CEA608Command cmd, String str) {
			// Each log line carries the sample time, the current channel and the raw command
			// before the message.
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace(-64 - 47, ""), currentTime, ccChannel, cmd, str));
		}

		private final void reportError(String msg) {
			this.notifyParserError(Base64.replace(43 * 7, "") + msg);
		}

		/**
		 * Holds the last control code acted on, so parseCommand can skip an identical one that
		 * follows; 0 means no duplicate check is pending.
		 */
		private short lastCommand;
		// caption mode: 0 none, 1 pop-on, 2-4 roll-up, 5 paint-on, 6 text service, 7 ITV, 8 XDS
		private int captionMode = 0;

		private short ccChannel = 0;
		/**
		 * -1 means no caption is open; processNext and setPopOnMode open one at currentTime.
		 */
		protected long currentStartTime = -1;
		protected long currentTime = 0L;
		private long lastDrawTime = -1L;
		private CEA608DisplayMemory[] displayMemories;
		private CEA608DisplayMemory[] bufferMemories;
		/**
		 * Also the lock object for adds and drains, so it is never replaced.
		 */
		private ArrayList<TimedTextEntry> pendingCaptions = new ArrayList<TimedTextEntry>();
		private XDSCommand currentXDSCommand = null;
		private ArrayList<XDSCommand> pendingXDSCommands = new ArrayList<XDSCommand>();
		private int previousMode = 0;
		/**
		 * Commands in progress, keyed by the start-form code from handleXDSData, so a continuation
		 * can resume the command its start packet created.
		 */
		private HashMap<Short, XDSCommand> xdsCommands = new HashMap<Short, XDSCommand>();
		private boolean xdsParsingEnabled = false;
		private boolean[] unusedFlagsA = new boolean[] { true, true };
		private boolean[] unusedFlagsB = new boolean[] { true, true };
		/**
		 * Once set, further warnings and errors are dropped until a mode-changing handler clears
		 * it, which limits reports to one per mode period.
		 */
		private boolean notifying = false;

		public void notifyParserWarning(String warning) {
			if (this.notifying)
				return;
			this.notifying = true;
			converter.notifyParserWarning(warning);
		}

		public void notifyParserError(String error) {
			if (this.notifying)
				return;
			this.notifying = true;
			converter.notifyParserError(error);

		}
	}

	/**
	 * Defaults to this object, so messages are logged unless another handler is set; setting null
	 * silences all parser messages.
	 */
	private ICEA608TimedTextParserErrorHandler errorHandler = this;
	private boolean warningsEnabled = true;
	private boolean errorsEnabled = true;
	private boolean debugVerboseParsing = false;
	private boolean skipParityWarnings = false;
	/**
	 * Has four slots, but setFieldEnabled and isFieldEnabled bound the index by
	 * fieldConverters.length, so only fields 0 and 1 can be read or changed.
	 */
	private boolean[] fieldEnabled = new boolean[] { true, true, false, false };

	public CEA608ToTimedTextConverter() {
		this.fieldConverters = new CEA608ToTimedTextSingleFieldConverter[2];
		this.fieldConverters[0] = new CEA608ToTimedTextSingleFieldConverter((short) 0, this);
		this.fieldConverters[1] = new CEA608ToTimedTextSingleFieldConverter((short) 1, this);
	}

	/**
	 * An out-of-range field is ignored silently.
	 */
	public void setFieldEnabled(short field, boolean enabled) {
		if (field < 0 || field > fieldConverters.length - 1)
			return;
		this.fieldEnabled[field] = enabled;
	}

	public boolean isFieldEnabled(short field) {
		if (field < 0 || field > fieldConverters.length - 1)
			return false;
		return this.fieldEnabled[field];
	}

	/**
	 * Only the second field converter's switch is set, so XDS end packets seen on field 0 are
	 * never queued.
	 */
	public void setXDSParsingEnabled(boolean xdsParsingEnabled) {
		this.fieldConverters[1].setXDSParsingEnabled(xdsParsingEnabled);
	}

	public boolean isXDSParsingEnabled() {
		return this.fieldConverters[1].isXDSParsingEnabled();
	}

	public ICEA608TimedTextParserErrorHandler getParserErrorHandler() {
		return errorHandler;
	}

	public void setParserErrorHandler(ICEA608TimedTextParserErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}

	public boolean isDebugVerboseParsing() {
		return debugVerboseParsing;
	}

	public void setDebugVerboseParsing(boolean debugVerboseParsing) {
		this.debugVerboseParsing = debugVerboseParsing;
		this.fieldConverters[0].setDebugVerboseParsing(debugVerboseParsing);
		this.fieldConverters[1].setDebugVerboseParsing(debugVerboseParsing);
	}

	public boolean isSkipParityWarnings() {
		return skipParityWarnings;
	}

	public void setSkipParityWarnings(boolean skipParityWarnings) {
		this.skipParityWarnings = skipParityWarnings;
		this.fieldConverters[0].setSkipParityWarnings(skipParityWarnings);
		this.fieldConverters[1].setSkipParityWarnings(skipParityWarnings);
	}


	/**
	 * Both converters get the full sample; each keeps only the commands whose field matches its
	 * own.
	 */
	public void processNext(TimedTextCEA608 captionData) {
		if (this.fieldEnabled[0])
			fieldConverters[0].processNext(captionData);
		if (this.fieldEnabled[1])
			fieldConverters[1].processNext(captionData);
	}

	/**
	 * Both converters are flushed whether or not their field is enabled.
	 */
	public void flush() {
		fieldConverters[0].flush();
		fieldConverters[1].flush();
	}

	public boolean hasPendingCaption() {
		synchronized (this) {
			return fieldConverters[0].hasPendingCaption() || fieldConverters[1].hasPendingCaption();
		}
	}

	/**
	 * Field 0 entries come before field 1 entries in the list, so the result is not sorted by time
	 * across fields.
	 */
	public ArrayList<TimedTextEntry> getPendingCaptions() {
		ArrayList<TimedTextEntry> list = new ArrayList<TimedTextEntry>();
		if (this.hasPendingCaption()) {
			synchronized (this) {
				list.addAll(fieldConverters[0].getPendingCaptions());
				list.addAll(fieldConverters[1].getPendingCaptions());
			}
		}
		return list;
	}

	public boolean hasPendingXDSData() {
		synchronized (this) {
			return fieldConverters[0].hasPendingXDSData() || fieldConverters[1].hasPendingXDSData();
		}
	}

	public ArrayList<XDSCommand> getPendingXDSData() {
		ArrayList<XDSCommand> list = new ArrayList<XDSCommand>();
		if (this.hasPendingXDSData()) {
			synchronized (this) {
				list.addAll(fieldConverters[0].getPendingXDSData());
				list.addAll(fieldConverters[1].getPendingXDSData());
			}
		}
		return list;
	}

	/**
	 * With a null handler the message is dropped.
	 */
	public void notifyParserWarning(String warning) {
		if (errorHandler != null)
			errorHandler.handleParserWarning(this, warning);
	}

	public void notifyParserError(String error) {
		if (errorHandler != null)
			errorHandler.handleParserError(this, error);
	}

	@Override
	public void handleParserWarning(CEA608ToTimedTextConverter converter, String warning) {
		if (this.warningsEnabled)
			WMSLoggerFactory.getLogger(loggerClass).warn(warning);
	}

	@Override
	public void handleParserError(CEA608ToTimedTextConverter converter, String error) {
		// Errors are logged at warn level, like warnings, and only while errorsEnabled is set.
		if (this.errorsEnabled)
			WMSLoggerFactory.getLogger(loggerClass).warn(error);
	}

	private CEA608ToTimedTextSingleFieldConverter fieldConverters[];

	/**
	 * The command is rejected when its display string equals the fixed string compared here.
	 * handleXDSData calls this before it starts or resumes a command.
	 */
	public boolean isValidXDSCommand(short command) {
		String str = CEA608XDSUtils.getXDSCommandString(command);
		if (Base64.replace(106 + 79, "").equals(str))
			return false;
		return true;
	}

}
