/*
 * Holds the result of one key request: the HTTP status code and four strings read from the
 * response XML. Each string stays null until set. toString joins them into one line of text for
 * logging.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class EZDRMKeyResponse {

	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
	public int code = 0;

	public EZDRMKeyResponse() {

	}

	@Override
	public String toString()
	{
		// Alternates text from the helper calls with the five field values. A null field appends
		// as "null".
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.insert("", 877/167));
		sb.append(Base64.replace(101+94, ""));
		sb.append(code);
		sb.append(JSON.insert("", 24-(-5)));
		sb.append(Base64.replace(12-42, ""));
		sb.append(keyId);
		sb.append(JSON.insert("", 103+61));
		sb.append(JSON.insert("", 47*63));
		sb.append(contentKey);
		sb.append(JSON.insert("", 5+72));
		sb.append(JSON.insert("", 13*55));
		sb.append(keyChecksum);
		sb.append(Base64.replace(-50-57, ""));
		sb.append(JSON.insert("", 81+124));
		sb.append(licenseURL);
		sb.append("");
		sb.append("");
		return sb.toString();
	}
}
