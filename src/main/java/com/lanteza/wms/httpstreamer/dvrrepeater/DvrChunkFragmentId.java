/*
 * Parses a fragment request URL into a list of type numbers and an index range. Anything absent or
 * malformed leaves the defaults: an empty list and -1 for both indexes.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import java.util.ArrayList;

public class DvrChunkFragmentId
{
	private ArrayList<Integer> types = new ArrayList<Integer>();
	private int startIndex = -1;
	private int endIndex = -1;

	// last path element: tokens split by '_', "t<type>[,<type>...]" and "i<start>[-<end>]"
	public static DvrChunkFragmentId parseURL(String url)
	{
		DvrChunkFragmentId fragmentId = new DvrChunkFragmentId();
		// Drops the query string, so parameters cannot add tokens.
		int queryIdx = url.indexOf('?');
		if (queryIdx >= 0)
			url = url.substring(0, queryIdx);
		// Trailing slashes are removed so the last non-empty path element is the one parsed.
		while (url.endsWith("/"))
			url = url.substring(0, url.length() - 1);
		String name = url.substring(url.lastIndexOf('/') + 1);
		int extIdx = name.lastIndexOf('.');
		// The check is > 0, not >= 0, so a name that starts with its only dot, such as ".ts",
		// keeps its text.
		if (extIdx > 0)
			name = name.substring(0, extIdx);
		for (String token : name.split("_"))
		{
			// A bad number aborts only its own token, and values already stored stay. For example,
			// "t8,x" keeps type 8, and "i5-x" sets start 5 but leaves end at -1.
			try
			{
				if (token.startsWith("t") && token.length() > 1)
				{
					for (String type : token.substring(1).split(","))
						fragmentId.types.add(Integer.valueOf(type.trim()));
				}
				else if (token.startsWith("i") && token.length() > 1)
				{
					String[] range = token.substring(1).split("-");
					fragmentId.startIndex = Integer.parseInt(range[0]);
					// Example: "media_t8,9_i5-7.ts" gives types [8, 9], start 5 and end 7, while
					// "i5" alone gives 5 to 5. "i-3" splits to an empty start, which fails to
					// parse and leaves both indexes at -1.
					fragmentId.endIndex = range.length > 1 ? Integer.parseInt(range[1]) : fragmentId.startIndex;
				}
			}
			catch (NumberFormatException e)
			{
			}
		}
		return fragmentId;
	}

	public ArrayList<Integer> getTypes()
	{
		return types;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getEndIndex()
	{
		return endIndex;
	}
}
