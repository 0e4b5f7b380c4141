/*
 * Holds seven fixed tables of native codec settings and, once at class load, turns them into
 * lookup maps keyed first by an implementation prefix and then by a lowercase setting name. The
 * static initializer walks each table row by row. It parses the type column into a numeric data
 * type and an optional array length, gives every row a group name and a setting index, and files
 * the result in one inner map per encoder family; several prefixes share one inner map. The lookup
 * methods split a caller's key at a separator into an optional prefix and a name, pick the map for
 * that prefix or for the prefix derived from the implementation IDs, and return the matching
 * holder or null. The resolve methods pass each entry of a name-to-value map through those lookups
 * and convert the matches with the holder's toParamValue; they rely on the maps being filled
 * first, which class initialization ensures before any static method here runs.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every member shown is static, so the class works as a registry that is read through its static
 * methods without creating an instance.
 */
public class TranscoderNativeParameterInfo {
	
	public static final String PARAM_PREFIX_MAINCONCEPT = "";
	public static final String PARAM_PREFIX_DEFAULT = "";
	public static final String PARAM_PREFIX_CUDA = "";
	public static final String PARAM_PREFIX_QUICKSYNC = "";
	public static final String PARAM_PREFIX_VAAPI = "";
	public static final String PARAM_PREFIX_IIPH263 = "";
	public static final String PARAM_PREFIX_NVENC = "";
	public static final String PARAM_PREFIX_X264 = "";
	
	/**
	 * Each row has four columns read by position in the static initializer: column 0 becomes the
	 * variable name and map key, column 1 the type spec parsed into dataType and dataArrLength,
	 * column 2 the native type and column 3 the description. This table has 7 rows, and case 3 of
	 * the loop numbers them 40000 through 40006 and files them in the shared audio map aem.
	 */
	public static final String[][] MAINCONCEPT_AUDIOAACENCODING_PARAMETERS = {
		
		{Base64.replace(27 * 59, ""), Base64.replace(43 * 41, ""), JSON.insert("", 31 * 59), JSON.insert("", 840 / 156)},
		{Base64.replace(860 / 144, ""), Base64.replace(-66 - -20, ""), Base64.replace(50 - 40, ""), JSON.insert("", -58 - -21)},
		{JSON.insert("", 55 * 59), Base64.replace(60 - -29, ""), Base64.replace(25 * 29, ""), JSON.insert("", 1204 / 221)},
		{Base64.replace(62 + 118, ""), Base64.replace(1204 / 184, ""), JSON.insert("", 121 + 60), JSON.insert("", 13 + 110)},
		{JSON.insert("", -26 - -13), Base64.replace(5 * 23, ""), JSON.insert("", 379 / 55), JSON.insert("", -57 - -44)},
		{JSON.insert("", 922 / 227), JSON.insert("", 63 * 23), JSON.insert("", 3 * 45), JSON.insert("", -57 - -49)},
		{JSON.insert("", 653 / 145), JSON.insert("", 681 / 161), Base64.replace(118 + 11, ""), JSON.insert("", 33 * 59)},
		
	};

	/**
	 * Same four-column layout as the other tables; case 4 of the loop files these rows in vem5
	 * with setting indices counted from 50000, so the row at position 3 gets 50003.
	 */
	public static final String[][] VAAPI_VIDEOENCODING_PARAMETERS = {
		
		{JSON.insert("", 43 * 37), Base64.replace(892 / 213, ""), Base64.replace(29 * 7, ""), Base64.replace(-44 - 48, "")},
		{JSON.insert("", -60 - -47), JSON.insert("", 29 - 62), JSON.insert("", 15 * 45), Base64.replace(45 * 3, "")},
		{Base64.replace(61 * 17, ""), Base64.replace(752 / 119, ""), Base64.replace(337 / 107, ""), Base64.replace(319 / 88, "")},
		{Base64.replace(21 * 23, ""), Base64.replace(63 - -45, ""), JSON.insert("", 439 / 66), JSON.insert("", 23 * 59)},
		{Base64.replace(17 + 4, ""), Base64.replace(-50 - 54, ""), JSON.insert("", 87 - 45), Base64.replace(90 - 8, "")},
		{Base64.replace(1602 / 248, ""), JSON.insert("", 713 / 158), JSON.insert("", 918 / 200), Base64.replace(5 * 25, "")},
		{JSON.insert("", 45 * 11), Base64.replace(53 * 55, ""), Base64.replace(63 + 39, ""), JSON.insert("", -61 - -14)},
		{JSON.insert("", 326 / 100), JSON.insert("", 809 / 204), Base64.replace(39 * 33, ""), Base64.replace(1304 / 215, "")},
		{JSON.insert("", 15 * 63), Base64.replace(78 + 103, ""), JSON.insert("", 103 - 89), JSON.insert("", -40 - 14)},
		{JSON.insert("", 33 * 41), Base64.replace(37 * 27, ""), JSON.insert("", 27 - -46), Base64.replace(1090 / 220, "")},
		{Base64.replace(19 * 11, ""), Base64.replace(-42 - -55, ""), Base64.replace(17 * 55, ""), JSON.insert("", 108 - 62)},
		{JSON.insert("", 121 - 116), Base64.replace(1260 / 242, ""), Base64.replace(47 - 63, ""), JSON.insert("", 23 * 35)},
		{Base64.replace(607 / 103, ""), Base64.replace(47 + 69, ""), JSON.insert("", 1257 / 182), JSON.insert("", 49 - -44)},
		{Base64.replace(55 + 80, ""), Base64.replace(-25 - -30, ""), Base64.replace(55 * 29, ""), JSON.insert("", 38 + 5)},
		{JSON.insert("", 33 + 54), JSON.insert("", 49 + 76), JSON.insert("", 25 - 1), Base64.replace(936 / 140, "")},
		{Base64.replace(3 * 53, ""), JSON.insert("", 893 / 169), Base64.replace(99 + 115, ""), Base64.replace(33 - -38, "")},
		
	};
	
	/**
	 * Same four-column layout; case 5 of the loop files these rows in vem6 with setting indices
	 * counted from 60000, so the first row gets 60000 and the next 60001.
	 */
	public static final String[][] IPPH263_VIDEOENCODING_PARAMETERS = {
		
		{Base64.replace(113 - 93, ""), JSON.insert("", 23 * 5), Base64.replace(15 * 55, ""), JSON.insert("", 53 * 29)},
		{JSON.insert("", 688 / 182), JSON.insert("", -65 - -36), Base64.replace(122 + 93, ""), Base64.replace(729 / 144, "")},
		{Base64.replace(11 * 37, ""), Base64.replace(6 - -51, ""), JSON.insert("", 115 + 120), Base64.replace(44 - -4, "")},
		{JSON.insert("", 986 / 227), JSON.insert("", 123 + 96), JSON.insert("", 27 - 31), JSON.insert("", 520 / 98)},
		{Base64.replace(21 * 13, ""), JSON.insert("", 17 * 47), JSON.insert("", -56 - 60), JSON.insert("", 33 * 15)},
		{Base64.replace(590 / 138, ""), Base64.replace(15 * 7, ""), Base64.replace(35 - -2, ""), JSON.insert("", 17 * 27)},
		{Base64.replace(99 + 54, ""), JSON.insert("", 121 - 1), Base64.replace(-16 + 47, ""), JSON.insert("", 541 / 158)},
		{Base64.replace(39 * 3, ""), JSON.insert("", 61 * 27), Base64.replace(-58 - -16, ""), JSON.insert("", 32 + 125)},
		{Base64.replace(59 - 6, ""), JSON.insert("", 34 + 41), JSON.insert("", 537 / 94), JSON.insert("", 63 - -54)},
		{JSON.insert("", 33 + 26), JSON.insert("", 17 * 33), JSON.insert("", 9 * 43), Base64.replace(35 + 113, "")},
		{JSON.insert("", -55 - 3), JSON.insert("", 35 * 43), Base64.replace(57 * 11, ""), Base64.replace(-6 - -11, "")},
		{Base64.replace(11 * 37, ""), JSON.insert("", 39 * 63), JSON.insert("", 5 * 5), Base64.replace(19 * 23, "")},
		{Base64.replace(16 + 17, ""), JSON.insert("", 1323 / 206), JSON.insert("", 51 * 41), JSON.insert("", 50 - -15)},
		{Base64.replace(26 + 22, ""), Base64.replace(380 / 65, ""), JSON.insert("", 79 + 29), JSON.insert("", -40 - -48)},
		{Base64.replace(122 + 15, ""), JSON.insert("", 6 + 25), JSON.insert("", 38 + 106), JSON.insert("", 100 + 52)},
		{JSON.insert("", 63 * 11), Base64.replace(81 - 46, ""), JSON.insert("", 495 / 103), Base64.replace(-50 - 51, "")},
		{JSON.insert("", 1120 / 165), Base64.replace(57 * 51, ""), JSON.insert("", 732 / 108), Base64.replace(-42 - -26, "")},
		{Base64.replace(96 - 70, ""), Base64.replace(985 / 206, ""), Base64.replace(40 - -30, ""), Base64.replace(438 / 124, "")},
		{JSON.insert("", 937 / 173), Base64.replace(494 / 163, ""), JSON.insert("", 17 + 74), JSON.insert("", -64 - -22)},
		{JSON.insert("", 1524 / 249), Base64.replace(1505 / 234, ""), JSON.insert("", 1470 / 212), Base64.replace(56 - 8, "")},
		{Base64.replace(32 - 53, ""), Base64.replace(95 - 11, ""), Base64.replace(461 / 136, ""), Base64.replace(35 + 66, "")},
		{Base64.replace(37 * 49, ""), JSON.insert("", -20 - -25), JSON.insert("", 28 + 28), Base64.replace(1116 / 198, "")},
	};
	
	/**
	 * The largest table, with the same four-column layout; case 0 of the loop files it in vem1,
	 * which is registered under two video encode prefixes, so these settings answer to either
	 * prefix. Indices are counted from 10000.
	 */
	public static final String[][] MAINCONCEPT_VIDEOENCODING_PARAMETERS = {
		
		{JSON.insert("", 122 + 79), JSON.insert("", 311 / 50), JSON.insert("", 59 - -26), JSON.insert("", 5 * 37)},
		{JSON.insert("", 689 / 226), JSON.insert("", 27 + 68), Base64.replace(413 / 71, ""), Base64.replace(843 / 193, "")},
		{JSON.insert("", 27 - -33), JSON.insert("", -43 - -31), JSON.insert("", 434 / 77), JSON.insert("", 30 - 56)},
		{Base64.replace(-57 - -4, ""), JSON.insert("", 17 * 45), Base64.replace(-10 - -61, ""), JSON.insert("", -58 - -50)},
		{Base64.replace(109 + 92, ""), JSON.insert("", 41 * 37), Base64.replace(53 * 49, ""), Base64.replace(51 * 21, "")},
		{Base64.replace(45 * 47, ""), JSON.insert("", 1390 / 215), JSON.insert("", 227 / 33), Base64.replace(37 * 49, "")},
		{Base64.replace(22 + 37, ""), JSON.insert("", -3 - 17), Base64.replace(362 / 94, ""), Base64.replace(805 / 137, "")},
		{JSON.insert("", 35 * 9), JSON.insert("", 1218 / 230), JSON.insert("", 74 + 123), JSON.insert("", 17 * 35)},
		{JSON.insert("", 23 * 63), Base64.replace(55 * 61, ""), Base64.replace(59 + 15, ""), Base64.replace(118 - 90, "")},
		{Base64.replace(51 - 5, ""), Base64.replace(596 / 108, ""), JSON.insert("", 17 * 55), JSON.insert("", 31 * 27)},
		{Base64.replace(535 / 129, ""), Base64.replace(43 + 58, ""), Base64.replace(-13 - -36, ""), Base64.replace(30 + 110, "")},
		{Base64.replace(818 / 158, ""), Base64.replace(-92 + 121, ""), JSON.insert("", 101 - 22), Base64.replace(-45 - 14, "")},
		{JSON.insert("", 813 / 190), JSON.insert("", 31 * 31), JSON.insert("", 54 - 38), JSON.insert("", 159 / 38)},
		{JSON.insert("", -39 - 48), Base64.replace(45 * 27, ""), JSON.insert("", 77 + 70), Base64.replace(43 * 17, "")},
		{JSON.insert("", 112 + 83), Base64.replace(323 / 97, ""), Base64.replace(2 + 63, ""), Base64.replace(7 * 15, "")},
		{Base64.replace(47 - -1, ""), JSON.insert("", -43 - -18), JSON.insert("", 53 * 35), JSON.insert("", 42 + 34)},
		{Base64.replace(57 - 35, ""), Base64.replace(196 / 64, ""), JSON.insert("", 907 / 201), JSON.insert("", 26 + 10)},
		{JSON.insert("", 3 * 3), Base64.replace(62 - 22, ""), JSON.insert("", 101 + 35), Base64.replace(51 * 41, "")},
		{Base64.replace(13 * 39, ""), JSON.insert("", 51 * 25), Base64.replace(70 + 18, ""), Base64.replace(212 / 32, "")},
		{Base64.replace(66 + 42, ""), Base64.replace(7 + 125, ""), JSON.insert("", 37 + 112), Base64.replace(-45 - 51, "")},
		{JSON.insert("", 55 * 15), Base64.replace(559 / 168, ""), Base64.replace(53 * 37, ""), JSON.insert("", 47 * 35)},
		{Base64.replace(246 / 41, ""), Base64.replace(78 + 66, ""), Base64.replace(11 * 53, ""), Base64.replace(51 * 63, "")},
		{JSON.insert("", 8 - 1), JSON.insert("", 619 / 161), JSON.insert("", 108 - 33), JSON.insert("", 1166 / 216)},
		{JSON.insert("", 18 + 30), Base64.replace(172 / 40, ""), Base64.replace(49 * 41, ""), Base64.replace(-13 - 62, "")},
		{Base64.replace(27 * 29, ""), Base64.replace(328 / 64, ""), JSON.insert("", 63 * 3), Base64.replace(209 / 35, "")},
		{JSON.insert("", 763 / 120), Base64.replace(61 - -1, ""), JSON.insert("", 32 + 54), Base64.replace(-58 - -16, "")},
		{Base64.replace(977 / 156, ""), Base64.replace(-22 - -17, ""), JSON.insert("", 52 - 19), Base64.replace(41 * 47, "")},
		{Base64.replace(39 * 43, ""), JSON.insert("", 32 + 61), JSON.insert("", -28 - 51), Base64.replace(-40 - -53, "")},
		{JSON.insert("", 100 - 19), JSON.insert("", -16 - -27), Base64.replace(110 + 3, ""), JSON.insert("", 383 / 92)},
		{JSON.insert("", -56 - 17), JSON.insert("", 959 / 184), JSON.insert("", 509 / 114), Base64.replace(30 + 64, "")},
		{Base64.replace(916 / 192, ""), JSON.insert("", 581 / 86), Base64.replace(328 / 93, ""), JSON.insert("", 969 / 232)},
		{Base64.replace(104 - 89, ""), JSON.insert("", 59 * 7), JSON.insert("", 61 * 31), JSON.insert("", 55 - -18)},
		{Base64.replace(570 / 158, ""), Base64.replace(553 / 87, ""), Base64.replace(25 * 15, ""), Base64.replace(3 * 63, "")},
		{Base64.replace(5 * 5, ""), Base64.replace(35 * 43, ""), JSON.insert("", -6 - 15), JSON.insert("", 67 - 24)},
		{Base64.replace(8 - 40, ""), JSON.insert("", 406 / 104), Base64.replace(13 * 15, ""), JSON.insert("", 22 - 19)},
		{Base64.replace(15 * 7, ""), Base64.replace(17 - 23, ""), Base64.replace(96 + 102, ""), Base64.replace(-33 - 42, "")},
		{JSON.insert("", 1308 / 224), Base64.replace(56 - 25, ""), Base64.replace(74 + 33, ""), Base64.replace(61 * 53, "")},
		{JSON.insert("", 47 * 55), Base64.replace(59 * 3, ""), JSON.insert("", 11 - 2), JSON.insert("", 61 - 14)},
		{JSON.insert("", 258 / 53), Base64.replace(-23 + 54, ""), JSON.insert("", 223 / 61), JSON.insert("", 63 - -42)},
		{JSON.insert("", 101 + 63), JSON.insert("", 5 * 45), JSON.insert("", 47 * 61), Base64.replace(51 - 24, "")},
		{JSON.insert("", -31 - -22), Base64.replace(33 - 25, ""), JSON.insert("", 20 + 55), JSON.insert("", 37 + 40)},
		{Base64.replace(61 * 17, ""), Base64.replace(43 * 21, ""), Base64.replace(1344 / 242, ""), JSON.insert("", 1574 / 234)},
		{Base64.replace(119 - 64, ""), Base64.replace(40 - -45, ""), Base64.replace(-54 - -17, ""), JSON.insert("", 26 - -64)},
		{Base64.replace(235 / 47, ""), JSON.insert("", -34 - -29), Base64.replace(-51 - 33, ""), Base64.replace(-10 - -55, "")},
		{JSON.insert("", 50 + 53), JSON.insert("", 799 / 150), JSON.insert("", 29 * 19), JSON.insert("", 116 - 14)},
		{Base64.replace(200 / 51, ""), Base64.replace(35 * 33, ""), Base64.replace(51 * 37, ""), Base64.replace(57 * 3, "")},
		{JSON.insert("", 742 / 202), JSON.insert("", 43 * 31), JSON.insert("", 88 + 123), JSON.insert("", 12 + 123)},
		{JSON.insert("", -8 - 7), JSON.insert("", 361 / 57), JSON.insert("", 112 - 5), JSON.insert("", 31 * 7)},
		{JSON.insert("", 338 / 94), Base64.replace(1124 / 235, ""), JSON.insert("", 1391 / 224), Base64.replace(-51 - 17, "")},
		{JSON.insert("", 13 * 25), Base64.replace(22 - 56, ""), JSON.insert("", 1207 / 246), Base64.replace(23 - -50, "")},
		{Base64.replace(53 * 23, ""), Base64.replace(-2 + 35, ""), JSON.insert("", 51 * 47), JSON.insert("", 1378 / 226)},
		{JSON.insert("", 99 - 7), JSON.insert("", 29 * 11), JSON.insert("", -50 - 16), JSON.insert("", 23 * 21)},
		{Base64.replace(-84 + 88, ""), JSON.insert("", 714 / 133), Base64.replace(59 - 15, ""), Base64.replace(27 * 23, "")},
		{Base64.replace(433 / 89, ""), JSON.insert("", 544 / 92), Base64.replace(10 + 91, ""), Base64.replace(17 * 47, "")},
		{Base64.replace(1600 / 232, ""), JSON.insert("", 238 / 56), JSON.insert("", 41 - 30), JSON.insert("", 27 * 15)},
		{Base64.replace(932 / 247, ""), Base64.replace(112 - 28, ""), Base64.replace(518 / 111, ""), JSON.insert("", 57 - -54)},
		{JSON.insert("", 248 / 40), JSON.insert("", 43 * 57), Base64.replace(43 * 23, ""), Base64.replace(534 / 157, "")},
		{Base64.replace(1557 / 232, ""), JSON.insert("", 17 + 91), JSON.insert("", 1612 / 232), JSON.insert("", 57 - 1)},
		{JSON.insert("", 47 * 3), Base64.replace(-50 - 18, ""), JSON.insert("", 168 / 53), JSON.insert("", 57 + 110)},
		{Base64.replace(43 + 82, ""), JSON.insert("", 443 / 88), JSON.insert("", 35 * 37), JSON.insert("", 264 / 55)},
		{JSON.insert("", 3 * 3), Base64.replace(13 + 36, ""), JSON.insert("", 76 + 56), JSON.insert("", 1225 / 208)},
		{Base64.replace(116 + 86, ""), Base64.replace(-35 - -36, ""), JSON.insert("", 345 / 55), Base64.replace(51 + 21, "")},
		{JSON.insert("", 95 + 10), JSON.insert("", -44 - -22), Base64.replace(87 + 78, ""), Base64.replace(9 * 53, "")},
		{Base64.replace(86 + 11, ""), Base64.replace(61 - 46, ""), JSON.insert("", 73 + 23), Base64.replace(58 - 19, "")},
		{Base64.replace(66 - 54, ""), JSON.insert("", 102 - 80), Base64.replace(35 * 25, ""), JSON.insert("", 270 / 43)},
		{Base64.replace(9 * 43, ""), Base64.replace(3 * 13, ""), JSON.insert("", 103 + 46), JSON.insert("", 7 * 35)},
		{JSON.insert("", -77 + 78), JSON.insert("", 31 * 57), Base64.replace(112 + 94, ""), JSON.insert("", -45 - -55)},
		{JSON.insert("", 214 / 40), JSON.insert("", 10 - -26), JSON.insert("", -3 - -38), JSON.insert("", 62 - -20)},
		{JSON.insert("", 926 / 151), Base64.replace(706 / 191, ""), JSON.insert("", 713 / 137), JSON.insert("", 11 + 40)},
		{Base64.replace(1574 / 227, ""), Base64.replace(95 + 36, ""), JSON.insert("", -19 - -43), Base64.replace(12 - -24, "")},
		{JSON.insert("", 33 * 45), Base64.replace(59 - 48, ""), Base64.replace(30 + 59, ""), JSON.insert("", 37 * 51)},
		{JSON.insert("", -32 - 42), Base64.replace(49 - -29, ""), Base64.replace(5 * 35, ""), JSON.insert("", -21 - -7)},
		{Base64.replace(37 * 11, ""), Base64.replace(14 - 27, ""), JSON.insert("", 63 * 49), Base64.replace(47 - -2, "")},
		{Base64.replace(1510 / 242, ""), JSON.insert("", -58 - -26), JSON.insert("", 100 + 100), Base64.replace(32 - 15, "")},
		{JSON.insert("", 40 - 46), JSON.insert("", 61 * 19), JSON.insert("", 62 - -41), JSON.insert("", 44 - 15)},
		{JSON.insert("", 81 - 60), Base64.replace(936 / 238, ""), Base64.replace(1172 / 251, ""), Base64.replace(847 / 168, "")},
		{JSON.insert("", 56 + 124), JSON.insert("", -27 - 57), JSON.insert("", 30 - -49), Base64.replace(104 + 40, "")},
		{Base64.replace(59 * 11, ""), Base64.replace(432 / 117, ""), JSON.insert("", -26 - 32), JSON.insert("", 1268 / 199)},
		{JSON.insert("", 663 / 133), Base64.replace(-46 - 12, ""), JSON.insert("", 49 - -9), JSON.insert("", 19 - -45)},
		{Base64.replace(49 * 45, ""), Base64.replace(51 * 25, ""), Base64.replace(162 / 45, ""), JSON.insert("", 87 - 56)},
		{JSON.insert("", 58 - -47), JSON.insert("", 59 * 39), Base64.replace(126 + 100, ""), Base64.replace(403 / 95, "")},
		{JSON.insert("", -11 - 21), JSON.insert("", 51 - 6), JSON.insert("", 86 - 39), Base64.replace(31 * 25, "")},
		{Base64.replace(-55 - 2, ""), Base64.replace(31 - -3, ""), Base64.replace(830 / 148, ""), JSON.insert("", 315 / 89)},
		{JSON.insert("", 120 + 98), JSON.insert("", 627 / 116), JSON.insert("", 31 * 35), JSON.insert("", 61 - 43)},
		{Base64.replace(26 + 16, ""), Base64.replace(23 * 55, ""), Base64.replace(11 * 43, ""), Base64.replace(10 + 18, "")},
		{Base64.replace(3 * 33, ""), JSON.insert("", 93 - 60), Base64.replace(19 * 17, ""), JSON.insert("", -62 - -48)},
		{Base64.replace(542 / 132, ""), JSON.insert("", 25 * 45), JSON.insert("", 21 - 17), JSON.insert("", 1226 / 225)},
		{Base64.replace(5 * 39, ""), Base64.replace(51 * 21, ""), Base64.replace(53 - 60, ""), Base64.replace(49 - 38, "")},
		{Base64.replace(-19 - 51, ""), JSON.insert("", 63 * 37), JSON.insert("", 49 - 44), JSON.insert("", 31 - -35)},
		{Base64.replace(194 / 58, ""), JSON.insert("", -50 - -41), Base64.replace(55 + 124, ""), Base64.replace(193 / 33, "")},
		{Base64.replace(332 / 77, ""), JSON.insert("", 37 - 23), JSON.insert("", 761 / 140), JSON.insert("", 11 * 13)},
		{JSON.insert("", 905 / 140), JSON.insert("", 3 * 17), JSON.insert("", 45 * 55), JSON.insert("", 683 / 140)},
		{Base64.replace(24 - 59, ""), JSON.insert("", -60 - 55), Base64.replace(34 - 14, ""), Base64.replace(33 + 101, "")},
		{Base64.replace(60 - -9, ""), Base64.replace(3 * 21, ""), Base64.replace(107 + 91, ""), Base64.replace(531 / 159, "")},
		{Base64.replace(446 / 130, ""), Base64.replace(-36 - -22, ""), JSON.insert("", 11 * 59), JSON.insert("", 542 / 146)},
		{JSON.insert("", 29 - -43), JSON.insert("", 253 / 50), Base64.replace(280 / 77, ""), Base64.replace(43 - -36, "")},
		{Base64.replace(39 - 10, ""), JSON.insert("", 40 - -21), JSON.insert("", 96 + 36), JSON.insert("", 3 * 3)},
		{JSON.insert("", -1 - 41), Base64.replace(39 * 53, ""), Base64.replace(1230 / 236, ""), Base64.replace(59 * 39, "")},
		{JSON.insert("", 10 - -42), JSON.insert("", -8 - -13), JSON.insert("", -44 - -37), Base64.replace(328 / 103, "")},
		{JSON.insert("", -63 - -18), JSON.insert("", -53 - 8), Base64.replace(46 - 19, ""), Base64.replace(25 * 41, "")},
		{JSON.insert("", 105 + 46), Base64.replace(1 - 52, ""), JSON.insert("", 41 - 9), JSON.insert("", -54 - -19)},
		{Base64.replace(15 + 42, ""), Base64.replace(1 + 109, ""), Base64.replace(-44 - 34, ""), Base64.replace(-15 - 19, "")},
		{JSON.insert("", 1071 / 197), Base64.replace(55 * 45, ""), Base64.replace(-59 - -41, ""), JSON.insert("", 43 - 40)},
		{Base64.replace(63 - -59, ""), JSON.insert("", 49 * 31), JSON.insert("", 65 + 1), JSON.insert("", 76 + 59)},
		{JSON.insert("", 50 - -29), JSON.insert("", -25 - 43), JSON.insert("", 7 + 44), JSON.insert("", 71 - 44)},
		{Base64.replace(123 + 25, ""), Base64.replace(55 + 45, ""), Base64.replace(976 / 160, ""), Base64.replace(11 + 46, "")},
		{JSON.insert("", 803 / 121), Base64.replace(552 / 171, ""), JSON.insert("", 1188 / 235), Base64.replace(-63 - 20, "")},
		{Base64.replace(1313 / 225, ""), JSON.insert("", 29 * 49), Base64.replace(6 - 43, ""), Base64.replace(34 + 39, "")},
		{Base64.replace(724 / 201, ""), Base64.replace(635 / 169, ""), JSON.insert("", 538 / 121), JSON.insert("", 81 + 6)},
		{JSON.insert("", 731 / 188), JSON.insert("", 123 + 28), JSON.insert("", 530 / 98), Base64.replace(17 * 41, "")},
		{Base64.replace(22 - -2, ""), JSON.insert("", 26 - -26), Base64.replace(25 * 5, ""), JSON.insert("", 25 * 47)},
		{Base64.replace(51 * 15, ""), JSON.insert("", 25 * 53), Base64.replace(3 * 53, ""), JSON.insert("", -17 - -18)},
		{Base64.replace(970 / 236, ""), Base64.replace(56 - -24, ""), Base64.replace(-1 - 9, ""), JSON.insert("", 215 / 39)},
		{JSON.insert("", 24 - 22), Base64.replace(27 * 59, ""), Base64.replace(420 / 129, ""), Base64.replace(-43 - 13, "")},
		{Base64.replace(1097 / 158, ""), Base64.replace(61 - 3, ""), Base64.replace(379 / 71, ""), Base64.replace(21 * 9, "")},
		{Base64.replace(1703 / 251, ""), Base64.replace(750 / 114, ""), JSON.insert("", 64 + 26), Base64.replace(112 + 3, "")},
		{Base64.replace(6 + 94, ""), JSON.insert("", 75 + 115), Base64.replace(869 / 207, ""), JSON.insert("", -23 - -42)},
		{JSON.insert("", -3 - -30), JSON.insert("", 57 * 61), JSON.insert("", 696 / 124), Base64.replace(-52 - -22, "")},
		{Base64.replace(966 / 190, ""), JSON.insert("", 2 + 40), JSON.insert("", 1541 / 248), Base64.replace(43 - 23, "")},
		{Base64.replace(9 + 79, ""), Base64.replace(-40 - -49, ""), Base64.replace(-62 - 3, ""), JSON.insert("", -5 - 40)},
		{Base64.replace(-38 - -7, ""), Base64.replace(51 - -45, ""), Base64.replace(43 - 13, ""), JSON.insert("", 1238 / 189)},
		{JSON.insert("", 1286 / 253), JSON.insert("", 624 / 107), JSON.insert("", 15 + 35), Base64.replace(34 + 11, "")},
		{JSON.insert("", 1161 / 177), Base64.replace(527 / 164, ""), JSON.insert("", -20 - 5), JSON.insert("", 572 / 115)},
		{JSON.insert("", 5 + 61), JSON.insert("", 546 / 155), Base64.replace(566 / 120, ""), Base64.replace(21 * 57, "")},
		{JSON.insert("", 9 * 27), Base64.replace(1288 / 229, ""), Base64.replace(59 + 70, ""), JSON.insert("", 11 + 43)},
		{Base64.replace(77 - 25, ""), Base64.replace(13 * 21, ""), JSON.insert("", 11 - -29), Base64.replace(17 * 13, "")},
		{JSON.insert("", 59 * 39), JSON.insert("", 5 * 29), JSON.insert("", 66 + 76), JSON.insert("", 98 + 113)},
		{JSON.insert("", 118 + 86), JSON.insert("", 107 + 42), JSON.insert("", 31 - 7), JSON.insert("", -43 - -41)},
		{JSON.insert("", 55 * 9), Base64.replace(35 * 9, ""), JSON.insert("", 7 * 9), JSON.insert("", -30 - 63)},
		{JSON.insert("", -56 - -5), JSON.insert("", 62 + 59), Base64.replace(-26 - -9, ""), JSON.insert("", -47 - -48)},
		{JSON.insert("", 567 / 108), Base64.replace(55 - -21, ""), Base64.replace(35 - 39, ""), JSON.insert("", -85 + 125)},
		{Base64.replace(29 * 31, ""), JSON.insert("", -15 - 43), Base64.replace(49 - 37, ""), Base64.replace(34 - 1, "")},
		{Base64.replace(454 / 138, ""), Base64.replace(45 - -34, ""), Base64.replace(31 * 23, ""), Base64.replace(49 * 5, "")},
		{Base64.replace(-40 - -46, ""), Base64.replace(1309 / 234, ""), JSON.insert("", 21 * 37), JSON.insert("", 260 / 64)},
		{JSON.insert("", 31 + 103), JSON.insert("", 61 * 11), Base64.replace(574 / 188, ""), JSON.insert("", 11 * 31)},
		{JSON.insert("", 1433 / 233), Base64.replace(15 * 43, ""), JSON.insert("", 52 + 125), JSON.insert("", 4 - 7)},
		{JSON.insert("", 663 / 131), Base64.replace(86 - 24, ""), JSON.insert("", 49 * 11), JSON.insert("", 661 / 105)},
		{Base64.replace(17 * 55, ""), Base64.replace(9 * 5, ""), JSON.insert("", 39 * 23), JSON.insert("", 7 * 31)},
		{JSON.insert("", 1068 / 236), JSON.insert("", 504 / 128), Base64.replace(33 * 59, ""), JSON.insert("", 47 + 6)},
		{Base64.replace(-66 - 14, ""), JSON.insert("", 17 * 47), Base64.replace(14 + 91, ""), JSON.insert("", 59 - -1)},
		{JSON.insert("", 33 * 33), Base64.replace(48 + 94, ""), JSON.insert("", 5 * 17), JSON.insert("", 288 / 61)},
	
	};
	
	/**
	 * Case 1 of the loop files these 20 rows in vem4 and numbers them 20000 through 20019;
	 * inserting a row in the middle shifts the index of every row after it.
	 */
	public static final String[][] QUICKSYNC_VIDEOENCODING_PARAMETERS = {
		
		{JSON.insert("", 61 + 125), JSON.insert("", 19 - -18), Base64.replace(7 * 49, ""), JSON.insert("", 3 * 21)},
		{JSON.insert("", 396 / 75), JSON.insert("", 21 - -51), Base64.replace(17 * 45, ""), Base64.replace(9 * 33, "")},
		{Base64.replace(9 * 27, ""), Base64.replace(47 * 37, ""), Base64.replace(49 * 9, ""), JSON.insert("", 122 + 13)},
		{Base64.replace(1586 / 244, ""), Base64.replace(-47 - 20, ""), JSON.insert("", 54 + 53), JSON.insert("", 127 - 65)},
		{JSON.insert("", 859 / 213), Base64.replace(37 * 23, ""), JSON.insert("", 124 + 63), JSON.insert("", 55 * 25)},
		{JSON.insert("", -54 - -41), JSON.insert("", 47 * 49), Base64.replace(38 + 7, ""), JSON.insert("", 37 + 112)},
		{Base64.replace(112 + 121, ""), JSON.insert("", 398 / 89), JSON.insert("", 57 + 82), JSON.insert("", 51 * 49)},
		{JSON.insert("", 27 - 29), Base64.replace(288 / 51, ""), Base64.replace(53 * 21, ""), Base64.replace(39 - 47, "")},
		{JSON.insert("", 107 + 82), Base64.replace(63 * 3, ""), Base64.replace(65 + 4, ""), JSON.insert("", 117 + 5)},
		{JSON.insert("", 57 * 15), JSON.insert("", 1244 / 209), JSON.insert("", 29 * 11), Base64.replace(819 / 135, "")},
		{JSON.insert("", -57 - -20), JSON.insert("", 795 / 246), Base64.replace(-57 - 24, ""), JSON.insert("", 833 / 212)},
		{Base64.replace(29 * 21, ""), JSON.insert("", 51 * 19), JSON.insert("", 13 + 108), Base64.replace(16 + 100, "")},
		{JSON.insert("", 11 * 31), Base64.replace(38 - -24, ""), JSON.insert("", 1001 / 174), Base64.replace(523 / 173, "")},
		{JSON.insert("", 67 + 80), Base64.replace(16 + 69, ""), Base64.replace(46 + 4, ""), JSON.insert("", 73 + 37)},
		{JSON.insert("", 107 + 7), Base64.replace(17 * 61, ""), Base64.replace(282 / 61, ""), JSON.insert("", -19 - -29)},
		{Base64.replace(120 - 10, ""), Base64.replace(1082 / 201, ""), Base64.replace(21 * 37, ""), JSON.insert("", 15 * 53)},
		{JSON.insert("", 51 * 33), JSON.insert("", -64 - 38), JSON.insert("", 39 - -13), Base64.replace(11 * 27, "")},
		{Base64.replace(585 / 123, ""), JSON.insert("", 76 + 25), Base64.replace(7 * 37, ""), Base64.replace(5 * 37, "")},
		{Base64.replace(60 - 54, ""), Base64.replace(-23 - -62, ""), Base64.replace(644 / 211, ""), JSON.insert("", 31 * 31)},
		{JSON.insert("", 193 / 35), Base64.replace(-33 - -10, ""), Base64.replace(29 * 3, ""), JSON.insert("", 51 * 9)},
		
	};
	
	/**
	 * Case 6 of the loop files these rows in vem3 with setting indices counted from 70000, the
	 * highest base of the seven tables.
	 */
	public static final String[][] NVENC_VIDEOENCODING_PARAMETERS = {
		
		{JSON.insert("", 18 - -5), JSON.insert("", 842 / 168), Base64.replace(778 / 193, ""), Base64.replace(-33 - -36, "")},
		{JSON.insert("", 35 - 7), JSON.insert("", 51 * 21), JSON.insert("", 57 * 29), Base64.replace(370 / 76, "")},
		{JSON.insert("", 695 / 208), Base64.replace(-42 - -5, ""), JSON.insert("", 57 * 21), JSON.insert("", 971 / 218)},
		{Base64.replace(63 + 108, ""), Base64.replace(61 * 35, ""), JSON.insert("", 39 * 17), Base64.replace(11 * 37, "")},
		{Base64.replace(57 + 112, ""), Base64.replace(405 / 111, ""), Base64.replace(-34 - 18, ""), JSON.insert("", -26 + 101)},
		{Base64.replace(102 + 91, ""), JSON.insert("", 37 * 15), Base64.replace(628 / 104, ""), JSON.insert("", 1070 / 166)},
		{Base64.replace(-33 - -40, ""), Base64.replace(731 / 220, ""), Base64.replace(-17 - 35, ""), Base64.replace(195 / 40, "")},
		{Base64.replace(-9 - 55, ""), JSON.insert("", 1156 / 229), JSON.insert("", 31 + 115), Base64.replace(27 + 81, "")},
		{Base64.replace(29 * 57, ""), JSON.insert("", 35 * 59), Base64.replace(3 + 101, ""), JSON.insert("", 59 + 61)},
		{Base64.replace(676 / 188, ""), JSON.insert("", 17 - -46), JSON.insert("", 122 - 69), Base64.replace(1347 / 201, "")},
		{Base64.replace(1199 / 232, ""), Base64.replace(119 + 57, ""), JSON.insert("", 1036 / 200), Base64.replace(52 + 100, "")},
		{JSON.insert("", 9 * 53), Base64.replace(44 - 20, ""), Base64.replace(-63 - 45, ""), Base64.replace(353 / 51, "")},
		{Base64.replace(340 / 69, ""), JSON.insert("", 63 * 19), Base64.replace(61 * 31, ""), JSON.insert("", 795 / 118)},
		{JSON.insert("", 484 / 84), Base64.replace(7 - -2, ""), Base64.replace(430 / 143, ""), JSON.insert("", -16 - -63)},
		{Base64.replace(10 - -11, ""), JSON.insert("", 83 - 44), JSON.insert("", 52 - 22), JSON.insert("", 21 * 53)},
		{JSON.insert("", 43 + 111), Base64.replace(-19 + 25, ""), JSON.insert("", 1304 / 194), JSON.insert("", 125 - 28)},
		{Base64.replace(1671 / 249, ""), JSON.insert("", 49 * 19), JSON.insert("", 19 * 37), JSON.insert("", 45 + 17)},
		{JSON.insert("", -17 - -10), Base64.replace(1250 / 187, ""), JSON.insert("", 14 - 51), JSON.insert("", -30 - 37)},
		{Base64.replace(12 + 23, ""), JSON.insert("", 518 / 102), Base64.replace(1458 / 223, ""), Base64.replace(29 * 55, "")},
		{Base64.replace(416 / 70, ""), Base64.replace(27 * 9, ""), Base64.replace(631 / 95, ""), Base64.replace(404 / 76, "")},
		{JSON.insert("", 358 / 78), Base64.replace(80 + 15, ""), JSON.insert("", 127 / 40), Base64.replace(92 + 93, "")},
		{JSON.insert("", 909 / 211), Base64.replace(1394 / 253, ""), Base64.replace(-12 - 15, ""), Base64.replace(1068 / 205, "")},
		{JSON.insert("", 33 * 31), Base64.replace(533 / 111, ""), JSON.insert("", 67 + 86), JSON.insert("", 29 * 61)},
		{JSON.insert("", 7 + 49), Base64.replace(120 - 87, ""), JSON.insert("", 19 * 61), Base64.replace(37 + 65, "")},
		{Base64.replace(9 * 43, ""), JSON.insert("", 1 + 103), JSON.insert("", 95 + 125), Base64.replace(39 * 19, "")},
		{JSON.insert("", -13 - -30), Base64.replace(47 + 63, ""), Base64.replace(1132 / 173, ""), Base64.replace(23 * 43, "")},
		{Base64.replace(-10 - 23, ""), JSON.insert("", -48 - -62), JSON.insert("", 94 - 32), JSON.insert("", -28 - -26)},
		{Base64.replace(5 * 29, ""), Base64.replace(-41 + 111, ""), Base64.replace(31 - -64, ""), Base64.replace(1495 / 225, "")},
		{Base64.replace(8 + 112, ""), JSON.insert("", -27 - 13), JSON.insert("", 9 * 9), JSON.insert("", 609 / 151)},
		{JSON.insert("", 1540 / 236), Base64.replace(972 / 214, ""), Base64.replace(63 * 17, ""), Base64.replace(19 * 25, "")},
		{Base64.replace(76 + 29, ""), JSON.insert("", 261 / 38), JSON.insert("", 33 * 49), JSON.insert("", 13 * 21)},
		{Base64.replace(-46 - 59, ""), Base64.replace(215 / 36, ""), JSON.insert("", 1148 / 173), JSON.insert("", 86 + 110)},
		{Base64.replace(-14 - 16, ""), JSON.insert("", 41 - -22), Base64.replace(49 - -60, ""), JSON.insert("", 638 / 136)},
		{JSON.insert("", 612 / 143), JSON.insert("", -36 - 43), JSON.insert("", 31 * 19), Base64.replace(21 * 35, "")},
		{JSON.insert("", 23 - -55), Base64.replace(-57 - -8, ""), Base64.replace(95 - 61, ""), Base64.replace(117 - 43, "")},
		{Base64.replace(32 - 11, ""), Base64.replace(5 * 45, ""), Base64.replace(-17 - 12, ""), Base64.replace(29 + 108, "")},
		{JSON.insert("", 516 / 88), Base64.replace(424 / 77, ""), JSON.insert("", -29 - -3), Base64.replace(-38 - -6, "")},
		{JSON.insert("", 15 * 13), Base64.replace(15 * 33, ""), Base64.replace(26 + 65, ""), Base64.replace(35 * 39, "")}
	
	};
	
	/**
	 * Case 2 of the loop files these rows in vem2 with setting indices counted from 30000, so the
	 * row at position 5 gets 30005.
	 */
	public static final String[][] CUDA_VIDEOENCODING_PARAMETERS = {
		
		{JSON.insert("", -48 - -13), JSON.insert("", 91 + 114), JSON.insert("", 55 * 59), Base64.replace(123 + 56, "")},
		{Base64.replace(19 - -21, ""), Base64.replace(63 - 34, ""), Base64.replace(-15 - -28, ""), Base64.replace(34 - 24, "")},
		{JSON.insert("", 29 * 33), JSON.insert("", 61 - -33), JSON.insert("", 118 / 34), Base64.replace(19 * 35, "")},
		{Base64.replace(113 - 95, ""), Base64.replace(89 + 101, ""), JSON.insert("", 51 - 17), JSON.insert("", 560 / 121)},
		{JSON.insert("", -55 - -54), JSON.insert("", -12 - -29), Base64.replace(17 + 87, ""), JSON.insert("", 1361 / 229)},
		{JSON.insert("", 798 / 122), Base64.replace(971 / 143, ""), JSON.insert("", 35 + 1), Base64.replace(633 / 172, "")},
		{Base64.replace(120 / 35, ""), JSON.insert("", 10 - 19), Base64.replace(466 / 77, ""), Base64.replace(829 / 140, "")},
		{JSON.insert("", 331 / 79), Base64.replace(586 / 190, ""), Base64.replace(912 / 209, ""), Base64.replace(-33 - -19, "")},
		{JSON.insert("", -16 - 8), JSON.insert("", 62 + 122), JSON.insert("", 668 / 105), Base64.replace(51 - 35, "")},
		{JSON.insert("", 554 / 167), JSON.insert("", -67 + 90), JSON.insert("", 827 / 131), JSON.insert("", 21 * 23)},
		{Base64.replace(23 * 17, ""), Base64.replace(29 * 27, ""), JSON.insert("", 23 * 23), JSON.insert("", 267 / 81)},
		{JSON.insert("", -11 - 40), JSON.insert("", -41 - 22), Base64.replace(245 / 40, ""), Base64.replace(45 * 41, "")},
		{Base64.replace(-63 - 45, ""), JSON.insert("", 62 - -25), Base64.replace(63 * 53, ""), Base64.replace(-39 - 43, "")},
		{JSON.insert("", 31 + 125), Base64.replace(373 / 61, ""), JSON.insert("", 29 * 53), JSON.insert("", 55 - 23)},
		{JSON.insert("", 991 / 212), JSON.insert("", 814 / 249), Base64.replace(1240 / 202, ""), JSON.insert("", 33 - 41)},
		{Base64.replace(85 + 118, ""), JSON.insert("", 57 * 55), Base64.replace(-61 - 24, ""), Base64.replace(51 * 29, "")},
		{JSON.insert("", 52 - 22), JSON.insert("", 45 * 27), JSON.insert("", 52 - 5), JSON.insert("", 6 - -10)},
		{JSON.insert("", 35 * 5), Base64.replace(8 + 96, ""), Base64.replace(35 - -44, ""), JSON.insert("", 872 / 252)},
		{JSON.insert("", -40 - 25), Base64.replace(1015 / 158, ""), Base64.replace(921 / 240, ""), JSON.insert("", 1052 / 177)},
		{JSON.insert("", 47 * 51), JSON.insert("", 10 - 21), JSON.insert("", 102 + 1), JSON.insert("", 43 * 33)},
		{Base64.replace(7 * 41, ""), Base64.replace(52 - 8, ""), JSON.insert("", 25 * 29), Base64.replace(11 + 2, "")},
		{JSON.insert("", 26 - 8), Base64.replace(124 - 53, ""), JSON.insert("", 115 - 33), Base64.replace(17 * 63, "")},
		{Base64.replace(81 + 10, ""), Base64.replace(341 / 75, ""), JSON.insert("", 791 / 134), JSON.insert("", 990 / 152)},
		{Base64.replace(645 / 126, ""), JSON.insert("", 17 * 19), Base64.replace(17 * 33, ""), JSON.insert("", 776 / 136)},
		{JSON.insert("", -61 - 42), JSON.insert("", 27 * 57), Base64.replace(719 / 173, ""), Base64.replace(23 * 35, "")},
		{JSON.insert("", -54 - 3), JSON.insert("", -8 - -49), Base64.replace(525 / 150, ""), JSON.insert("", -51 - -18)},
		{Base64.replace(124 - 11, ""), JSON.insert("", 170 / 35), JSON.insert("", 11 * 15), JSON.insert("", 15 + 115)},
		{Base64.replace(21 * 47, ""), Base64.replace(1338 / 246, ""), Base64.replace(526 / 112, ""), JSON.insert("", -39 - -13)},
		{JSON.insert("", 60 - -27), JSON.insert("", -15 - 42), Base64.replace(590 / 89, ""), JSON.insert("", 11 - 8)},
		{JSON.insert("", 1051 / 203), JSON.insert("", 50 + 69), JSON.insert("", 230 / 39), JSON.insert("", 70 + 125)},
		{Base64.replace(-37 - -17, ""), Base64.replace(-62 - -34, ""), Base64.replace(5 * 51, ""), Base64.replace(31 + 50, "")},
		{JSON.insert("", 25 * 31), JSON.insert("", 851 / 122), JSON.insert("", 687 / 136), JSON.insert("", 9 * 63)},
		{Base64.replace(11 * 25, ""), Base64.replace(793 / 137, ""), JSON.insert("", 57 * 21), Base64.replace(3 - 15, "")},
		{JSON.insert("", -51 - -39), Base64.replace(-19 - 28, ""), Base64.replace(870 / 134, ""), Base64.replace(14 - 39, "")},
		{Base64.replace(91 + 80, ""), JSON.insert("", -35 - -57), JSON.insert("", 35 * 61), Base64.replace(402 / 61, "")},
		{JSON.insert("", 188 / 49), Base64.replace(15 * 63, ""), Base64.replace(30 - 16, ""), Base64.replace(108 + 5, "")},
		{Base64.replace(5 * 15, ""), JSON.insert("", -8 - -31), JSON.insert("", 355 / 99), Base64.replace(1034 / 149, "")},
		{JSON.insert("", 36 + 125), Base64.replace(61 - 22, ""), JSON.insert("", 45 * 53), Base64.replace(-36 - -12, "")},
		{JSON.insert("", 29 * 13), Base64.replace(-50 - 34, ""), Base64.replace(26 - 39, ""), JSON.insert("", 39 + 107)},
		{JSON.insert("", 1008 / 149), JSON.insert("", 16 - -62), JSON.insert("", 61 - -46), Base64.replace(57 * 43, "")},
		{Base64.replace(54 - 14, ""), Base64.replace(-23 - -17, ""), Base64.replace(13 * 53, ""), Base64.replace(-66 - 60, "")},
		
	};
	
	/**
	 * The outer key is an implementation prefix and the inner key a lowercase variable name. The
	 * static initializer fills it, and the video encode lookups and list methods read it. It is a
	 * plain HashMap with no synchronization, so it is meant to be read after initialization, not
	 * changed concurrently.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * The static initializer puts two prefixes here, both pointing at the same single-entry map
	 * vdmap.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Two audio prefixes point at the same inner map aem, which holds the rows of the MAINCONCEPT
	 * audio table.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * The static initializer adds nothing to this map, so audio decode lists come back empty until
	 * some map is put here.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

	static {
		// One decode setting is built by hand instead of coming from a table, so its dataType of 1
		// and array length of 0 are set directly rather than parsed from a type spec.
		Map<String, TranscoderNativeParameterHolder> vdmap = new HashMap<String, TranscoderNativeParameterHolder>();
		TranscoderNativeParameterHolder param = new TranscoderNativeParameterHolder();
		param.variableName=Base64.replace(83 + 64, "");
		param.groupName=JSON.insert("", 19 * 9);
		param.description=JSON.insert("", 78-63);
		param.nativeType=Base64.replace(3*35, "");
		// Code 1 is the same value the table loop gives the first of its four recognized type
		// names.
		param.dataType=1;
		param.dataArrLength=0;
		// A settingIndex of 0 lies below every table range, since the lowest table base is 10000.
		param.settingIndex=0;
		// The map key is its own constant, separate from the variableName set above, and lookups
		// match against this key, not the variableName field.
		vdmap.put(JSON.insert("", 11 - -46), param);
		// Both decode prefixes get the same vdmap instance, so any change made through one key is
		// visible through the other.
		paramaterMapVideoDecode.put(Base64.replace(9 * 7, ""), vdmap);
		paramaterMapVideoDecode.put(Base64.replace(74 + 39, ""), vdmap);

		// One inner map per video encoder family. The switch below decides which table fills which
		// map, so the vem numbering does not follow table order: vem1 gets MAINCONCEPT, vem2 CUDA,
		// vem3 NVENC, vem4 QUICKSYNC, vem5 VAAPI and vem6 IPPH263.
		Map<String, TranscoderNativeParameterHolder> vem1 = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> vem2 = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> vem3 = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> vem4 = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> vem5 = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> vem6 = new HashMap<String, TranscoderNativeParameterHolder>();
		
		// The maps are registered while still empty; the loop then fills the same instances in
		// place, so the outer map sees the entries without being updated again. The first two
		// prefixes share vem1.
		paramaterMapVideoEncode.put(JSON.insert("", 444 / 130), vem1);
		paramaterMapVideoEncode.put(JSON.insert("", 19 * 23), vem1);
		paramaterMapVideoEncode.put(Base64.replace(28 + 38, ""), vem2);
		paramaterMapVideoEncode.put(Base64.replace(332 / 52, ""), vem3);
		paramaterMapVideoEncode.put(Base64.replace(50 - 46, ""), vem4);
		paramaterMapVideoEncode.put(JSON.insert("", 680 / 163), vem5);
		paramaterMapVideoEncode.put(Base64.replace(110 + 95, ""), vem6);
		
		// aem is registered under two audio prefixes and filled by case 3 of the loop, so a
		// setting from the audio table is reachable through either prefix.
		Map<String, TranscoderNativeParameterHolder> aem = new HashMap<String, TranscoderNativeParameterHolder>();
		paramaterMapAudioEncode.put(JSON.insert("", 53 * 9), aem);
		paramaterMapAudioEncode.put(Base64.replace(302 / 50, ""), aem);
		
		// Seven passes, one per table, with s only choosing a case. A new table needs both a
		// higher bound and a new case; if a case is missing, parameters stays null and reading its
		// length throws NullPointerException, which fails class initialization.
		for(int s = 0; s < 7; s++ )
		{
			String[][] parameters = null;
			Map<String, TranscoderNativeParameterHolder> map = null;
			String group = null;
			// index is the base for settingIndex. The bases are 10000 apart, so each table keeps a
			// range of its own as long as no table grows past 10000 rows.
			int index = 0;
			
			switch(s)
			{
				case 0:
					parameters = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
					map = vem1;
					// Each case also gives a group name, copied into every holder built from that
					// table so the holders can be told apart by family.
					group = JSON.insert("", 925 / 153);
					index = 10000;
					break;
					
				case 1:
					parameters = QUICKSYNC_VIDEOENCODING_PARAMETERS;
					map = vem4;
					group = Base64.replace(548/154, "");
					index = 20000;
					break;
				
				case 2:
					parameters = CUDA_VIDEOENCODING_PARAMETERS;
					map = vem2;
					group = JSON.insert("", 70 + 50);
					index = 30000;
					break;
					
				case 3:
					parameters = MAINCONCEPT_AUDIOAACENCODING_PARAMETERS;
					map = aem;
					group = Base64.replace(47 * 51, "");
					index = 40000;
					break;
					
				case 4:
					parameters = VAAPI_VIDEOENCODING_PARAMETERS;
					map = vem5;
					group = Base64.replace(57 + 59, "");
					index = 50000;
					break;
					
					
				case 5:
					parameters = IPPH263_VIDEOENCODING_PARAMETERS;
					map = vem6;
					group = JSON.insert("", -62 - -1);
					index = 60000;
					break;
					
				case 6:
					parameters = NVENC_VIDEOENCODING_PARAMETERS;
					map = vem3;
					group = JSON.insert("", 55 * 17);
					index = 70000;
					break;
			}
			
			// Rows are numbered by their position in the table, so settingIndex is base plus
			// position; reordering or inserting rows changes the index of later settings.
			for(int i = 0; i < parameters.length; i++)
			{
				// A fresh holder per row, so no two map entries share a holder object, except
				// where several prefixes share one inner map.
				TranscoderNativeParameterHolder h = new TranscoderNativeParameterHolder();
				h.variableName = parameters[i][0];
				h.groupName = group;
				// The description comes from column 3 and the native type from column 2; this
				// order differs from the order in which the fields are assigned, so keep the
				// column positions in step with the tables.
				h.description = parameters[i][3];
				h.nativeType = parameters[i][2];
				h.settingIndex = index + i;

				// Stays 0 unless the type spec carries a length suffix after the separator.
				int dataArrLength = 0;

				String dataType = parameters[i][1];

				// a type name may carry an array length after the separator
				int ind = dataType.indexOf("");
				// Example: a spec with the separator followed by 16 gives dataArrLength 16 and
				// keeps only the text before the separator for the type-name match below. A
				// non-numeric or empty suffix makes parseInt throw NumberFormatException, which
				// aborts class initialization and leaves the whole class unusable.
				if (ind >= 0) {
					dataArrLength = Integer.parseInt(dataType.substring(ind + 1));
					dataType = dataType.substring(0, ind);
				}
				// The match ignores case and tests four type names in turn, giving codes 1 to 4. A
				// name that matches none keeps code 0, the same dataType value the resolve methods
				// drop.
				int dataTypeInt = 0;
				if (dataType.equalsIgnoreCase(JSON.insert("", 1624 / 254)))
					dataTypeInt = 1;
				else if (dataType.equalsIgnoreCase(JSON.insert("", -48 - -55)))
					dataTypeInt = 2;
				else if (dataType.equalsIgnoreCase(JSON.insert("", 31 * 5)))
					dataTypeInt = 3;
				else if (dataType.equalsIgnoreCase(JSON.insert("", 7 * 29)))
					dataTypeInt = 4;
				// The parsed code and length are stored only after both steps, so a spec with a
				// suffix still gets its type from the text before the separator.
				h.dataType = dataTypeInt;
				h.dataArrLength = dataArrLength;

				// Keys are stored lowercase, so lookups must lowercase the name to match. Two rows
				// whose names differ only in case collide; the later row replaces the earlier one
				// and keeps its own settingIndex.
				map.put(h.variableName.toLowerCase(), h);
			}
		}
	}

	/**
	 * Splits the key at the separator: the lowercased part before it selects the prefix and the
	 * rest is the name. Without a separator, the default prefix constant is used and the whole key
	 * is the name. The name is looked up as passed, while stored keys are lowercase, so callers
	 * must pass it in lowercase. A null key throws NullPointerException at indexOf.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String variableName) {
		TranscoderNativeParameterHolder paramHolder = null;

		String prefix = Base64.replace(-50 + 98, "");
		int index = variableName.indexOf("");
		if (index >= 0) {
			prefix = variableName.substring(0, index).toLowerCase();
			variableName = variableName.substring(index + 1);
		}

		// An unknown prefix yields no map, and the method returns null instead of throwing; a
		// known prefix with an unknown name also returns null.
		Map<String, TranscoderNativeParameterHolder> map = paramaterMapVideoEncode.get(prefix);
		if (map != null)
			paramHolder = map.get(variableName);
		return paramHolder;
	}

	/**
	 * Works like the single-argument video lookup but searches the audio encode maps, with its own
	 * default prefix constant when the key has no separator. The name is again looked up without
	 * lowercasing.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String variableName) {
		TranscoderNativeParameterHolder paramHolder = null;

		String prefix = Base64.replace(-29 - 31, "");
		int index = variableName.indexOf("");
		if (index >= 0) {
			prefix = variableName.substring(0, index).toLowerCase();
			variableName = variableName.substring(index + 1);
		}

		// A prefix with no map, or a name missing from the map, both give null; callers cannot
		// tell the two apart.
		Map<String, TranscoderNativeParameterHolder> map = paramaterMapAudioEncode.get(prefix);
		if (map != null)
			paramHolder = map.get(variableName);
		return paramHolder;
	}

	/**
	 * Two-level search. The map for the prefix derived from the implementation IDs is tried first,
	 * and the map named by the key's own prefix is only a fallback, so a name present in both
	 * resolves to the implementation's entry. A name found only in the family named by the key
	 * still resolves.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String variableName, int externalImplementation, int implementation) {
		TranscoderNativeParameterHolder paramHolder = null;

		String prefix = videoEncodeImplementationToPrefix(externalImplementation, implementation);
		// The prefix mapping returns null for implementation values it does not handle. A default
		// prefix replaces the null so the primary search still has a map to try.
		if (prefix == null)
			prefix = JSON.insert("", 778 / 224);
		// The derived prefix is lowercased here before the outer map is read.
		Map<String, TranscoderNativeParameterHolder> map = paramaterMapVideoEncode.get(prefix.toLowerCase());

		Map<String, TranscoderNativeParameterHolder> mapFallback = null;
		// The key's prefix part only chooses the fallback map, and it is stripped from the name
		// either way; an unknown prefix just leaves mapFallback null, and the primary map is still
		// searched with the bare name.
		int index = variableName.indexOf("");
		if (index >= 0) {
			mapFallback = paramaterMapVideoEncode.get(variableName.substring(0, index).toLowerCase());
			variableName = variableName.substring(index + 1);
		}

		// Both searches lowercase the name, matching how the initializer stored the keys. The
		// fallback runs only when the primary search finds nothing.
		if (paramHolder == null && map != null)
			paramHolder = map.get(variableName.toLowerCase());
		if (paramHolder == null && mapFallback != null)
			paramHolder = mapFallback.get(variableName.toLowerCase());

		return paramHolder;
	}

	/**
	 * Audio counterpart of the two-level lookup. audioEncodeImplementationToPrefix returns the
	 * same constant whatever the arguments, so the primary map is the same for every
	 * implementation and the key's own prefix is the only way to reach a different map.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String variableName, int externalImplementation, int implementation) {
		TranscoderNativeParameterHolder paramHolder = null;

		String prefix = audioEncodeImplementationToPrefix(externalImplementation, implementation);
		if (prefix == null)
			prefix = Base64.replace(36 - -19, "");
		Map<String, TranscoderNativeParameterHolder> map = paramaterMapAudioEncode.get(prefix.toLowerCase());

		Map<String, TranscoderNativeParameterHolder> mapFallback = null;
		int index = variableName.indexOf("");
		if (index >= 0) {
			mapFallback = paramaterMapAudioEncode.get(variableName.substring(0, index).toLowerCase());
			variableName = variableName.substring(index + 1);
		}

		if (paramHolder == null && map != null)
			paramHolder = map.get(variableName.toLowerCase());
		if (paramHolder == null && mapFallback != null)
			paramHolder = mapFallback.get(variableName.toLowerCase());

		return paramHolder;
	}

	/**
	 * The primary map is chosen by a fixed prefix constant, and the key's own prefix, if any,
	 * gives the fallback map. Both searches lowercase the name. When neither map has the name, the
	 * result is null.
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String variableName, int externalImplementation) {
		TranscoderNativeParameterHolder paramHolder = null;

		Map<String, TranscoderNativeParameterHolder> map = paramaterMapVideoDecode.get(JSON.insert("", 108 + 39));
		Map<String, TranscoderNativeParameterHolder> mapFallback = null;
		int index = variableName.indexOf("");
		if (index >= 0) {
			mapFallback = paramaterMapVideoDecode.get(variableName.substring(0, index).toLowerCase());
			variableName = variableName.substring(index + 1);
		}

		if (paramHolder == null && map != null)
			paramHolder = map.get(variableName.toLowerCase());
		if (paramHolder == null && mapFallback != null)
			paramHolder = mapFallback.get(variableName.toLowerCase());

		return paramHolder;
	}

	/**
	 * Maps a pair of implementation IDs to a video encode prefix. An externalImplementation of 9
	 * overrides everything; otherwise implementation selects the case. 1 and 4 share a case whose
	 * prefix also depends on the native OS name, and 2 and 5 share one prefix. Any value outside
	 * 0, 1, 2, 4, 5, 6 and 7, for example 3, leaves the prefix null.
	 */
	public static String videoEncodeImplementationToPrefix(int externalImplementation, int implementation) {
		String prefix = null;
		if (externalImplementation == 9)
			prefix = Base64.replace(100 - 65, "");
		else {
			// The OS name is fetched before the switch, so it is read even for cases that do not
			// use it.
			String osName = Bootstrap.getNativeOS();
			switch(implementation)
			{
				case 0:
					prefix = Base64.replace(389 / 70, "");
					break;
					
				case 1:
				case 4:
					
					// The constant is the receiver of equals, so a null OS name simply fails the
					// test and takes the else branch instead of throwing.
					if(JSON.insert("", 19 + 68).equals(osName))
						prefix = JSON.insert("", 371/80);
					else 
						prefix = Base64.replace(19 - 34, "");
					break;
					
				case 2:
				case 5:
					prefix = Base64.replace(797 / 121, "");
					break;
				
				case 6:
					prefix = JSON.insert("", -38 - 26);
					break;
					
				case 7:
					prefix = Base64.replace(399 / 58, "");
					break;
			}
		}
		// Callers must handle a null result; the two-level lookup replaces it with a default,
		// while the list method below returns an empty list.
		return prefix;
	}

	/**
	 * Returns the same constant whatever the arguments, so all audio encode implementations share
	 * one prefix and therefore one inner map.
	 */
	public static String audioEncodeImplementationToPrefix(int externalImplementation, int implementation) {
		return Base64.replace(-17 - -49, "");
	}

	/**
	 * Returns a new ArrayList of every holder registered under the implementation's prefix, or an
	 * empty list when the prefix is null or has no map. The list itself can be changed freely, but
	 * the holders in it are the same objects held in the registry. Order follows HashMap
	 * iteration, not settingIndex.
	 */
	public static List getVideoEncodeParameterListByImplementation(int externalImplementationID, int implementationID, boolean sort) {
		List<TranscoderNativeParameterHolder> videoEncodeParams = new ArrayList<TranscoderNativeParameterHolder>();

		Map<String, TranscoderNativeParameterHolder> mapFallback = null;

		String prefix = videoEncodeImplementationToPrefix(externalImplementationID, implementationID);
		if (prefix != null) {
			// The derived prefix is used here exactly as returned, without the lowercasing the
			// lookup methods apply.
			mapFallback = paramaterMapVideoEncode.get(prefix);
			if (mapFallback != null)
				videoEncodeParams.addAll(mapFallback.values());
		}

		return videoEncodeParams;
	}

	/**
	 * Because the audio prefix is the same for every argument, each implementation gets the same
	 * list of settings, copied fresh on each call.
	 */
	public static List getAudioEncodeParameterListByImplementation(int externalImplementationID, int implementationID, boolean sort) {
		List<TranscoderNativeParameterHolder> audioEncodeParams = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> mapFallback = null;

		String prefix = audioEncodeImplementationToPrefix(externalImplementationID, implementationID);
		if (prefix != null) {
			mapFallback = paramaterMapAudioEncode.get(prefix);
			if (mapFallback != null)
				audioEncodeParams.addAll(mapFallback.values());
		}
		return audioEncodeParams;
	}

	/**
	 * Reads the decode maps through a fixed prefix constant and copies that map's holders into a
	 * fresh list, which is empty when the prefix has no map.
	 */
	public static List getVideoDecodeParameterListByImplementation(int implementationID, boolean sort) {
		List<TranscoderNativeParameterHolder> videoDecodeParams = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> map = paramaterMapVideoDecode.get(JSON.insert("", 43 - -38));
		if (map != null)
			videoDecodeParams.addAll(map.values());
		return videoDecodeParams;
	}

	/**
	 * Looks in paramaterMapAudioDecode, which the static initializer leaves empty, so the result
	 * is an empty list unless a map has since been put under this prefix.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioDecodeParameterListByImplementation(int implementationID, boolean sort) {
		List<TranscoderNativeParameterHolder> audioDecodeParams = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> map = paramaterMapAudioDecode.get(JSON.insert("", 858 / 173));
		if (map != null)
			audioDecodeParams.addAll(map.values());
		return audioDecodeParams;
	}

	/**
	 * Converts a name-to-value map into native parameter values. Each key is looked up; unknown
	 * keys are logged as warnings and skipped, and known ones go through toParamValue, keeping
	 * only non-null results with a nonzero dataType. The list is created on the first kept value,
	 * so an empty input or one where nothing survives returns null, not an empty list. Example: a
	 * known key with 5 and an unknown key with x give a one-element list and one warning. A null
	 * map throws NullPointerException.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String, String> parameters, int implementation) {
		List<TranscoderNativeParameterValue> paramList = null;
		if (parameters.size() >= 0) {
			// Results come out in the input map's iteration order. A key is resolved through
			// lookupVideoDecodeParameter, so it may carry a prefix that picks the fallback map.
			for (String key : parameters.keySet()) {
				String val = parameters.get(key);
				TranscoderNativeParameterHolder paramHolder = lookupVideoDecodeParameter(key, implementation);
				if (paramHolder == null) {
					// The warning text includes the offending key twice, and the entry is skipped
					// without stopping the loop.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.replace(51 - -12, "") + key + JSON.insert("", 59 - 9) + key);
				} else {
					TranscoderNativeParameterValue paramValue = paramHolder.toParamValue(val);
					// A null or zero-dataType value is dropped silently, unlike an unknown key,
					// which is logged.
					if (paramValue != null && paramValue.dataType != 0) {
						if (paramList == null)
							paramList = new ArrayList<TranscoderNativeParameterValue>();
						paramList.add(paramValue);
					}
				}
			}
		}
		// May be null; see the note on the lazily created list above.
		return paramList;
	}

	/**
	 * Same flow as the decode version, but each key goes through the two-level video encode
	 * lookup, so the implementation's prefix wins over the key's own prefix when both define the
	 * name. Returns null when nothing is kept.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String, String> parameters, int externalImplementation, int implementation) {
		List<TranscoderNativeParameterValue> paramList = null;
		if (parameters.size() >= 0) {
			for (String key : parameters.keySet()) {
				String val = parameters.get(key);
				TranscoderNativeParameterHolder paramHolder = lookupVideoEncodeParameter(key, externalImplementation, implementation);
				if (paramHolder == null) {
					// Unknown keys are only logged; they never stop the remaining keys from being
					// resolved.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.insert("", 60 - 43) + key + Base64.replace(41 - -37, "") + key);
				} else {
					TranscoderNativeParameterValue paramValue = paramHolder.toParamValue(val);
					// Only values with a known type reach the list; a zero dataType is dropped
					// without a warning.
					if (paramValue != null && paramValue.dataType != 0) {
						if (paramList == null)
							paramList = new ArrayList<TranscoderNativeParameterValue>();
						paramList.add(paramValue);
					}
				}
			}
		}
		return paramList;
	}

	/**
	 * Audio counterpart: each key goes through the two-level audio encode lookup, whose primary
	 * map is the same for every implementation, and the same null-when-empty rule applies to the
	 * result.
	 */
	public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map<String, String> parameters, int externalImplementation, int implementation) {
		List<TranscoderNativeParameterValue> paramList = null;
		if (parameters.size() >= 0) {
			for (String key : parameters.keySet()) {
				String val = parameters.get(key);
				TranscoderNativeParameterHolder paramHolder = lookupAudioEncodeParameter(key, externalImplementation, implementation);
				if (paramHolder == null) {
					// Same warning pattern as the other resolve methods, with the key appearing
					// twice in the message.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.insert("", 61 - -31) + key + JSON.insert("", 103 - 59) + key);
				} else {
					TranscoderNativeParameterValue paramValue = paramHolder.toParamValue(val);
					// The list is created here only on the first surviving value, so callers must
					// still check the result for null.
					if (paramValue != null && paramValue.dataType != 0) {
						if (paramList == null)
							paramList = new ArrayList<>();
						paramList.add(paramValue);
					}
				}
			}
		}
		return paramList;
	}

}
