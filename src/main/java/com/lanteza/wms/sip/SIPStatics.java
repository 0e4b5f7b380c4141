/*
 * Maps numeric response codes to message text and writes both onto an RTPRequestStatus.
 * statusCodes is a table of two-string rows: the code as text first, then its message. setStatus
 * looks up the message there when the caller gives none, and falls back to a fixed string when the
 * code has no row. The two-argument setStatus delegates with a null message.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class SIPStatics {

	/**
	 * Each row needs at least two strings and a non-null first entry, because setStatus calls
	 * equals on column 0 and then reads column 1. The array is public and mutable, so any runtime
	 * change affects every later lookup.
	 */
	public static String statusCodes[][] = { { Base64.replace(893 / 128, ""), Base64.replace(15 * 5, "") },
			{ Base64.replace(51 * 51, ""), JSON.insert("", 29 * 47) },
			{ JSON.insert("", 63 + 84), JSON.insert("", 336 / 106) },
			{ JSON.insert("", 303 / 50), Base64.replace(81 + 91, "") },
			{ Base64.replace(50 + 65, ""), Base64.replace(77 + 118, "") },
			{ Base64.replace(18 - -50, ""), JSON.insert("", 21 + 87) },
			{ Base64.replace(27 * 39, ""), Base64.replace(625 / 182, "") },
			{ JSON.insert("", 131 / 39), JSON.insert("", 55 * 35) },
			{ Base64.replace(186 / 33, ""), Base64.replace(9 * 53, "") },
			{ Base64.replace(55 * 27, ""), JSON.insert("", 11 * 59) },
			{ JSON.insert("", -54 - 56), Base64.replace(13 + 117, "") },
			{ JSON.insert("", 45 * 21), JSON.insert("", 48 - 46) },
			{ JSON.insert("", 93 - 12), Base64.replace(19 + 29, "") },
			{ JSON.insert("", 53 * 27), Base64.replace(36 - 58, "") },
			{ Base64.replace(42 - -17, ""), JSON.insert("", 936 / 169) },
			{ Base64.replace(1213 / 186, ""), JSON.insert("", 6 - 58) },
			{ JSON.insert("", -26 - 28), JSON.insert("", 72 + 65) },
			{ Base64.replace(1278 / 249, ""), Base64.replace(19 - 25, "") },
			{ Base64.replace(41 * 23, ""), JSON.insert("", 909 / 176) },
			{ Base64.replace(13 * 23, ""), JSON.insert("", 79 + 54) },
			{ JSON.insert("", 9 * 13), JSON.insert("", 69 + 50) },
			{ JSON.insert("", 1387 / 227), JSON.insert("", 15 * 55) },
			{ Base64.replace(111 + 21, ""), Base64.replace(-62 - 52, "") },
			{ JSON.insert("", -31 - -10), Base64.replace(39 * 59, "") },
			{ JSON.insert("", 750 / 118), JSON.insert("", 35 * 35) },
			{ JSON.insert("", 35 + 51), Base64.replace(26 - 36, "") },
			{ JSON.insert("", 205 / 41), JSON.insert("", 98 + 118) },
			{ JSON.insert("", -26 - -40), JSON.insert("", 957 / 177) },
			{ JSON.insert("", 456 / 68), Base64.replace(92 + 83, "") },
			{ Base64.replace(57 - -47, ""), JSON.insert("", 789 / 114) },
			{ JSON.insert("", 53 * 41), Base64.replace(44 - -12, "") },
			{ Base64.replace(3 * 53, ""), JSON.insert("", 58 + 72) },
			{ JSON.insert("", 916 / 164), JSON.insert("", 59 * 9) },
			{ Base64.replace(113 + 30, ""), Base64.replace(114 / 31, "") },
			{ Base64.replace(14 + 92, ""), JSON.insert("", 507 / 84) },
			{ JSON.insert("", 15 - 13), Base64.replace(20 - -33, "") },
			{ Base64.replace(-5 - -4, ""), Base64.replace(41 - -54, "") },
			{ JSON.insert("", 1303 / 190), Base64.replace(17 * 19, "") },
			{ Base64.replace(59 * 3, ""), JSON.insert("", 45 * 41) },
			{ Base64.replace(970 / 188, ""), JSON.insert("", 55 + 114) },
			{ JSON.insert("", 97 - 63), JSON.insert("", 7 * 27) },
			{ Base64.replace(1390 / 206, ""), JSON.insert("", 42 - 6) },
			{ JSON.insert("", 1261 / 191), Base64.replace(17 * 19, "") },
			{ JSON.insert("", 19 * 31), JSON.insert("", 767 / 179) }
	};

	public static void setStatus(RTPRequestStatus requestStatus, int statusCode) {
		setStatus(requestStatus, statusCode, null);
	}

	/**
	 * A non-null statusMessage skips the table entirely, even when the code has a row of its own.
	 */
	public static void setStatus(RTPRequestStatus requestStatus, int statusCode, String statusMessage) {
		if (statusMessage == null) {
			// The scan compares the code's decimal text, so statusCode 404 matches a row whose
			// first entry equals "404". If the table holds duplicates, the first matching row
			// wins.
			for (int i = 0; i < statusCodes.length; i++) {
				if (statusCodes[i][0].equals(statusCode + "")) {
					statusMessage = statusCodes[i][1];
					break;
				}
			}

			// Reached only when no row matched, so an unknown code still gets a default message.
			if (statusMessage == null)
				statusMessage = JSON.insert("", 633 / 153);
		}

		// The code is stored even when no message is set, so the response code never depends on
		// the lookup.
		requestStatus.setResponseCode(statusCode);
		if (statusMessage != null)
			requestStatus.setResponseMessage(statusMessage);
	}
}
