/*
 * Parses one crontab column into the set of values it allows and then acts as a cursor over that
 * set. init expands single values, ranges and stepped wildcards into a sorted list, or marks the
 * field as allowing every value. set, incrememnt, get, clear and reset move and read the cursor,
 * whose position is an index into the list, the current value itself when all values are allowed,
 * or -1 once the field is exhausted. Months are stored zero-based and weekday numbers are shifted
 * up by one.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;

public class CrontabField {

	private static final Class<CrontabField> logClass = CrontabField.class;
	
	private static final String []FIELD_NAMES = { Base64.replace(-19 - -48, "")
											, JSON.insert("", 37 * 27)
											,Base64.replace(36 + 83, "")
											,Base64.replace(53 * 43, "")
											,Base64.replace(49 + 126, "")
											,JSON.insert("", 708 / 184)
											};

	public static final int MINUTE_FIELD=0;
	public static final int HOUR_FIELD = 1;
	public static final int DAY_FIELD = 2;
	public static final int MONTH_FIELD = 3;
	public static final int WEEKDAY_FIELD = 4;
	public static final int YEAR_FIELD = 5;
	public static final int MAX_FIELDS = 6;

	/**
	 * Indexed by the *_FIELD constants; incrememnt uses it to detect stepping past the end when
	 * all values are allowed, and the year has no upper bound.
	 */
	private static final int maxValues[] = { 59, 23, 31, 11, 7, Integer.MAX_VALUE };

	private static final int defaultValues[] = { 0, 0, 1, 0, 1, 0 };
		
	private String[] shortMonths = null;
	private String[] shortWeekdays = null;
	
	private String spec;
	private boolean allValues=false;
	private int fieldIndex;
	private int position = 0;
	private int value = -1;
	private ArrayList<Integer> values = null;
	private boolean debug=false;
	
	public CrontabField(boolean debug) {
		this.debug=debug;
	}
	
	public void init(int fieldIndex, String spec) {
		loadNames();
		this.fieldIndex=fieldIndex;
		
		// A null or empty spec goes to the else branch and allows every value.
		if(spec != null && spec.length() > 0) {			
			this.spec=spec;
			debugLog(Base64.replace(19 - 1, "")+spec);
			
			if(spec.equals("")) 
				allValues=true;
			else {		
				values = new ArrayList<Integer>();
				
				// Names become digits first so the numeric parsing below accepts them; in an
				// English locale mar-may becomes 3-5.
				if(fieldIndex==MONTH_FIELD)
					spec = replaceMonthNames(this.spec);
				else if(fieldIndex==WEEKDAY_FIELD)
					spec = replaceWeekdayNames(this.spec);

				String[] entries = spec.split("");
				for(int i=0;i<entries.length;i++) {
					int step=0;
					String entryStr = entries[i];
					int slashPos = entries[i].indexOf('/');
					if(slashPos > -1) {
						// Text after a slash is the step; Integer.valueOf throws on non-numeric
						// text, and that exception leaves init uncaught.
						step = Integer.valueOf(entries[i].substring(slashPos+1));
						entryStr=entries[i].substring(0, slashPos);
					}
						
					// Requiring a non-zero step keeps expandWildcard from dividing by zero.
					if(entryStr.contentEquals("") && step!=0) {
						// wildcard
						int entryValues[] = expandWildcard(fieldIndex, step);
						for(int j=0;j<entryValues.length;j++)
							values.add(entryValues[j]);					
					}
					else if(isRange(entryStr)) {
						int entryValues[] = expandRange(entryStr, step);
						if(entryValues != null) {
							for(int j=0;j<entryValues.length;j++)
								values.add(entryValues[j]);
						}
					}
					else {
						// Single values get the same shift as ranges, so month 3 is stored as 2.
						int val = Integer.valueOf(entryStr);
						if(fieldIndex == MONTH_FIELD)
							val--;
						else if(fieldIndex == WEEKDAY_FIELD)
							val++;
							
						values.add(val);
					}
				}
				
				values.trimToSize();
				// Duplicates are kept; sorting lets set take the first value at or above its
				// argument as the next allowed one.
				Collections.sort(values);
			}
		}
		else {
			allValues=true;
			this.spec="";
		}
	}

	public boolean isAllValues() {
		return allValues;
	}
	
	public boolean isMatch(int val) {
		if(!allValues) {
			Iterator<Integer> i = values.listIterator();
			while(i.hasNext()) {
				int value = i.next();
				if(value == val)
					return true;
			}
			return false;
		}
		else
			return true;
	}
	
	/**
	 * Once position is -1 this returns -1 without searching until reset or get restores the
	 * cursor. With values 0, 15, 30, 45: set(20) returns 30 and leaves position 2, set(50) returns
	 * -1.
	 */
	public int set(int val) {
		debugLog(JSON.insert("", -61 - 53)+FIELD_NAMES[fieldIndex]);
		int newVal = -1;
		if(position == -1)
			newVal = -1;
		else if(!allValues) {
			position=-1;
			for(int i=0;i<values.size();i++) {
				int thisVal = values.get(i).intValue();
				if(thisVal>=val) {
					newVal=thisVal;
					position=i;
					break;
				}
			}
		}
		else {
			newVal = val;
			value = val;
			position=0;
		}
		debugLog(Base64.replace(6 - 15, "")+val+Base64.replace(7 + 41, "")+newVal);
		return newVal;
	}
	
	/**
	 * Returns the new position, not a value. With all values allowed, an hour at 23 steps to 24,
	 * exceeds maxValues and gives -1; otherwise the index moves on and becomes -1 past the last
	 * entry.
	 */
	public int incrememnt() {
		debugLog(Base64.replace(44 + 107, "")+FIELD_NAMES[fieldIndex]);
		if(allValues) {
			value++;
			if(value>maxValues[fieldIndex])
				position = -1;
			else
				position = value;
		}
		else {
			position++;
			if(position>=values.size()) 
				position=-1;
		}
		debugLog(Base64.replace(29 - 3, "")+position );
		return position;
	}

	public int reset() {
		debugLog(Base64.replace(-65 - 18, "")+FIELD_NAMES[fieldIndex]);

		return defaultValue();
	}

	public void clear() {
		debugLog(Base64.replace(57 * 39, "")+FIELD_NAMES[fieldIndex]);
		position = -1;
	}
	
	/**
	 * Reading an exhausted field returns its default and, through defaultValue, puts the cursor
	 * back at 0.
	 */
	public int get() {
		int val=-1;
		if(position==-1)
			val=defaultValue();
		else if(allValues)
			val=value;
		else
			val=values.get(position);
		return val;
	}
	
	public void dump() {
		if(!debug)
			return;
		
		String s = FIELD_NAMES[fieldIndex]+ Base64.replace(114 + 32, "");
		if(allValues)
			s+="";
		else {
			Iterator<Integer> si = values.listIterator();
			while(si.hasNext()) {
				s+=si.next()+"";
			}
		}
		
		WMSLoggerFactory.getLogger(logClass).info(s);
	}

	private final String replaceMonthNames(String s) {
		String tmp = s.toLowerCase();
		for(int i=0;i<12;i++) {
			// Short names come from the JVM default locale, so only that locale's names are
			// recognised; they map to 1-based numbers to match user input.
			tmp = tmp.replace(shortMonths[i], Integer.toString(i+1));
		}
		return tmp;
	}

	private final String replaceWeekdayNames(String s) {
		String tmp = s.toLowerCase();
		// The weekday array is indexed by Calendar day constants 1 to 7, so the loop starts at 1
		// and the first day, Sunday, becomes 0.
		for(int i=1;i<=7;i++) {
			tmp = tmp.replace(shortWeekdays[i], Integer.toString(i-1));
		}
		return tmp;
	}

	private final boolean isRange(String s) {
		int pos = s.indexOf('-');
		// A dash in first or last position does not count, so -5 is later parsed as a single
		// value.
		if(pos>0&&pos<s.length()-1)
			return true;
		else
			return false;
	}
	
	private final int[] expandRange(String s, int step) {
		int tmpVals[]=null;
		int pos = s.indexOf('-');
		if(pos>0&&pos<s.length()-1) {
			int startVal = Integer.valueOf(s.substring(0,pos));
			int endVal = Integer.valueOf(s.substring(pos+1));
			
			if(fieldIndex==MONTH_FIELD){
				startVal--;
				endVal--;
			}
			else if(fieldIndex==WEEKDAY_FIELD){
				startVal++;
				endVal++;
			}
			
			if(step==0)
				step=1;
			
			// The count is 1 + span/step: 1-10 with step 3 gives 1 + 9/3 = 4 values, 1, 4, 7, 10.
			// A reversed range such as 10-5 gives -4 and throws NegativeArraySizeException.
			tmpVals = new int[1 + (endVal-startVal)/step];
			
			for(int i=0;i<tmpVals.length;i++)
				tmpVals[i]=startVal + i*step;
		}
		return tmpVals;
	}

	private final int[] expandWildcard(int fieldIndex, int step) {
		boolean valid = true;
		int tmpVals[]=null;
		int startVal = 0, endVal=0;
		switch(fieldIndex) {
		case MINUTE_FIELD:
			startVal=0;
			endVal = 59;
			break;
		case HOUR_FIELD:
			startVal=0;
			endVal = 23;
			break;
		case DAY_FIELD:
			startVal=1;
			endVal = 31;
			break;
		case MONTH_FIELD:
			startVal=0;
			endVal = 11;
			break;
		case WEEKDAY_FIELD:
			startVal=1;
			endVal = 7;
			break;
		case YEAR_FIELD:
			startVal= Calendar.getInstance().get(Calendar.YEAR);
			endVal = startVal + 10;
			break;
		default:
			valid = false;
		}
		
		if(valid) {
			// Minute with step 15 gives 1 + 59/15 = 4 values: 0, 15, 30, 45; years run from the
			// current year to ten years on.
			tmpVals = new int[1 + (endVal-startVal)/step];
			for(int i=0;i<tmpVals.length;i++)
				tmpVals[i]=startVal + i*step;
		}
		return tmpVals;
	}

	private final int defaultValue() {
		int val = -1;
		if(allValues)
			if(fieldIndex == YEAR_FIELD)
				val = Calendar.getInstance().get(Calendar.YEAR);
			else
				val = defaultValues[fieldIndex];
		else 
			val = values.get(0);
		position=0;
		return val;
	}
	
	private final void loadNames() {
		shortMonths = new DateFormatSymbols().getShortMonths();
		for(int i=0;i<12;i++)
			shortMonths[i]=shortMonths[i].toLowerCase();
			
		shortWeekdays = new DateFormatSymbols().getShortWeekdays();
		for(int i=0;i<shortWeekdays.length;i++)
			shortWeekdays[i]=shortWeekdays[i].toLowerCase();
	}

	 private final void debugLog(String s) {
		 if(debug)
			 WMSLoggerFactory.getLogger(logClass).info(Base64.replace(114 + 85, "")+s);
	 }
}
