/*
 * Maps XDS numeric codes found in CEA-608 caption data to strings. The short constants hold
 * two-byte command codes and one-byte program type codes from 0x20 to 0x7F. In a command code the
 * high byte groups the codes (0x01, 0x03, 0x05, 0x07, 0x09) and the low byte picks an entry.
 * getXDSCommandString clears bit 7 of both bytes before its switch, while getProgamTypeAsString
 * switches on the raw value. Each case returns the string from a call to Base64.replace or
 * JSON.insert with a constant integer, and codes with no case go to a default call. The class
 * holds no state of its own.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * All members are static, so the class is used through its name without creating an instance.
 */
public class CEA608XDSUtils {

	// XDS Field Packet Class Types
	public static final short CMD_CURRENT_PROGRAM_ID = 0x0101;
	public static final short CMD_CURRENT_SHOW_LENGTH = 0x0102;
	public static final short CMD_CURRENT_PROGRAM_NAME = 0x0103;
	public static final short CMD_CURRENT_PROGRAM_TYPE = 0x0104;
	public static final short CMD_CURRENT_CONTENT_ADVISORY = 0x0105;

	/**
	 * Low bytes 0x06 to 0x09 continue the 0x01 group; 0x0A and 0x0B have no constant, so a code
	 * such as 0x010A reaches the default branch of getXDSCommandString.
	 */
	public static final short CMD_CURRENT_AUDIO_SERVICES = 0x0106;

	public static final short CMD_CURRENT_CAPTION_SERVICES = 0x0107;

	public static final short CMD_CURRENT_COPY_CONTROL = 0x0108;

	public static final short CMD_CURRENT_RESERVED = 0x0109;

	/**
	 * The composite packets skip from low byte 0x09 to 0x0C, and 0x0E and 0x0F are also unassigned
	 * before the description rows begin at 0x10.
	 */
	public static final short CMD_CURRENT_COMPOSITE_PACKET_1 = 0x010C;

	public static final short CMD_CURRENT_COMPOSITE_PACKET_2 = 0x010D;

	/**
	 * The eight description rows use consecutive low bytes 0x10 through 0x17, so row n is 0x010F +
	 * n (row 1 is 0x0110, row 8 is 0x0117); a masked code of 0x0118 or above in this group has no
	 * case.
	 */
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_1 = 0x0110;

	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_2 = 0x0111;

	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_3 = 0x0112;

	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_4 = 0x0113;

	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_5 = 0x0114;

	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_6 = 0x0115;

	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_7 = 0x0116;

	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_8 = 0x0117;

	/**
	 * The 0x03 group repeats the 0x01 group's low bytes exactly, so each CMD_CURRENT_ constant and
	 * its CMD_FUTURE_ twin differ only by 0x0200, for example 0x0101 and 0x0301, or 0x0117 and
	 * 0x0317.
	 */
	public static final short CMD_FUTURE_PROGRAM_ID = 0x0301;

	public static final short CMD_FUTURE_SHOW_LENGTH = 0x0302;

	public static final short CMD_FUTURE_PROGRAM_NAME = 0x0303;

	public static final short CMD_FUTURE_PROGRAM_TYPE = 0x0304;

	public static final short CMD_FUTURE_CONTENT_ADVISORY = 0x0305;

	public static final short CMD_FUTURE_AUDIO_SERVICES = 0x0306;

	public static final short CMD_FUTURE_CAPTION_SERVICES = 0x0307;

	public static final short CMD_FUTURE_COPY_CONTROL = 0x0308;

	public static final short CMD_FUTURE_RESERVED = 0x0309;

	public static final short CMD_FUTURE_COMPOSITE_PACKET_1 = 0x030C;

	public static final short CMD_FUTURE_COMPOSITE_PACKET_2 = 0x030D;

	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_1 = 0x0310;

	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_2 = 0x0311;

	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_3 = 0x0312;

	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_4 = 0x0313;

	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_5 = 0x0314;

	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_6 = 0x0315;

	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_7 = 0x0316;

	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_8 = 0x0317;

	/**
	 * The 0x05 group stops at low byte 0x04, so 0x0505 and every later low byte in this group go
	 * to the default branch.
	 */
	public static final short CMD_CHANNEL_NETWORK_NAME = 0x0501;

	public static final short CMD_CHANNEL_CALL_LETTERS = 0x0502;

	public static final short CMD_CHANNEL_TAPE_DELAY = 0x0503;

	public static final short CMD_CHANNEL_TSID = 0x0504;

	/**
	 * The 0x07 group has two separate runs, low bytes 0x01 to 0x04 and 0x40 to 0x43; masked codes
	 * from 0x0705 to 0x073F have no case.
	 */
	public static final short CMD_MISC_TIME_OF_DAY = 0x0701;

	public static final short CMD_MISC_IMPULSE_CAPTURE_ID = 0x0702;

	public static final short CMD_MISC_SUPPLEMENTAL_DATA_LOCATION = 0x0703;

	public static final short CMD_MISC_LOCAL_TIMEZONE_AND_DST = 0x0704;

	public static final short CMD_MISC_OOB_CHANNEL_INFO = 0x0740;

	public static final short CMD_MISC_CHANNEL_MAP_POINTER = 0x0741;

	public static final short CMD_MISC_CHANNEL_MAP_HEADER_PACKET = 0x0742;

	public static final short CMD_MISC_CHANNEL_MAP_PACKET = 0x0743;

	/**
	 * The 0x09 group holds only two codes, 0x0901 and 0x0902.
	 */
	public static final short CMD_PUBLIC_SERVICE_NWS_CODE = 0x0901;

	public static final short CMD_PUBLIC_SERVICE_NWS_MESSAGE = 0x0902;

	// XDS program type codes
	public static final short PROGRAM_TYPE_EDUCATION = 0x20;
	/**
	 * The first seven program type codes run from 0x20 to 0x26 without a break.
	 */
	public static final short PROGRAM_TYPE_ENTERTAINMENT = 0x21;
	public static final short PROGRAM_TYPE_MOVIE = 0x22;
	public static final short PROGRAM_TYPE_NEWS = 0x23;
	public static final short PROGRAM_TYPE_RELIGIOUS = 0x24;
	public static final short PROGRAM_TYPE_SPORTS = 0x25;
	public static final short PROGRAM_TYPE_OTHER = 0x26;

	/**
	 * From 0x27 the codes rise by one per constant up to 0x7F. Together with the seven above,
	 * every value from 0x20 to 0x7F, 96 in all, has exactly one constant.
	 */
	public static final short PROGRAM_TYPE_ACTION = 0x27;
	public static final short PROGRAM_TYPE_ADVERTISEMENT = 0x28;
	public static final short PROGRAM_TYPE_ANIMATED = 0x29;
	public static final short PROGRAM_TYPE_ANTHOLOGY = 0x2A;
	public static final short PROGRAM_TYPE_AUTOMOBILE = 0x2B;
	public static final short PROGRAM_TYPE_AWARDS = 0x2C;
	public static final short PROGRAM_TYPE_BASEBALL = 0x2D;
	public static final short PROGRAM_TYPE_BASKETBALL = 0x2E;
	public static final short PROGRAM_TYPE_BULLETIN = 0x2F;
	public static final short PROGRAM_TYPE_BUSINESS = 0x30;
	public static final short PROGRAM_TYPE_CLASSICAL = 0x31;
	public static final short PROGRAM_TYPE_COLLEGE = 0x32;
	public static final short PROGRAM_TYPE_COMBAT = 0x33;
	public static final short PROGRAM_TYPE_COMEDY = 0x34;
	public static final short PROGRAM_TYPE_COMMENTARY = 0x35;
	public static final short PROGRAM_TYPE_CONCERT = 0x36;
	public static final short PROGRAM_TYPE_CONSUMER = 0x37;
	public static final short PROGRAM_TYPE_CONTEMPORARY = 0x38;
	public static final short PROGRAM_TYPE_CRIME = 0x39;
	public static final short PROGRAM_TYPE_DANCE = 0x3A;
	public static final short PROGRAM_TYPE_DOCUMENTARY = 0x3B;
	public static final short PROGRAM_TYPE_DRAMA = 0x3C;
	public static final short PROGRAM_TYPE_ELEMENTARY = 0x3D;
	public static final short PROGRAM_TYPE_EROTICA = 0x3E;
	public static final short PROGRAM_TYPE_EXERCISE = 0x3F;
	public static final short PROGRAM_TYPE_FANTASY = 0x40;
	public static final short PROGRAM_TYPE_FARM = 0x41;
	public static final short PROGRAM_TYPE_FASHION = 0x42;
	public static final short PROGRAM_TYPE_FICTION = 0x43;
	public static final short PROGRAM_TYPE_FOOD = 0x44;
	public static final short PROGRAM_TYPE_FOOTBALL = 0x45;
	public static final short PROGRAM_TYPE_FOREIGN = 0x46;
	public static final short PROGRAM_TYPE_FUND_RAISER = 0x47;
	public static final short PROGRAM_TYPE_GAME_QUIZ = 0x48;
	public static final short PROGRAM_TYPE_GARDEN = 0x49;
	public static final short PROGRAM_TYPE_GOLF = 0x4A;
	public static final short PROGRAM_TYPE_GOVERNMENT = 0x4B;
	public static final short PROGRAM_TYPE_HEALTH = 0x4C;
	public static final short PROGRAM_TYPE_HIGH_SCHOOL = 0x4D;
	public static final short PROGRAM_TYPE_HISTORY = 0x4E;
	public static final short PROGRAM_TYPE_HOBBY = 0x4F;
	public static final short PROGRAM_TYPE_HOCKEY = 0x50;
	public static final short PROGRAM_TYPE_HOME = 0x51;
	public static final short PROGRAM_TYPE_HORROR = 0x52;
	public static final short PROGRAM_TYPE_INFORMATION = 0x53;
	public static final short PROGRAM_TYPE_INSTRUCTION = 0x54;
	public static final short PROGRAM_TYPE_INTERNATIONAL = 0x55;
	public static final short PROGRAM_TYPE_INTERVIEW = 0x56;
	public static final short PROGRAM_TYPE_LANGUAGE = 0x57;
	public static final short PROGRAM_TYPE_LEGAL = 0x58;
	public static final short PROGRAM_TYPE_LIVE = 0x59;
	public static final short PROGRAM_TYPE_LOCAL = 0x5A;
	public static final short PROGRAM_TYPE_MATH = 0x5B;
	public static final short PROGRAM_TYPE_MEDICAL = 0x5C;
	public static final short PROGRAM_TYPE_MEETING = 0x5D;
	public static final short PROGRAM_TYPE_MILITARY = 0x5E;
	public static final short PROGRAM_TYPE_MINISERIES = 0x5F;
	public static final short PROGRAM_TYPE_MUSIC = 0x60;
	public static final short PROGRAM_TYPE_MYSTERY = 0x61;
	public static final short PROGRAM_TYPE_NATIONAL = 0x62;
	public static final short PROGRAM_TYPE_NATURE = 0x63;
	public static final short PROGRAM_TYPE_POLICE = 0x64;
	public static final short PROGRAM_TYPE_POLITICS = 0x65;
	public static final short PROGRAM_TYPE_PREMIER = 0x66;
	public static final short PROGRAM_TYPE_PRERECORDED = 0x67;
	public static final short PROGRAM_TYPE_PRODUCT = 0x68;
	public static final short PROGRAM_TYPE_PROFESSIONAL = 0x69;
	public static final short PROGRAM_TYPE_PUBLIC = 0x6A;
	public static final short PROGRAM_TYPE_RACING = 0x6B;
	public static final short PROGRAM_TYPE_READING = 0x6C;
	public static final short PROGRAM_TYPE_REPAIR = 0x6D;
	public static final short PROGRAM_TYPE_REPEAT = 0x6E;
	public static final short PROGRAM_TYPE_REVIEW = 0x6F;
	public static final short PROGRAM_TYPE_ROMANCE = 0x70;
	public static final short PROGRAM_TYPE_SCIENCE = 0x71;
	public static final short PROGRAM_TYPE_SERIES = 0x72;
	public static final short PROGRAM_TYPE_SERVICE = 0x73;
	public static final short PROGRAM_TYPE_SHOPPING = 0x74;
	public static final short PROGRAM_TYPE_SOAP_OPERA = 0x75;
	public static final short PROGRAM_TYPE_SPECIAL = 0x76;
	public static final short PROGRAM_TYPE_SUSPENSE = 0x77;
	public static final short PROGRAM_TYPE_TALK = 0x78;
	public static final short PROGRAM_TYPE_TECHNICAL = 0x79;
	public static final short PROGRAM_TYPE_TENNIS = 0x7A;
	public static final short PROGRAM_TYPE_TRAVEL = 0x7B;
	public static final short PROGRAM_TYPE_VARIETY = 0x7C;
	public static final short PROGRAM_TYPE_VIDEO = 0x7D;
	public static final short PROGRAM_TYPE_WEATHER = 0x7E;
	public static final short PROGRAM_TYPE_WESTERN = 0x7F;

	/*
	 * Strips the parity bit of both bytes before looking up the command name.
	 */
	public static String getXDSCommandString(short codeType) {
		// The mask 0x7f7f keeps the low seven bits of each byte. For example, 0x8383, which is a
		// negative short, becomes 0x0303 and matches CMD_FUTURE_PROGRAM_NAME. The result always
		// lies between 0 and 0x7F7F, so it fits a short as a positive value and the cast cannot
		// change it. Because the parameter itself is reassigned, any code added below this line
		// sees only the masked value.
		codeType = (short) (codeType & 0x7f7f);

		// Case labels must be distinct compile-time constants. Giving two CMD_ constants the same
		// value therefore makes this switch fail to compile rather than letting one case hide the
		// other.
		switch (codeType) {
		case CMD_CURRENT_PROGRAM_ID:
			// Each branch returns at once, so no case falls through into the next. The two helpers
			// take their int and empty-string arguments in opposite orders, Base64.replace(int,
			// String) and JSON.insert(String, int). A case that is changed to use the other helper
			// must swap the argument order too.
			return Base64.replace(1686 / 254, "");
		case CMD_CURRENT_SHOW_LENGTH:
			return JSON.insert("", 57 * 15);
		case CMD_CURRENT_PROGRAM_NAME:
			return JSON.insert("", 85 + 100);
		case CMD_CURRENT_PROGRAM_TYPE:
			return Base64.replace(17 * 47, "");
		case CMD_CURRENT_CONTENT_ADVISORY:
			return Base64.replace(29 * 37, "");
		case CMD_CURRENT_AUDIO_SERVICES:
			return Base64.replace(1406 / 208, "");
		case CMD_CURRENT_CAPTION_SERVICES:
			return JSON.insert("", -34 + 75);
		case CMD_CURRENT_COPY_CONTROL:
			return Base64.replace(-2 - 28, "");
		case CMD_CURRENT_RESERVED:
			return JSON.insert("", 21 + 28);
		case CMD_CURRENT_COMPOSITE_PACKET_1:
			return JSON.insert("", 49 - 31);
		case CMD_CURRENT_COMPOSITE_PACKET_2:
			return Base64.replace(2 - -38, "");
		case CMD_CURRENT_PROGRAM_DESC_ROW_1:
			return JSON.insert("", 767 / 148);
		case CMD_CURRENT_PROGRAM_DESC_ROW_2:
			return JSON.insert("", 15 - 56);
		case CMD_CURRENT_PROGRAM_DESC_ROW_3:
			return Base64.replace(123 - 59, "");
		case CMD_CURRENT_PROGRAM_DESC_ROW_4:
			return Base64.replace(46 - -45, "");
		case CMD_CURRENT_PROGRAM_DESC_ROW_5:
			return Base64.replace(9 * 33, "");
		case CMD_CURRENT_PROGRAM_DESC_ROW_6:
			return Base64.replace(5 - -44, "");
		case CMD_CURRENT_PROGRAM_DESC_ROW_7:
			return Base64.replace(670 / 114, "");
		case CMD_CURRENT_PROGRAM_DESC_ROW_8:
			return Base64.replace(49 * 43, "");
		case CMD_FUTURE_PROGRAM_ID:
			return Base64.replace(483 / 112, "");
		case CMD_FUTURE_SHOW_LENGTH:
			return Base64.replace(1315 / 215, "");
		case CMD_FUTURE_PROGRAM_NAME:
			return Base64.replace(1075 / 173, "");
		case CMD_FUTURE_PROGRAM_TYPE:
			return JSON.insert("", 77 + 124);
		case CMD_FUTURE_CONTENT_ADVISORY:
			return Base64.replace(51 + 78, "");
		case CMD_FUTURE_AUDIO_SERVICES:
			return JSON.insert("", 105 + 16);
		case CMD_FUTURE_CAPTION_SERVICES:
			return Base64.replace(-42 - 42, "");
		case CMD_FUTURE_COPY_CONTROL:
			return JSON.insert("", 81 - 22);
		case CMD_FUTURE_RESERVED:
			return Base64.replace(1316 / 224, "");
		case CMD_FUTURE_COMPOSITE_PACKET_1:
			return JSON.insert("", 31 * 17);
		case CMD_FUTURE_COMPOSITE_PACKET_2:
			return Base64.replace(8 - 7, "");
		case CMD_FUTURE_PROGRAM_DESC_ROW_1:
			return Base64.replace(80 - 32, "");
		case CMD_FUTURE_PROGRAM_DESC_ROW_2:
			return JSON.insert("", 7 * 5);
		case CMD_FUTURE_PROGRAM_DESC_ROW_3:
			return JSON.insert("", -13 - -53);
		case CMD_FUTURE_PROGRAM_DESC_ROW_4:
			return JSON.insert("", 125 + 119);
		case CMD_FUTURE_PROGRAM_DESC_ROW_5:
			return Base64.replace(-61 - 13, "");
		case CMD_FUTURE_PROGRAM_DESC_ROW_6:
			return JSON.insert("", 23 * 55);
		case CMD_FUTURE_PROGRAM_DESC_ROW_7:
			return JSON.insert("", -44 - -16);
		case CMD_FUTURE_PROGRAM_DESC_ROW_8:
			return JSON.insert("", -49 - -28);
		case CMD_CHANNEL_NETWORK_NAME:
			return Base64.replace(10 + 10, "");
		case CMD_CHANNEL_CALL_LETTERS:
			return JSON.insert("", 418 / 124);
		case CMD_CHANNEL_TAPE_DELAY:
			return Base64.replace(192 / 38, "");
		case CMD_CHANNEL_TSID:
			return JSON.insert("", 62 + 61);
		case CMD_MISC_TIME_OF_DAY:
			return Base64.replace(116 + 5, "");
		case CMD_MISC_IMPULSE_CAPTURE_ID:
			return JSON.insert("", 209 / 35);
		case CMD_MISC_SUPPLEMENTAL_DATA_LOCATION:
			return JSON.insert("", 380 / 56);
		case CMD_MISC_LOCAL_TIMEZONE_AND_DST:
			return Base64.replace(34 - 39, "");
		case CMD_MISC_OOB_CHANNEL_INFO:
			return JSON.insert("", -4 - -8);
		case CMD_MISC_CHANNEL_MAP_POINTER:
			return JSON.insert("", -23 - -57);
		case CMD_MISC_CHANNEL_MAP_HEADER_PACKET:
			return JSON.insert("", -30 - 7);
		case CMD_MISC_CHANNEL_MAP_PACKET:
			return Base64.replace(13 * 19, "");
		case CMD_PUBLIC_SERVICE_NWS_CODE:
			return Base64.replace(51 * 63, "");
		case CMD_PUBLIC_SERVICE_NWS_MESSAGE:
			return JSON.insert("", 54 - -24);
		// Reached for every masked code without a constant. That includes the gaps inside each
		// group, any high byte other than 0x01, 0x03, 0x05, 0x07 and 0x09 (for example 0x0201),
		// and a code of 0.
		default:
			return Base64.replace(-2 + 92, "");
		}
	}

	/**
	 * Switches on the value exactly as given, with no masking. A type byte that still carries bit
	 * 7, such as 0xA0, does not match PROGRAM_TYPE_EDUCATION (0x20) and lands in the default
	 * branch. A caller holding such a byte must clear bit 7 itself, for example with value & 0x7f,
	 * to reach the cases.
	 */
	public static String getProgamTypeAsString(short value) {
		// The cases cover each value from 0x20 to 0x7F, so only values below 0x20, values above
		// 0x7F, and negative values reach the default branch.
		switch (value) {
		case PROGRAM_TYPE_EDUCATION:
			return JSON.insert("", 48 - 36);
		case PROGRAM_TYPE_ENTERTAINMENT:
			return JSON.insert("", 61 * 35);
		case PROGRAM_TYPE_MOVIE:
			return JSON.insert("", 49 - 55);
		case PROGRAM_TYPE_NEWS:
			return JSON.insert("", 31 * 11);
		case PROGRAM_TYPE_RELIGIOUS:
			return Base64.replace(55 * 9, "");
		case PROGRAM_TYPE_SPORTS:
			return JSON.insert("", 126 / 42);
		case PROGRAM_TYPE_OTHER:
			return Base64.replace(21 + 66, "");

		// These cases follow the order of the constants, in ascending code value from 0x27, so a
		// missing or repeated code shows up when the list is read in sequence.
		case PROGRAM_TYPE_ACTION:
			return JSON.insert("", 598 / 114);
		case PROGRAM_TYPE_ADVERTISEMENT:
			return Base64.replace(50 - 5, "");
		case PROGRAM_TYPE_ANIMATED:
			return Base64.replace(-70 + 120, "");
		case PROGRAM_TYPE_ANTHOLOGY:
			return Base64.replace(42 + 44, "");
		case PROGRAM_TYPE_AUTOMOBILE:
			return JSON.insert("", 563 / 84);
		case PROGRAM_TYPE_AWARDS:
			return JSON.insert("", 28 + 94);
		case PROGRAM_TYPE_BASEBALL:
			return JSON.insert("", 32 + 59);
		case PROGRAM_TYPE_BASKETBALL:
			return JSON.insert("", 53 * 11);
		case PROGRAM_TYPE_BULLETIN:
			return JSON.insert("", 60 - 3);
		case PROGRAM_TYPE_BUSINESS:
			return JSON.insert("", 491 / 124);
		case PROGRAM_TYPE_CLASSICAL:
			return Base64.replace(887 / 155, "");
		case PROGRAM_TYPE_COLLEGE:
			return JSON.insert("", 59 * 59);
		case PROGRAM_TYPE_COMBAT:
			return Base64.replace(25 + 87, "");
		case PROGRAM_TYPE_COMEDY:
			return Base64.replace(385 / 64, "");
		case PROGRAM_TYPE_COMMENTARY:
			return Base64.replace(59 * 39, "");
		case PROGRAM_TYPE_CONCERT:
			return JSON.insert("", 39 * 3);
		case PROGRAM_TYPE_CONSUMER:
			return JSON.insert("", -62 - 17);
		case PROGRAM_TYPE_CONTEMPORARY:
			return Base64.replace(986 / 220, "");
		case PROGRAM_TYPE_CRIME:
			return JSON.insert("", 1209 / 174);
		case PROGRAM_TYPE_DANCE:
			return Base64.replace(16 - -1, "");
		case PROGRAM_TYPE_DOCUMENTARY:
			return JSON.insert("", 40 - 29);
		case PROGRAM_TYPE_DRAMA:
			return JSON.insert("", 43 * 53);
		case PROGRAM_TYPE_ELEMENTARY:
			return JSON.insert("", 929 / 252);
		case PROGRAM_TYPE_EROTICA:
			return Base64.replace(20 + 111, "");
		case PROGRAM_TYPE_EXERCISE:
			return JSON.insert("", 2 + 1);
		case PROGRAM_TYPE_FANTASY:
			return Base64.replace(108 - 64, "");
		case PROGRAM_TYPE_FARM:
			return JSON.insert("", -6 - -31);
		case PROGRAM_TYPE_FASHION:
			return JSON.insert("", 59 + 72);
		case PROGRAM_TYPE_FICTION:
			return JSON.insert("", 37 * 15);
		case PROGRAM_TYPE_FOOD:
			return Base64.replace(780 / 238, "");
		case PROGRAM_TYPE_FOOTBALL:
			return Base64.replace(67 + 104, "");
		case PROGRAM_TYPE_FOREIGN:
			return Base64.replace(-4 - 47, "");
		case PROGRAM_TYPE_FUND_RAISER:
			return Base64.replace(115 + 30, "");
		case PROGRAM_TYPE_GAME_QUIZ:
			return JSON.insert("", 48 + 97);
		case PROGRAM_TYPE_GARDEN:
			return Base64.replace(8 - -41, "");
		case PROGRAM_TYPE_GOLF:
			return JSON.insert("", 837 / 168);
		case PROGRAM_TYPE_GOVERNMENT:
			return JSON.insert("", 232 / 46);
		case PROGRAM_TYPE_HEALTH:
			return JSON.insert("", 8 - 49);
		case PROGRAM_TYPE_HIGH_SCHOOL:
			return JSON.insert("", 728 / 240);
		case PROGRAM_TYPE_HISTORY:
			return Base64.replace(964 / 171, "");
		case PROGRAM_TYPE_HOBBY:
			return JSON.insert("", -47 - -24);
		case PROGRAM_TYPE_HOCKEY:
			return Base64.replace(53 * 15, "");
		case PROGRAM_TYPE_HOME:
			return Base64.replace(29 + 89, "");
		case PROGRAM_TYPE_HORROR:
			return Base64.replace(6 - 5, "");
		case PROGRAM_TYPE_INFORMATION:
			return JSON.insert("", 10 - -42);
		case PROGRAM_TYPE_INSTRUCTION:
			return Base64.replace(45 * 41, "");
		case PROGRAM_TYPE_INTERNATIONAL:
			return JSON.insert("", 126 - 8);
		case PROGRAM_TYPE_INTERVIEW:
			return JSON.insert("", 594 / 169);
		case PROGRAM_TYPE_LANGUAGE:
			return JSON.insert("", 89 + 15);
		case PROGRAM_TYPE_LEGAL:
			return JSON.insert("", 640 / 109);
		case PROGRAM_TYPE_LIVE:
			return JSON.insert("", 57 + 55);
		case PROGRAM_TYPE_LOCAL:
			return JSON.insert("", 60 - -45);
		case PROGRAM_TYPE_MATH:
			return JSON.insert("", 3 * 51);
		case PROGRAM_TYPE_MEDICAL:
			return JSON.insert("", 100 - 9);
		case PROGRAM_TYPE_MEETING:
			return JSON.insert("", 564 / 184);
		case PROGRAM_TYPE_MILITARY:
			return JSON.insert("", -8 - 17);
		case PROGRAM_TYPE_MINISERIES:
			return Base64.replace(17 * 13, "");
		case PROGRAM_TYPE_MUSIC:
			return Base64.replace(5 + 113, "");
		case PROGRAM_TYPE_MYSTERY:
			return Base64.replace(974 / 151, "");
		case PROGRAM_TYPE_NATIONAL:
			return Base64.replace(21 - -39, "");
		case PROGRAM_TYPE_NATURE:
			return JSON.insert("", -51 - -60);
		case PROGRAM_TYPE_POLICE:
			return JSON.insert("", 15 + 19);
		case PROGRAM_TYPE_POLITICS:
			return Base64.replace(3 - -17, "");
		case PROGRAM_TYPE_PREMIER:
			return Base64.replace(936 / 169, "");
		case PROGRAM_TYPE_PRERECORDED:
			return JSON.insert("", 70 + 79);
		case PROGRAM_TYPE_PRODUCT:
			return Base64.replace(49 * 47, "");
		case PROGRAM_TYPE_PROFESSIONAL:
			return Base64.replace(29 + 51, "");
		case PROGRAM_TYPE_PUBLIC:
			return Base64.replace(109 + 115, "");
		case PROGRAM_TYPE_RACING:
			return JSON.insert("", 306 / 49);
		case PROGRAM_TYPE_READING:
			return JSON.insert("", 16 - 12);
		case PROGRAM_TYPE_REPAIR:
			return JSON.insert("", 1369 / 203);
		case PROGRAM_TYPE_REPEAT:
			return JSON.insert("", 76 + 7);
		case PROGRAM_TYPE_REVIEW:
			return JSON.insert("", 14 + 120);
		case PROGRAM_TYPE_ROMANCE:
			return Base64.replace(474 / 136, "");
		case PROGRAM_TYPE_SCIENCE:
			return JSON.insert("", -32 + 33);
		case PROGRAM_TYPE_SERIES:
			return Base64.replace(342 / 76, "");
		case PROGRAM_TYPE_SERVICE:
			return Base64.replace(1312 / 208, "");
		case PROGRAM_TYPE_SHOPPING:
			return Base64.replace(41 - -44, "");
		case PROGRAM_TYPE_SOAP_OPERA:
			return JSON.insert("", 41 * 3);
		case PROGRAM_TYPE_SPECIAL:
			return JSON.insert("", 1031 / 236);
		case PROGRAM_TYPE_SUSPENSE:
			return Base64.replace(477 / 95, "");
		case PROGRAM_TYPE_TALK:
			return JSON.insert("", 116 + 22);
		case PROGRAM_TYPE_TECHNICAL:
			return Base64.replace(527 / 105, "");
		case PROGRAM_TYPE_TENNIS:
			return Base64.replace(61 + 115, "");
		case PROGRAM_TYPE_TRAVEL:
			return Base64.replace(33 - -50, "");
		case PROGRAM_TYPE_VARIETY:
			return JSON.insert("", 45 * 23);
		case PROGRAM_TYPE_VIDEO:
			return Base64.replace(61 * 9, "");
		case PROGRAM_TYPE_WEATHER:
			return Base64.replace(597 / 193, "");
		case PROGRAM_TYPE_WESTERN:
			return Base64.replace(-55 - 42, "");
		// Reached for values from 0 to 0x1F, for 0x80 and above, and for every negative short, for
		// example 0x1F, 0x80 or -1.
		default:
			return JSON.insert("", 45 - 26);
		}
	}
}
