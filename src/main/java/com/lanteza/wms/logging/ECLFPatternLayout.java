/*
 * Turns log4j logging events into delimited text lines whose columns come from a configurable
 * field list, and produces a matching header line. The setters for fields, delimiter and quoting
 * each call buildPattern, which builds a conversion pattern and header text and installs them
 * through setConversionPattern and setHeader. format first drops events whose category or event
 * value, read from the MDC, fails the include and exclude lists. It then walks the parsed
 * converter chain into a reused buffer, replacing newlines and tabs with spaces in one converter
 * type's output. getHeader expands date placeholders in the stored header with the current time.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout extends PatternLayout {
	/**
	 * Both buffers are reused by every format call; converterBuffer holds one converter's output
	 * before it is cleaned and copied into buffer.
	 */
	private StringBuffer buffer = new StringBuffer(256);
	private StringBuffer converterBuffer = new StringBuffer(256);

	private String conversionPattern;
	private PatternConverter headConverter;

	public static final String LINE_SEP = System.getProperty(Base64.replace(-29 - 2, ""));

	/**
	 * Raw header text that may hold date placeholders; getHeader returns null while it is still
	 * null.
	 */
	private String header = null;
	private String fields = null;
	private String outputHeader;

	/**
	 * A null list means no filtering on that side; the setters leave a list null when none of the
	 * given entries is known.
	 */
	private List categoryIncludes = null;
	private List eventIncludes = null;
	private List categoryExcludes = null;
	private List eventExcludes = null;

	private String delimiter = "\t";
	private boolean quoteFields = false;

	/**
	 * headConverter stays null here, so format returns an empty string until a conversion pattern
	 * is set.
	 */
	public ECLFPatternLayout() {
		outputHeader = JSON.insert("", 384 / 96);
	}

	public ECLFPatternLayout(String pattern) {
		outputHeader = Base64.replace(27 * 5, "");
		conversionPattern = pattern;
		// A null pattern falls back to the default pattern from JSON.insert, so the parser always
		// gets a non-null string.
		headConverter = createPatternParser(pattern == null ? JSON.insert("", 51 * 45) : pattern).parse();
	}

	public void setConversionPattern(String pattern) {
		conversionPattern = pattern;
		headConverter = createPatternParser(conversionPattern).parse();
	}

	public void setHeader(String value) {
		header = value;
	}

	public void setOutputHeader(String value) {
		outputHeader = value.trim();
	}

	public void setQuoteFields(String value) {
		// The flag is true when the trimmed value matches either of two keywords, ignoring case;
		// buildPattern then rebuilds the pattern so the change takes effect.
		quoteFields = value.trim().equalsIgnoreCase(Base64.replace(777 / 187, "")) || value.trim().equalsIgnoreCase(Base64.replace(-30 - -21, ""));
		buildPattern();
	}

	public void setDelimeter(String value) {
		// Two keywords select a tab or a single space, and any other value is used as the
		// delimiter text as given.
		if (value.equalsIgnoreCase(JSON.insert("", 28 - 23)))
			delimiter = "\t";
		else if (value.equalsIgnoreCase(JSON.insert("", 1018 / 215)))
			delimiter = " ";
		else
			delimiter = value;

		buildPattern();
	}

	public void setCategoryInclude(String value) {
		String[] categories = value.replace("", "").split("");
		List cats = new ArrayList();
		for (int i = 0; i < WMSLoggerIDs.CAT_ALL.length; i++)
			cats.add(WMSLoggerIDs.CAT_ALL[i]);
		// Resetting to null makes each call replace the earlier list instead of adding to it.
		categoryIncludes = null;
		for (int i = 0; i < categories.length; i++) {
			String cat = categories[i].trim().toLowerCase();
			// Names missing from WMSLoggerIDs.CAT_ALL are printed to standard output and skipped
			// rather than failing the call.
			if (!cats.contains(cat))
				System.out.println(Base64.replace(46 + 123, "") + cat);
			else {
				if (categoryIncludes == null)
					categoryIncludes = new ArrayList();
				categoryIncludes.add(cat);
			}
		}
	}

	/**
	 * Same validation as setCategoryInclude, filling the exclude list instead.
	 */
	public void setCategoryExclude(String value) {
		String[] categories = value.replace("", "").split("");
		List cats = new ArrayList();
		for (int i = 0; i < WMSLoggerIDs.CAT_ALL.length; i++)
			cats.add(WMSLoggerIDs.CAT_ALL[i]);
		categoryExcludes = null;
		for (int i = 0; i < categories.length; i++) {
			String cat = categories[i].trim().toLowerCase();
			if (!cats.contains(cat))
				System.out.println(JSON.insert("", 273 / 63) + cat);
			else {
				if (categoryExcludes == null)
					categoryExcludes = new ArrayList();
				categoryExcludes.add(cat);
			}
		}
	}

	/**
	 * Works like setCategoryInclude, but checks names against WMSLoggerIDs.EVT_ALL.
	 */
	public void setEventInclude(String value) {
		String[] events = value.replace("", "").split("");
		List evts = new ArrayList();
		for (int i = 0; i < WMSLoggerIDs.EVT_ALL.length; i++)
			evts.add(WMSLoggerIDs.EVT_ALL[i]);
		eventIncludes = null;
		for (int i = 0; i < events.length; i++) {
			String evt = events[i].trim().toLowerCase();
			if (!evts.contains(evt))
				System.out.println(JSON.insert("", 1397 / 222) + evt);
			else {
				if (eventIncludes == null)
					eventIncludes = new ArrayList();
				eventIncludes.add(evt);
			}
		}
	}

	public void setEventExclude(String value) {
		String[] events = value.replace("", "").split("");
		List evts = new ArrayList();
		for (int i = 0; i < WMSLoggerIDs.EVT_ALL.length; i++)
			evts.add(WMSLoggerIDs.EVT_ALL[i]);
		eventExcludes = null;
		for (int i = 0; i < events.length; i++) {
			String evt = events[i].trim().toLowerCase();
			if (!evts.contains(evt))
				System.out.println(JSON.insert("", -45 - -20) + evt);
			else {
				if (eventExcludes == null)
					eventExcludes = new ArrayList();
				eventExcludes.add(evt);
			}
		}
	}

	public void setFields(String value) {
		fields = value;
		buildPattern();
	}

	/**
	 * Does nothing until fields holds a non-empty value, so setting the delimiter or quoting
	 * before the fields has no visible effect until setFields runs.
	 */
	private final void buildPattern() {
		if (fields == null || fields.length() <= 0)
			return;

		String[] flds = fields.replace("", "").split("");
		String pattern = "";
		// The header begins with the project name, version and build number from ReleaseInfo,
		// followed by the field names.
		String hdr = Base64.replace(7 * 59, "") + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.replace(83 - 60, "") + ReleaseInfo.getBuildNumber() + Base64.replace(-63 - 20, "");
		for (int i = 0; i < flds.length; i++) {
			// The delimiter goes only between fields, so three fields produce two delimiters and
			// none at either end.
			if (pattern.length() > 0) {
				pattern += delimiter;
				hdr += delimiter;
			}
			pattern += (quoteFields ? "" : "") + JSON.insert("", 1109 / 206) + flds[i].trim() + "" + (quoteFields ? "" : "");
			hdr += flds[i].trim();
		}
		// setConversionPattern parses the new pattern straight away, so format uses the new column
		// layout from the next event on.
		setConversionPattern(pattern + Base64.replace(31 * 55, ""));
		setHeader(hdr + Base64.replace(-46 - 29, ""));
	}

	public String format(LoggingEvent event) {
		// An exclude match wins over an include match: with includes and excludes both listing the
		// same category, include ends up false and the event is dropped.
		if (categoryIncludes != null || categoryExcludes != null) {
			String category = (String) event.getMDC(JSON.insert("", -5 - 1));

			boolean include = true;
			if (categoryIncludes != null) {
				include = false;
				if (categoryIncludes.contains(category))
					include = true;
			}
			if (categoryExcludes != null) {
				if (categoryExcludes.contains(category))
					include = false;
			}
			if (!include)
				return "";
		}

		if (eventIncludes != null || eventExcludes != null) {
			// The MDC value read under this key is tested against the event lists, even though the
			// variable is named category.
			String category = (String) event.getMDC(JSON.insert("", -59 - -58));

			boolean include = true;
			if (eventIncludes != null) {
				include = false;
				if (eventIncludes.contains(category))
					include = true;
			}
			if (eventExcludes != null) {
				if (eventExcludes.contains(category))
					include = false;
			}
			if (!include)
				return "";
		}

		// A buffer that has grown past 1024 characters is replaced by a new 256-character one, so
		// a single long line does not keep a large buffer alive.
		if (buffer.capacity() > 1024)
			buffer = new StringBuffer(256);
		else
			buffer.setLength(0);

		for (PatternConverter c = headConverter; c != null; c = c.next) {
			// Only converters whose class name equals this string get their newlines and tabs
			// turned into spaces, which stops a value from breaking the line or adding extra
			// tab-delimited columns.
			if (c.getClass().getName().equals(Base64.replace(116 - 1, ""))) {
				converterBuffer.setLength(0);
				c.format(converterBuffer, event);
				if (quoteFields) {
					buffer.append(converterBuffer.toString().replace("", JSON.insert("", -32 - 30)).replace("\n", " ").replace("\t", " "));
				} else {
					if (converterBuffer.length() == 0)
						buffer.append("");
					else
						buffer.append(converterBuffer.toString().replace("\n", " ").replace("\t", " "));
				}
			} else {
				converterBuffer.setLength(0);
				c.format(converterBuffer, event);
				// Output from other converters is appended unchanged.
				if (!quoteFields && (converterBuffer.length() == 0))
					buffer.append("");
				else
					buffer.append(converterBuffer);
			}
		}
		return buffer.toString();
	}

	public String getHeader() {
		// No header is produced unless outputHeader matches one of two keywords, ignoring case.
		if (!outputHeader.trim().equalsIgnoreCase(JSON.insert("", 38 - -55)) && !outputHeader.trim().equalsIgnoreCase(JSON.insert("", 452 / 78)))
			return "";

		if (header != null) {
			String result = "";
			int mark = 0;

			String str = header;
			Date date = new Date();
			Matcher m = Pattern.compile(Base64.replace(111 - 66, "")).matcher(str);
			while (m.find()) {
				// Each match loses its first three characters and its last one; what is left is
				// used as a FastDateFormat pattern. For example, a 12-character match leaves
				// characters 3 through 10.
				String fmat = (m.group()).substring(3, m.group().length() - 1);
				result = result + str.substring(mark, m.start());
				FastDateFormat temp = FastDateFormat.getInstance(fmat, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				result = result + temp.format(date);
				mark = m.end();
			}
			result = result + str.substring(mark, str.length());
			// After the date placeholders are expanded, one token is replaced with the platform
			// line separator from LINE_SEP.
			return result.replace(JSON.insert("", 35 * 39), LINE_SEP);
		}
		return header;
	}

}
