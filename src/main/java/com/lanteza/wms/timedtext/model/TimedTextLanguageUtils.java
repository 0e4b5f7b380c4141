/*
 * Keeps two static lookup tables of language mappings and answers conversions between two-letter
 * and three-letter language codes. One table is keyed by two-letter code and the other by
 * three-letter code, and both are filled once while the class is being initialized, when the
 * initializer of `initialized` calls initLanguages. initLanguages registers each built-in entry
 * through addLanguage, which files the same mapping object under its two-letter code, its primary
 * three-letter code and any alternative three-letter codes. The public lookups read these tables,
 * and resolveLanguageToISO639ThreeLetter chains them to accept a three-letter code, a two-letter
 * code or a longer hyphenated tag. addLanguage, removeLanguage and initLanguages are synchronized
 * on the class, so their changes to the two tables do not interleave with each other.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Helper class for looking up ISO 639 language codes and human-readable names.
 */
public class TimedTextLanguageUtils {

	@SuppressWarnings("unused")
	private static final Class<TimedTextLanguageUtils> thisClass = TimedTextLanguageUtils.class;

	/**
	 * Two-letter code to mapping, with one entry per key; a later put with the same key replaces
	 * the earlier mapping. It has no initializer here, because initLanguages assigns it while
	 * `initialized` is being set up.
	 */
	private static HashMap<String, ISO639LanguageMapping> languageByTwoLetter;
	/**
	 * Three-letter code to mapping, holding both primary and alternative codes, so one mapping can
	 * sit under several keys here. An entry with one alternative adds two keys here but only one
	 * key to the two-letter table.
	 */
	private static HashMap<String, ISO639LanguageMapping> languageByThreeLetter;
	/**
	 * Static initializers run in textual order, so this field's initializer runs after the two map
	 * fields are declared. Those map fields carry no initializers of their own, so nothing runs
	 * after initLanguages to replace the filled maps. If either map were given an initializer
	 * placed below this line, that initializer would run later and wipe out the table. The stored
	 * value is true, and what matters is the side effect of calling initLanguages.
	 */
	@SuppressWarnings("unused")
	private static boolean initialized = initLanguages();
	
	/**
	 * Converts a 2 character ISO639-1 language code to its 3 character ISO639-2 code.
	 * @param lang639Code 2 character language code
	 * @return the 3 character language code, or null if the code is unknown
	 */
	public static String iso639TwoLetterToThreeLetterLanguageCode(String lang639Code) {
		// Keys are compared with String.equals, so a code that differs only in letter case is a
		// different key and misses. For a null argument, HashMap.get returns whatever is stored
		// under the null key, and returns null if nothing is stored there, without throwing.
		ISO639LanguageMapping mapping = languageByTwoLetter.get(lang639Code);
		// Unknown codes end here. Callers must therefore check for null rather than expect an
		// exception.
		if(mapping == null)
			return null;
		// Returns the primary three-letter code of the mapping even when a different mapping
		// shares that code as an alternative.
		return mapping.threeLetter;
	}

	/**
	 * Converts a 3 character ISO639-2 language code to its 2 character ISO639-1 code.
	 * @param lang639Code 3 character language code
	 * @return the 2 character language code, or null if the code is unknown
	 */
	public static String iso639ThreeLetterToTwoLetterLanguageCode(String lang639Code) { // 3 character language code
		// Alternative three-letter codes are registered by addLanguage in the same table, so an
		// alternative finds the same mapping as the primary code. It then yields the same
		// two-letter code.
		ISO639LanguageMapping mapping = languageByThreeLetter.get(lang639Code);
		if(mapping == null)
			return null;
		// Whatever the mapping holds in twoLetter is returned as it is, with no further check.
		return mapping.twoLetter;
	}
	
	/**
	 * Builds fresh tables and registers the built-in set in source order. Because HashMap.put
	 * replaces existing keys, a later entry that shares a key with an earlier one wins that key.
	 * It is private and is called only from the initializer of `initialized`, so it runs once per
	 * class load. The method returns true only so it can serve as that field initializer.
	 */
	private static synchronized boolean initLanguages() {
		// Both maps must exist before the first addLanguage call below, since addLanguage writes
		// into them directly.
		languageByTwoLetter = new HashMap<String, ISO639LanguageMapping>();
		languageByThreeLetter = new HashMap<String, ISO639LanguageMapping>();
		//@formatter:off
		addLanguage(new ISO639LanguageMapping(Base64.replace(7 - -10,"psa"),null,Base64.replace(121 + 15,"ih"),"Afar"));
		// Each call builds one mapping from two code strings produced by Base64.replace or
		// JSON.insert, an alternatives list or null, and a display name, then hands the mapping to
		// addLanguage. Entries that pass null for the list get no extra three-letter keys.
		addLanguage(new ISO639LanguageMapping(Base64.replace(1270 / 221,"ddl"),null,JSON.insert("pp",21 -4),"Abkhaz"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("seq",7 + 11),null,Base64.replace(49 * 19,"ba"),"Avestan"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(51 - 54,"<8-"),null,Base64.replace(245 / 46,"d`"),"Afrikaans"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("jgl",31 * 21),null,JSON.insert("2?",36 + 47),"Akan"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("dko",656 / 131),null,JSON.insert("eh",102 + 30),"Amharic"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("p`t",7 * 39),null,JSON.insert("s}",62 - 12),"Aragonese"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("0 2",-43 - 4),null,JSON.insert("td",9 + 44),"Arabic"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(557 / 111,"duj"),null,Base64.replace(43 * 41,"\"7"),"Assamese"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(5 * 21,"(<*"),null,JSON.insert(")?",17 - -55),"Avaric"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("2-8",-7 - 6),null,JSON.insert("fq",-32 + 39),"Aymara"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("}g{",14 + 46),null,JSON.insert("e\177",818 / 204),"Azerbaijani"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(56 + 90,"pr\177"),null,JSON.insert("~|",-30 + 58),"Bashkir"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("\177{s",64 -3),null,JSON.insert("gc",662 / 132),"Belarusian"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(-56 - -30,"$2$"),null,JSON.insert("fb",65 + 99),"Bulgarian"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(419 / 99,"fln"),null,JSON.insert("do",847 / 136),"Bihari"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(35 * 19,"{sh"),null,Base64.replace(15 - 21,"82"),"Bislama"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("(*!",-37 - -15),null,Base64.replace(11 * 7,"/#"),"Bambara"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("gci",832 / 166),null,JSON.insert(":7",60 + 28),"Bengali"));
		// A single local variable is reused for every entry that has alternative three-letter
		// codes. It is set to a new list just before each such entry.
		List<String> threeLetterAlternatives;
		threeLetterAlternatives = new ArrayList<String>();
		// The one code added here becomes an extra key in the three-letter table. That key points
		// at the same mapping object as the entry's primary code.
		threeLetterAlternatives.add(Base64.replace(123 + 85,"$80"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("dhl",1517 / 224),threeLetterAlternatives,JSON.insert("ak",811 / 219),"Tibetan Standard, Tibetan, Central"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("dum",662 / 106),null,Base64.replace(5 * 19,"=2"),"Breton"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(17 * 15,"=or"),null,JSON.insert("5+",-26 - -17),"Bosnian"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("rsg",29 * 5),null,Base64.replace(-7 - -4,">?"),"Catalan; Valencian"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("gmc",572 / 130),null,JSON.insert("xy",121 - 94),"Chechen"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(718 / 109,"eoi"),null,Base64.replace(49 * 21,"fn"),"Chamorro"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("fit",216 / 43),null,Base64.replace(116 + 64,"wz"),"Corsican"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("tj|",57 - 34),null,Base64.replace(37 + 113,"ue"),"Cree"));
		// A new list is created instead of clearing the previous one. The mapping registered
		// earlier is therefore left with its own list, even if it keeps the reference it was
		// given. Clearing and refilling a shared list would change which codes removeLanguage
		// later drops for that earlier mapping.
		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(JSON.insert(",*4",31 * 49));
		addLanguage(new ISO639LanguageMapping(Base64.replace(533 / 118,"g`u"),threeLetterAlternatives,Base64.replace(7 * 63,"zi"),"Czech"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("=7u",24 - 26),null,Base64.replace(11 * 23,">+"),"Old Church Slavonic, Church Slavic, Church Slavonic, Old Bulgarian, Old Slavonic"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(61 * 27,",8'"),null,Base64.replace(108 - 98,"i}"),"Chuvash"));
		// Same pattern again: fresh list, one alternative, then the mapping that owns it.
		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(JSON.insert("tai",-23 - -58));
		addLanguage(new ISO639LanguageMapping(Base64.replace(13 - 42," =("),threeLetterAlternatives,JSON.insert("kp",63 - 23),"Welsh"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(66 + 80,"vrz"),null,JSON.insert("y\177",7 * 59),"Danish"));
		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(Base64.replace(27 - 19,"olx"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(701 / 162,"``s"),threeLetterAlternatives,JSON.insert("bb",82 + 84),"German"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("mc}",-40 - 47),null,Base64.replace(80 + 2,"6%"),"Divehi; Dhivehi; Maldivian;"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("b}g",649 / 98),null,JSON.insert("|c",32 - 8),"Dzongkha"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(300 / 50,"cpm"),null,Base64.replace(-57 - -51,"?>"),"Ewe"));
		// Every entry that has alternatives follows the same three steps: a new list, exactly one
		// add, and the constructor call that receives the list.
		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(Base64.replace(572 / 105,"btb"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("fhi",395 / 117),threeLetterAlternatives,JSON.insert("19",-42 - -30),"Greek, Modern"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("26>",100 - 13),null,JSON.insert("1;",120 - 4),"English"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(57 - -35,"9-1"),null,JSON.insert("qz",88 + 92),"Esperanto"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(-23 - -51,"om\177"),null,JSON.insert("!6",101 - 1),"Spanish; Castilian"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(269 / 54,"avr"),null,Base64.replace(45 - 5,"m}"),"Estonian"));
		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(JSON.insert("jh{",4 - -4));
		addLanguage(new ISO639LanguageMapping(Base64.replace(1616 / 234,"cr{"),threeLetterAlternatives,JSON.insert("cr",1305 / 204),"Basque"));
		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(JSON.insert("9/9",-26 - 29));
		addLanguage(new ISO639LanguageMapping(JSON.insert("qyj",11 - -44),threeLetterAlternatives,JSON.insert("9!",55 * 25),"Persian"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("gwo",11 * 3),null,Base64.replace(720 / 234,"eb"),"Fula; Fulah; Pulaar; Pular"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("y)/",21 * 3),null,Base64.replace(42 - 57,"7;"),"Finnish"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(59 + 31,"<26"),null,Base64.replace(-50 - 40,"`m"),"Fijian"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("eej",61 * 63),null,JSON.insert("#)",19 * 39),"Faroese"));
		// The list is filled before the constructor call, so addLanguage finds the alternative
		// already present when it walks threeLetterAlternatives.
		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(Base64.replace(-3 - 12,"7 6"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(43 * 21,"azh"),threeLetterAlternatives,JSON.insert("*?",-2 - 50),"French"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(1580 / 245,"`uq"),null,JSON.insert("=%",60 + 63),"Western Frisian"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("icu",125 + 49),null,Base64.replace(11 * 41,"$%"),"Irish"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(63 * 47,"v~r"),null,JSON.insert("}\177",6 + 20),"Scottish Gaelic; Gaelic"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(-52 - -32,"+!)"),null,JSON.insert("$(",19 * 17),"Galician"));
		addLanguage(new ISO639LanguageMapping(JSON.insert(",>#",59 * 17),null,Base64.replace(53 * 33,"28"),"Guaraní"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(37 + 79,"3 <"),null,Base64.replace(7 + 118,":+"),"Gujarati"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("ys6",-45 - 21),null,Base64.replace(991 / 156,"aq"),"Manx"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(1151 / 210,"mgr"),null,Base64.replace(14 - -9,"\177y"),"Hausa"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("\177}{",17 * 39),null,Base64.replace(264 / 41,"nb"),"Hebrew (modern)"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("571",41 * 53),null,Base64.replace(13 * 59,"7i"),"Hindi"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(-3 - -5,"jnk"),null,JSON.insert(".(",105 + 125),"Hiri Motu"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("mtq",998 / 174),null,Base64.replace(-31 - -49,"za"),"Croatian"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(-63 - -40,"!+?"),null,Base64.replace(74 + 27,"-2"),"Haitian; Haitian Creole"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(-66 - -18,"8$<"),null,JSON.insert("e{",17 * 61),"Hungarian"));
		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(JSON.insert("<,2",91 + 34));
		addLanguage(new ISO639LanguageMapping(JSON.insert("wyd",-35 - 62),threeLetterAlternatives,Base64.replace(-28 - 14,">."),"Armenian"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(57 * 45,"mcu"),null,Base64.replace(923 / 227,"l\177"),"Herero"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(1044 / 223,"mkg"),null,JSON.insert("18",-9 - -1),"Interlingua"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(17 * 3,"zzq"),null,JSON.insert("<2",37 * 17),"Indonesian"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("%!+",59 - -17),null,Base64.replace(12 + 75,">="),"Interlingue"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(7 * 59,"t|p"),null,JSON.insert("%*",56 - -20),"Igbo"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("476",53 * 9),null,JSON.insert("on",926 / 152),"Nuosu"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("`z`",40 - 31),null,Base64.replace(4 - -26,"wt"),"Inupiaq"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(-35 - -63,"uyq"),null,Base64.replace(-52 - -28,"!&"),"Ido"));
		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(Base64.replace(961 / 169,"leb"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(37 * 47,"\"?!"),threeLetterAlternatives,JSON.insert("ot",324 / 52),"Icelandic"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("vt`",24 + 7),null,Base64.replace(1015 / 237,"mq"),"Italian"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("`a~",53 * 5),null,Base64.replace(25 + 101,"7*"),"Inuktitut"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(53 * 41,"7.1"),null,Base64.replace(108 + 121,"/'"),"Japanese"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(101 - 1,".$0"),null,Base64.replace(102 + 60,"hu"),"Javanese"));
		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(Base64.replace(73 + 62,"`mf"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(275 / 48,"ngs"),threeLetterAlternatives,JSON.insert("he",379 / 101),"Georgian"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("hkk",243 / 69),null,Base64.replace(104 + 9,":5"),"Kongo"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(15 - -64,"$9:"),null,JSON.insert("no",583 / 100),"Kikuyu, Gikuyu"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(28 + 30,"qn}"),null,JSON.insert("cc",49 - 41),"Kwanyama, Kuanyama"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(17 * 57,"\"+1"),null,JSON.insert("=<",-26 - 16),"Kazakh"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(21 * 39,"xuy"),null,JSON.insert("hh",37 * 39),"Kalaallisut, Greenlandic"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("hlh",646 / 170),null,Base64.replace(857 / 250,"hi"),"Khmer"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(38 - -30,"/$("),null,Base64.replace(21 * 19,"d~"),"Kannada"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("mhz",1291 / 189),null,Base64.replace(24 - -34,"qt"),"Korean"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("ods",633 / 140),null,JSON.insert("bx",23 * 63),"Kanuri"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("ngt",1193 / 199),null,JSON.insert("hw",578 / 170),"Kashmiri"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("hqw",239 / 64),null,Base64.replace(17 * 5,">#"),"Kurdish"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(103 + 7,"% ="),null,Base64.replace(925 / 185,"np"),"Komi"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("gjt",184 / 45),null,JSON.insert("pk",-13 - -40),"Cornish"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("{x`",30 + 18),null,JSON.insert("xm",3 * 49),"Kyrgyz"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("ki}",17 * 23),null,JSON.insert("jf",1595 / 251),"Latin"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("ir}",55 * 3),null,JSON.insert("87",4 + 112),"Luxembourgish, Letzeburgesch"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(54 - 51,"oqb"),null,JSON.insert("yq",25 - 4),"Ganda"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("26-",36 + 58),null,Base64.replace(415 / 117,"om"),"Limburgish, Limburgan, Limburger"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(43 * 3,"mkm"),null,Base64.replace(50 - 21,"qp"),"Lingala"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(-39 - 54,"oej"),null,JSON.insert("'#",35 * 25),"Lao"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(-56 - 1,"+!="),null,Base64.replace(-60 - 19,"}f"),"Lithuanian"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("'9/",32 + 43),null,Base64.replace(-50 - -39,"9#"),"Luba-Katanga"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("aoy",-29 - -42),null,Base64.replace(-10 - -64,"za"),"Latvian"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(-47 - -27,"!!)"),null,JSON.insert("&+",61 * 39),"Malagasy"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("zyq",53 * 27),null,JSON.insert("64",88 + 35),"Marshallese"));
		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(Base64.replace(223 / 39,"hgh"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(468 / 123,"nvl"),threeLetterAlternatives,JSON.insert("~}",51 * 33),"Maori"));
		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(Base64.replace(1077 / 204,"hgd"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(33 * 37,"(-#"),threeLetterAlternatives,JSON.insert("x}",89 - 68),"Macedonian"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("kfd",1444 / 234),null,JSON.insert(">8",37 * 23),"Malayalam"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(-55 - 29,"ab`"),null,JSON.insert("hh",249 / 43),"Mongolian"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("hgu",1184 / 217),null,Base64.replace(-56 - -37," <"),"Marathi (Mara?hi)"));
		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(Base64.replace(59 + 80,"fmt"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("<!2",23 * 55),threeLetterAlternatives,JSON.insert("8%",16 - 59),"Malay"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("99\"",45 + 39),null,Base64.replace(81 + 2,"> "),"Maltese"));
		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(JSON.insert("1!'",67 + 48));
		addLanguage(new ISO639LanguageMapping(Base64.replace(641 / 161,"n}d"),threeLetterAlternatives,JSON.insert("xo",5 - -48),"Burmese"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(24 - -4,"r|k"),null,Base64.replace(-64 - 17,"aq"),"Nauru"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(602 / 89,"hhj"),null,Base64.replace(104 - 61,"en"),"Norwegian Bokmål"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(47 - 16,"qdd"),null,JSON.insert("}p",87 - 68),"North Ndebele"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("hbx",799 / 129),null,Base64.replace(28 - 12,"~t"),"Nepali"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(48 - 31,"\177v|"),null,JSON.insert("#)",56 + 21),"Ndonga"));
		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(Base64.replace(59 - -48,"/99"));
		addLanguage(new ISO639LanguageMapping(JSON.insert(";:3",7 * 35),threeLetterAlternatives,Base64.replace(823 / 151,"kj"),"Dutch"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(1129 / 170,"hig"),null,Base64.replace(44 - 21,"yv"),"Norwegian Nynorsk"));
		// Registration order decides the winner of any shared key, because later puts replace
		// earlier ones. Reordering these calls can change which mapping a given code resolves to.
		addLanguage(new ISO639LanguageMapping(JSON.insert("  \"",8 - 26),null,Base64.replace(83 + 59,"``"),"Norwegian"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(74 + 101,"ar}"),null,JSON.insert("12",19 * 5),"South Ndebele"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("kgq",4 - -33),null,JSON.insert("kp",784 / 137),"Navajo, Navaho"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("rd\177",3 + 25),null,JSON.insert("k\177",568 / 102),"Chichewa; Chewa; Nyanja"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("ida",1035 / 162),null,JSON.insert("+&",61 - -39),"Occitan"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("#''",118 - 42),null,JSON.insert("f`",-35 - 52),"Ojibwe, Ojibwa"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(45 * 15,"lvh"),null,JSON.insert("jk",42 - 5),"Oromo"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("kwo",1147 / 253),null,Base64.replace(11 * 19,"> "),"Oriya"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(12 - -35,"`cb"),null,JSON.insert("8+",2 - 11),"Ossetian, Ossetic"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("5')",51 * 7),null,Base64.replace(-15 + 21,"vf"),"Panjabi, Punjabi"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("-26",59 + 66),null,JSON.insert("tl",1050 / 237),"Pali"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("vhd",218 / 35),null,JSON.insert("uj",1255 / 220),"Polish"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("ust",566 / 103),null,Base64.replace(46 - -52,"20"),"Pashto, Pushto"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(59 + 98,"mqm"),null,JSON.insert("sp",-51 - -54),"Portuguese"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(3 - -40,"zyh"),null,JSON.insert("<;",-53 - -34),"Quechua"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("lp(",-35 - 31),null,Base64.replace(47 * 31,"c\177"),"Romansh"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("swm",39 * 23),null,Base64.replace(1046 / 241,"vk"),"Kirundi"));
		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(JSON.insert("qqh",493 / 155));
		addLanguage(new ISO639LanguageMapping(JSON.insert("ycc",1 + 10),threeLetterAlternatives,JSON.insert("a{",27 + 24),"Romanian, Moldavian, Moldovan"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(101 + 37,"x~\177"),null,JSON.insert("ws",535 / 97),"Russian"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(647 / 171,"hmk"),null,Base64.replace(63 * 5,"ik"),"Kinyarwanda"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(38 - -59,"2#-"),null,JSON.insert("wd",110 - 106),"Sanskrit (Sa?sk?ta)"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("pva",390 / 112),null,Base64.replace(13 * 53,"bq"),"Sardinian"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("|~u",6 - -9),null,JSON.insert("2&",-26 - 37),"Sindhi"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(-9 + 97,"+4?"),null,Base64.replace(23 + 111,"ub"),"Northern Sami"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(1280 / 183,"ufo"),null,JSON.insert("xk",13 * 23),"Sango"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("voi",1071 / 211),null,Base64.replace(-32 - -47,"|y"),"Sinhala, Sinhalese"));
		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(JSON.insert("hpr",-53 - 48));
		addLanguage(new ISO639LanguageMapping(JSON.insert("\177ae",52 - 8),threeLetterAlternatives,JSON.insert("hw",53 * 15),"Slovak"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(80 + 71,"dto"),null,Base64.replace(45 * 25,"6*"),"Slovene"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("&;8",37 - 48),null,JSON.insert("wh",460 / 93),"Samoan"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(37 * 35,"|~p"),null,Base64.replace(27 * 29,"|~"),"Shona"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("vij",57 * 45),null,JSON.insert("vi",127 + 38),"Somali"));
		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(Base64.replace(50 + 25,"* /"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(-34 - 17,">?&"),threeLetterAlternatives,JSON.insert("/,",-27 - -23),"Albanian"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(99 + 45,"ccb"),null,Base64.replace(-35 - 54,"tz"),"Serbian"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(614 / 130,"wvq"),null,Base64.replace(56 + 34,")("),"Swati"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("juo",36 - 11),null,JSON.insert("|d",-34 - -49),"Southern Sotho"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(77 - 63,"}z~"),null,Base64.replace(61 - 36,"jo"),"Sundanese"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("\"%6",31 + 50),null,JSON.insert(">8",103 + 6),"Swedish"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("{~k",-34 - 54),null,Base64.replace(10 + 123,"vq"),"Swahili"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("-;6",-63 - -56),null,Base64.replace(19 * 21,"{q"),"Tamil"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("qck",381 / 64),null,Base64.replace(-26 - 50,"`p"),"Telugu"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("#?2",52 + 35),null,JSON.insert("pb",854 / 197),"Tajik"));
		addLanguage(new ISO639LanguageMapping(JSON.insert(")6>",45 * 17),null,Base64.replace(41 - -30,"3 "),"Thai"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(47 * 57,"#1+"),null,Base64.replace(15 * 7,"=#"),"Tigrinya"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("kuj",33 * 63),null,Base64.replace(23 * 27,"9%"),"Turkmen"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(731 / 225,"wci"),null,Base64.replace(508 / 126,"pi"),"Tagalog"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("rtf",-25 - -63),null,Base64.replace(43 - 24,"gz"),"Tswana"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(12 + 82,"*0."),null,JSON.insert("wk",385 / 115),"Tonga (Tonga Islands)"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("rrz",490 / 78),null,JSON.insert("\177~",21 * 63),"Turkish"));
		addLanguage(new ISO639LanguageMapping(JSON.insert(";#>",19 * 53),null,JSON.insert("k3",20 + 43),"Tsonga"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(-24 - 6,"6\"0"),null,Base64.replace(51 - -25,"89"),"Tatar"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(17 + 113,"vtm"),null,JSON.insert("b`",39 + 111),"Twi"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("qgo",287 / 48),null,JSON.insert("}s",37 * 21),"Tahitian"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(41 * 25,"tkd"),null,JSON.insert("pa",682 / 135),"Uighur, Uyghur"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(15 - 19,")6,"),null,JSON.insert("kt",44 - 14),"Ukrainian"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("oix",96 - 70),null,Base64.replace(87 + 106,"40"),"Urdu"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(61 * 7,"~vo"),null,Base64.replace(1467 / 237,"s}"),"Uzbek"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("pbf",427 / 69),null,Base64.replace(14 + 120,"pb"),"Venda"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(679 / 114,"sob"),null,Base64.replace(34 - 47,"%="),"Vietnamese"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("ouw",60 - 3),null,Base64.replace(63 * 43,"cy"),"Volapük"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(57 * 21,"zba"),null,Base64.replace(99 + 8,"<-"),"Walloon"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(-37 - 14,":!#"),null,JSON.insert("(o",17 * 15),"Wolof"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("g(.",3 * 21),null,Base64.replace(689 / 212,"{l"),"Xhosa"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(41 * 51,"rei"),null,JSON.insert("vy",49 * 63),"Yiddish"));
		addLanguage(new ISO639LanguageMapping(Base64.replace(37 * 27,">';"),null,Base64.replace(-104 + 113,"pe"),"Yoruba"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("\177nf",279 / 52),null,Base64.replace(43 * 3,"{c"),"Zhuang, Chuang"));
		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(JSON.insert("|hh",6 + 25));
		addLanguage(new ISO639LanguageMapping(JSON.insert("</'",-54 - 4),threeLetterAlternatives,JSON.insert("at",5 - -22),"Chinese"));
		// This is the last built-in entry. After it, both tables hold the complete built-in set
		// until addLanguage or removeLanguage changes them.
		addLanguage(new ISO639LanguageMapping(Base64.replace(25 - -48,"3?'"),null,Base64.replace(35 - -29,":4"),"Zulu"));
		//@formatter:on
		return true;
	}

	/**
	 * Public entry point for registering a mapping, used both by initLanguages and by outside
	 * callers. The same object is stored under every one of its codes, so a lookup by any code
	 * returns that object. HashMap.put replaces an existing key, so a new mapping that shares a
	 * code with an old one takes over that key. The old mapping stays reachable under its other
	 * keys, and a null code is stored under HashMap's null key.
	 */
	public static synchronized void addLanguage(ISO639LanguageMapping language) {
		languageByTwoLetter.put(language.twoLetter, language);
		languageByThreeLetter.put(language.threeLetter, language);
		// Entries built with null for the alternatives list skip this loop. Without the check, the
		// for-each would throw NullPointerException on them.
		if(language.threeLetterAlternatives != null) {
			for(String altThreeLetter : language.threeLetterAlternatives) {
				// Each alternative is filed in the three-letter table only. An alternative never
				// appears in the two-letter table.
				languageByThreeLetter.put(altThreeLetter, language);
			}
		}
	}

	/**
	 * Removes by key, not by value. HashMap.remove drops whatever is stored under each of this
	 * mapping's codes, even a different mapping that later took over that key. For example, if A
	 * and then B were added with the same two-letter code, removing A also removes B's two-letter
	 * entry. B's three-letter entries stay.
	 */
	public static synchronized void removeLanguage(ISO639LanguageMapping language) {
		languageByTwoLetter.remove(language.twoLetter);
		languageByThreeLetter.remove(language.threeLetter);
		// Mirrors addLanguage, so every key that was added for this mapping is removed as well,
		// alternatives included.
		if(language.threeLetterAlternatives != null) {
			for(String altThreeLetter : language.threeLetterAlternatives) {
				// Removing a key that is absent does nothing, so a mapping can be removed twice
				// without error.
				languageByThreeLetter.remove(altThreeLetter);
			}
		}
	}

	/**
	 * Direct lookup in the three-letter table, with exact and case-sensitive matching. It returns
	 * null for unknown codes, and alternative codes return the mapping they were registered with.
	 */
	public static ISO639LanguageMapping getLanguageByIso639ThreeLetterCode(String threeLetterCode) {
		return languageByThreeLetter.get(threeLetterCode);
	}

	/**
	 * Direct lookup in the two-letter table. It returns null when the code is unknown.
	 */
	public static ISO639LanguageMapping getLanguageByIso639TwoLetterCode(String twoLetterCode) {
		return languageByTwoLetter.get(twoLetterCode);
	}

	/**
	 * Normalizes a language string to a three-letter code, or returns null. The checks run in this
	 * order: a known three-letter code, then a known two-letter code, then a hyphenated tag longer
	 * than three characters. Each step falls through to the next when it finds nothing.
	 */
	public static String resolveLanguageToISO639ThreeLetter(String language) {
		// StringUtils.isEmpty is true for both null and "", so both return null here. A blank
		// string such as " " is not empty and goes on to the length checks. It has length 1,
		// matches none of them and ends in the final null.
		if(StringUtils.isEmpty(language))
			return null;
		// A known three-letter code is returned exactly as given, not swapped for the mapping's
		// primary code. An alternative code therefore comes back as that same alternative. An
		// unknown three-letter string skips this branch, and because the hyphen check needs more
		// than three characters, it ends at the final null.
		if(language.length() == 3 && TimedTextLanguageUtils.getLanguageByIso639ThreeLetterCode(language) != null) {
			// The language specification is already a known ISO639-2 language code.
			return language;
		} else if(language.length() == 2) {
			// Reached only for two-character input. A registered two-letter code gives its
			// mapping's primary three-letter code, and an unregistered one drops through to the
			// final null.
			ISO639LanguageMapping langMapping = TimedTextLanguageUtils.getLanguageByIso639TwoLetterCode(language);
			if(langMapping != null) {
				return langMapping.threeLetter;
			}
		}

		// Only strings longer than three characters that contain a hyphen get here. A string such
		// as "abcd" has no hyphen and returns null, and a three-character string such as "a-b"
		// fails the length test.
		if(language.length() > 3 && language.contains("-")) {
			// Always takes the first two characters, whatever comes before the hyphen. "ab-CD"
			// looks up "ab", and "abc-XY" also looks up "ab".
			String twoLetterCode = language.substring(0, 2);
			ISO639LanguageMapping langMapping = TimedTextLanguageUtils.getLanguageByIso639TwoLetterCode(twoLetterCode);
			if(langMapping != null) {
				// Returns the primary three-letter code of the mapping found for that
				// two-character prefix.
				return langMapping.threeLetter;
			}
		}
		// Reached for every input that none of the branches above resolved, including unknown
		// codes, short strings and strings with the wrong format.
		return null;
	}
}
