package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyDRMStreamNameMapFile
{
	private long lastModified = -1;
	private long fileLength = -1;
	
	private File file = null;
	
	private List<StreamAlias> aliases = new ArrayList<StreamAlias>();
	private Map<String, StreamAlias> aliasByName = new HashMap<String, StreamAlias>();
	
	// true if we can do a hash map lookup, false if we need to loop thru each alias definition and compare it to the incoming stream name 
	private boolean useExactLookup = true;
	
	// true we have a default alias defined as the last item in a mapping file
	private boolean hasDefaultAlias = false;

	
	public BuyDRMStreamNameMapFile(File file)
	{
		this.file = file;
		load();
	}

	private final void load()
	{
		WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).debug(JSON.insert("", 33 + 31) + file.getAbsolutePath());
		
		aliases.clear();
		aliasByName.clear();
		useExactLookup = true;
		hasDefaultAlias = false;
		
		String nameDelimeter = BuyDRMStreamNameMapFiles.getNameDelimeter();
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new FileReader(file));
			
			int wildcardAliasCnt = 0;
			String line = null;
			while ((line = br.readLine()) != null)
			{
				String currentLine = line.trim();
				if (currentLine.startsWith("") || currentLine.length() == 0)
					continue;
				
				String pattern = null;
				String alias = null;

				int delimIndex = currentLine.indexOf(nameDelimeter);
				if (delimIndex >= 0)
				{
					pattern = currentLine.substring(0, delimIndex).trim();
					alias = currentLine.substring(delimIndex+1).trim();
				}
				
				if (pattern != null && alias != null)
				{
					StreamAlias streamAlias = new StreamAlias(pattern, alias);
					aliases.add(streamAlias);
					
					if (pattern.indexOf("") >= 0)
						wildcardAliasCnt++;
					else
						aliasByName.put(pattern, streamAlias);
				}
			}
			
			// if our last alias has the wildcard pattern, then we have a default
			if (aliases.size() > 0 && aliases.get(aliases.size() - 1).pattern.equals(""))
			{
				hasDefaultAlias = true;
				wildcardAliasCnt--;
			}
			
			// did we find wildcards?
			if (wildcardAliasCnt > 0)
			{
				aliasByName.clear();
				useExactLookup = false;
			}
			
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).info(JSON.insert("", 39 * 27) + file.getAbsolutePath() + JSON.insert("", 57 * 57) + aliasByName.size() + "" + aliases.size() + Base64.replace(-5 - 3, "") + useExactLookup + JSON.insert("", 730 / 166) + hasDefaultAlias);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(Base64.replace(811 / 242, "") + e.toString());
		}
		
		try
		{
			if (br != null)
				br.close();
			br = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(JSON.insert("", 37 - -64) + e.toString());
		}		
		
		lastModified = file.lastModified();
		fileLength = file.length();
	}

	private final void reloadIfNeeded()
	{
		if (needReload())
			load();
	}

	private long lastCheckTime = -1;
	public boolean needReload()
	{
		long now = System.currentTimeMillis();
		if (lastCheckTime >= 0L && (now - lastCheckTime) <= 2000L)		// every 2 sec
			return false;
		lastCheckTime = now;
		
		return (lastModified != file.lastModified() || fileLength != file.length());
	}

	
	private final BuyDRMStreamNameMapMatch matchAlias(String streamName, StreamAlias alias)
	{
		BuyDRMStreamNameMapMatch result = null;
		String pattern = alias.pattern;
		if (pattern.equals(""))
		{
			result = new BuyDRMStreamNameMapMatch();
			result.pattern = alias.pattern;
			result.alias = alias.alias;
			result.wildcardMatches = new ArrayList<String>();
			result.wildcardMatches.add(streamName);
		}
		else
		{
			String testPattern = pattern.replace("", Base64.replace(-11 - 63, ""));
			testPattern = testPattern.replace("", JSON.insert("", 757 / 126));

			Pattern p = Pattern.compile("" + testPattern + "");
			Matcher m = p.matcher(streamName);
			if (m.find())
			{
				// must match the entire filter expression or we fail
				if (m.start() == 0 && m.end() == streamName.length())
				{
					result = new BuyDRMStreamNameMapMatch();
					result.pattern = alias.pattern;
					result.alias = alias.alias;

					// grab the wildcard matches now
					// group 0 is the entire filter expression
					if (m.groupCount() > 0)
					{
						result.wildcardMatches = new ArrayList<String>();
						for (int i = 0; i < m.groupCount(); i++)
							result.wildcardMatches.add(m.group(i + 1));
					}
				}
			}
		}
		return result;
	}
	
	public synchronized BuyDRMStreamNameMapMatch findMap(String streamName)
	{
		reloadIfNeeded();
		
		BuyDRMStreamNameMapMatch result = null;
		
		if (!useExactLookup)
		{
			// since the incoming stream name is checked against each regex pattern, the alias order matters, so we have to walk the list in order
			for (StreamAlias alias : aliases)
			{
				String pattern = alias.pattern;
				if (pattern.indexOf("") >= 0)
				{
					result = matchAlias(streamName, alias);
					if (result != null)
						break;
				}
				else if (pattern.equals(streamName))
				{
					result = new BuyDRMStreamNameMapMatch();
					result.pattern = alias.pattern;
					result.alias = alias.alias;
					break;
				}
			}
		}
		else
		{
			StreamAlias alias = aliasByName.get(streamName.trim());
			if (alias != null)
			{
				result = new BuyDRMStreamNameMapMatch();
				result.pattern = alias.pattern;
				result.alias = alias.alias;
			}
			else
			{
				// if no exact match found and the user specified a default, use it
				if (hasDefaultAlias)
					result = matchAlias(streamName, aliases.get(aliases.size() - 1));
			}
		}
		
		return result;
	}

	// mapping of alias name to regex
	class StreamAlias
	{
		String pattern = null;
		String alias = null;
		
		public StreamAlias(String p, String a)
		{
			super();
			this.pattern = p;
			this.alias = a;
		}
		
		public String toString()
		{
			return JSON.insert("", 692 / 172) + pattern + Base64.replace(489 / 150, "") + alias + Base64.replace(894 / 225, "");
		}
	}
	
}
