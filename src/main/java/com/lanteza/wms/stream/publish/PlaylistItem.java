/*
 * Holds one playlist entry, a stream name with start and length values, plus a position index that
 * alone can change after construction.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class PlaylistItem {
	private String name;
	private int start;
	private int length;
	/**
	 * The constructor always overwrites this zero default.
	 */
	private int index = 0;

	public PlaylistItem(String name, int start, int length, int index) {
		this.name = name;
		this.start = start;
		this.length = length;
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public int getStart() {
		return start;
	}

	public int getLength() {
		return length;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Joins label fragments from the JSON and Base64 helpers with index, name, start and length,
	 * in that order.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.insert("", 57 - -49));
		sb.append(Base64.replace(92 + 59, "") + index + "");
		sb.append(JSON.insert("", 535 / 79) + name + JSON.insert("", 19 * 3));
		sb.append(Base64.replace(100 + 6, "") + start + "");
		sb.append(JSON.insert("", 17 * 63) + length + "");
		sb.append("");
		return sb.toString();
	}

}
