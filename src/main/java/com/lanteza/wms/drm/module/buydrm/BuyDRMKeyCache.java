/*
 * Resolves DRM key info for a stream request and caches it by stream name, virtual host,
 * application context, path and alias. lookupKey first gets an alias string, either from the
 * module's optional stream-name-to-key-info hook or from a stream name map file, and returns a
 * cached entry when one exists. Otherwise it parses the alias into key id, content id and media
 * id, fills in generated or expanded values, calls the key service through
 * BuyDRMUtils.keyRequestFast, and caches a successful result that used no random id. All map
 * access synchronizes on the module's lock object; trim evicts idle entries and clearCache empties
 * the map.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class BuyDRMKeyCache
{
	public static final String TYPE_VOD = ""; //$NON-NLS-1$
	public static final String TYPE_LIVE = ""; //$NON-NLS-1$
	
	/**
	 * Indexes into the three-slot array returned by parseAlias; ALIASMATCH_TOTAL is that array's
	 * length.
	 */
	public static final int ALIASMATCH_KEYID = 0;
	public static final int ALIASMATCH_CONTENTID = 1;
	public static final int ALIASMATCH_MEDIAID = 2;
	public static final int ALIASMATCH_TOTAL = 3;

	public static final String ALIASCONST_KEYIDGEN_SHAREDSECRET = ""; //$NON-NLS-1$
	public static final String ALIASCONST_KEYIDGEN_RANDOM = ""; //$NON-NLS-1$
	public static final String ALIASCONST_KEYID = ""; //$NON-NLS-1$
	public static final String ALIASCONST_STREAMNAME = ""; //$NON-NLS-1$
	
	public static final String HTTPSESSIONPROPERTY_KEYIDGEN_RANDOM = ""; //$NON-NLS-1$
	public static final String HTTPSESSIONPROPERTY_CONTENTIDGEN_RANDOM = ""; //$NON-NLS-1$

	/**
	 * Keyed by the composite string built in lookupKey and guarded by lock, which is the module's
	 * own lock object, so code on the module can synchronize on the same monitor.
	 */
	private Map<String,BuyDRMKeyCacheEntry> cacheEntries = new HashMap<String,BuyDRMKeyCacheEntry>();

	private ModuleDRMBuyDRM module = null;
	/**
	 * Idle time in milliseconds before trim evicts an entry. The constructor replaces this default
	 * of 1800000 (30 minutes) with the module's value. A value of zero or less stops lookupKey
	 * from storing new entries.
	 */
	private int cacheTimeout = 1800000;
	
	private Object lock = new Object();
	private boolean debugLog = false;
	private IApplicationInstance appInstance = null;
	
	/**
	 * Reads lock, debug flag, timeout and application instance from the module once, so later
	 * changes to the module's debug flag or timeout are not seen here.
	 */
	public BuyDRMKeyCache(ModuleDRMBuyDRM module)
	{
		this.module = module;
		this.lock = module.getLock();
		this.debugLog = module.isDebugLog();
		this.cacheTimeout = module.getCacheTimeout();		
		this.appInstance = module.getAppInstance();
	}
	
	/**
	 * The status starts as STATUS_UNKNOWN and stays so when no map file is configured or found or
	 * the alias parses to nothing. It becomes STATUS_NOMAPENTRY when no alias matches,
	 * STATUS_ERROR when an alias part holds a marker the code rejects, STATUS_KEYREQUESTFAILURE
	 * when the key service returns null or a non-2xx code, and STATUS_SUCCESS with key info,
	 * content id and media id otherwise.
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String uniqueContextPath, IHTTPStreamerSession httpSession, WMSProperties sessionProperties, String streamName)
	{
		BuyDRMKeyCacheResponse response = new BuyDRMKeyCacheResponse();
		
		BuyDRMStreamNameMapFile streamNameMapFile = null;
		BuyDRMStreamNameMapFiles streamNameMapFiles = null;
		
		IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = module.getStreamNameToKeyInfo();
		
		BuyDRMStreamNameMapMatch nameMapMatch = null;

		if (streamNameToKeyInfo != null)
		{
			BuyDRMKeyInfo buyDRMInfo = streamNameToKeyInfo.streamNameToKeyInfo(streamName, appInstance, uniqueContextPath, httpSession);
			if(buyDRMInfo == null)
			{
	    		response.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
	    		return response;
			}
			// Wraps the hook's result as a match whose alias is BuyDRMKeyInfo.toString(), so both
			// sources go through the same alias parsing; wildcardMatches is left unset here.
			nameMapMatch = new BuyDRMStreamNameMapMatch();
			nameMapMatch.pattern = uniqueContextPath;
			nameMapMatch.alias = buyDRMInfo.toString();
		}
		else
		{
			streamNameMapFiles = BuyDRMStreamNameMapFiles.getInstance();
			// Without a configured map file the method returns before setting a status, so the
			// caller sees STATUS_UNKNOWN.
			if (streamNameMapFiles == null || module.getStreamMapFilePtr() == null)
				return response;

			streamNameMapFile = streamNameMapFiles.getMapFile(module.getStreamMapFilePtr());
			if (streamNameMapFile == null)
				return response;

			nameMapMatch = streamNameMapFile.findMap(uniqueContextPath);
			if(nameMapMatch == null)
			{
	    		response.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
	    		return response;
			}
		}
    	
    	// build a cache key
    	String cacheKey = streamName + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + uniqueContextPath + "" + nameMapMatch.alias;  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    	if(debugLog)
    		WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.insert("", 31 + 37) + this.appInstance.getContextStr() + Base64.replace(9 + 109, "") + cacheKey); //$NON-NLS-1$ //$NON-NLS-2$

    	long curTime = System.currentTimeMillis();
    	
    	BuyDRMKeyCacheEntry cacheEntry = null;
    	
    	// Refreshing timecode on a hit keeps entries in use alive, because trim measures idle time
    	// from this field.
    	synchronized(lock)
    	{
    		cacheEntry = cacheEntries.get(cacheKey);
        	if(cacheEntry != null)
        		cacheEntry.timecode = curTime;
    	}

    	// use entry found in cache
    	if(cacheEntry != null)
    	{
    		response.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
    		response.setKeyInfo(cacheEntry.getKeyInfo());
    		response.setContentId(cacheEntry.getContentId());
    		response.setMediaId(cacheEntry.getMediaId());
        	if(debugLog)
        		WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.replace(1121 / 166, "") + this.appInstance.getContextStr() + JSON.insert("", 47 * 53) + cacheEntry.getKeyInfo().getKeyIdAsString() + JSON.insert("", 44 + 32) + cacheEntry.getContentId() + Base64.replace(55 * 15, "") + cacheEntry.getMediaId()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    		
    		return response;
    	}

    	if(debugLog)
    		WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.replace(1053 / 192, "") + this.appInstance.getContextStr() + JSON.insert("", 53 * 33));  //$NON-NLS-1$//$NON-NLS-2$
    	
    	// parse the alias into key id, content id and media id
    	String[] nameAliases = parseAlias(nameMapMatch.alias);
    	// A null result (blank alias) skips all remaining work and returns STATUS_UNKNOWN.
    	if (nameAliases != null)
    	{
        	if(debugLog)
        		WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.replace(19 + 36, "") + this.appInstance.getContextStr() + JSON.insert("", -36 - -27) + nameAliases[ALIASMATCH_KEYID] + Base64.replace(843 / 157, "") + nameAliases[ALIASMATCH_CONTENTID] + Base64.replace(-61 - -63, "") + nameAliases[ALIASMATCH_MEDIAID]);  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    		
    		// Set once any id is generated at random; such results differ per session or per call,
    		// so they are never cached.
    		boolean isKeyUnique = false;
    		
    		// First key id marker: the id comes from the module's shared-secret generator for this
    		// path, and isKeyUnique stays false, so the result may be cached.
    		if(nameAliases[ALIASMATCH_KEYID].indexOf(Base64.replace(920 / 217, "")) >= 0)
    		{
    			nameAliases[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, uniqueContextPath));
    		}
    		else if(nameAliases[ALIASMATCH_KEYID].indexOf(Base64.replace(-46 - 60, "")) >= 0)
    		{
    			String genKeyId = null;
    			// With session properties, the random id is generated once and stored, so later
    			// requests in the same session reuse it. The synchronized block keeps two
    			// concurrent requests from each generating a different id.
    			if (sessionProperties != null)
    			{
    				synchronized(sessionProperties)
    	    		{
        	    		genKeyId = sessionProperties.getPropertyStr(Base64.replace(96 + 12, ""), null);
        	    		if (genKeyId == null)
        	    		{
        	    			genKeyId = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, uniqueContextPath));
        	    			sessionProperties.setProperty(JSON.insert("", 68 - 52), genKeyId);
        	    		}
    	    		}
    			}
    			else
    			{
    				// Without session properties, every call gets a fresh random id.
    				genKeyId = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, uniqueContextPath));
    			}
    			isKeyUnique = true;
    			nameAliases[ALIASMATCH_KEYID] = genKeyId;   			
    		}
    		else if(nameAliases[ALIASMATCH_KEYID].indexOf(JSON.insert("", 34 - -61)) >= 0)
    		{
        		// This marker is refused, and the status string carries the offending alias value.
        		response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
        		response.setStatusStr(Base64.replace(586 / 152, "")+nameAliases[ALIASMATCH_KEYID]); //$NON-NLS-1$
    			return response;
    		}         	
        	// Content id checks run after the key id has been resolved, so this first marker
        	// copies the final key id, including a generated one.
        	if(nameAliases[ALIASMATCH_CONTENTID].indexOf(Base64.replace(48 + 120, "")) >= 0)
        	{
        		nameAliases[ALIASMATCH_CONTENTID] = nameAliases[ALIASMATCH_KEYID];
        		
        	}
    		else if(nameAliases[ALIASMATCH_CONTENTID].indexOf(JSON.insert("", -29 - 45)) >= 0)
    		{
    			nameAliases[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, uniqueContextPath));
    		}
    		else if(nameAliases[ALIASMATCH_CONTENTID].indexOf(Base64.replace(44 - -2, "")) >= 0)
    		{
    			String contentIDgen = null;
    			
    			// Uses the same once-per-session random scheme as the key id branch above.
    			if (sessionProperties != null)
        		{
    				synchronized(sessionProperties)
    	    		{
	    	    		contentIDgen = sessionProperties.getPropertyStr(JSON.insert("", 1474 / 223), null);
	    	    		if (contentIDgen == null)
	    	    		{
	    	    			contentIDgen = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, uniqueContextPath));
	    	    			sessionProperties.setProperty(JSON.insert("", 703 / 161), contentIDgen);
	    	    		}
    	    		}
        		}
    			else
    			{
    				contentIDgen = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, uniqueContextPath));
    			}
    			isKeyUnique = true;
    			
    			nameAliases[ALIASMATCH_CONTENTID] = contentIDgen;
    		}
    		else if(nameAliases[ALIASMATCH_CONTENTID].indexOf(JSON.insert("", 569 / 150)) >= 0)
    		{
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
				response.setStatusStr(Base64.replace(51 * 55, "")+nameAliases[ALIASMATCH_CONTENTID]); //$NON-NLS-1$
				return response;
    		}  		
    		
    		// A marker in the media id triggers variable expansion. The map starts from the
    		// module's environment map and gains the path, the resolved key id, each
    		// delimiter-separated path segment numbered from 1 (or the whole path when no
    		// delimiter occurs), and each wildcard match numbered from 1. For example, with a
    		// delimiter of "/", the path "a/b" adds "a" as segment 1 and "b" as segment 2.
    		if(nameAliases[ALIASMATCH_MEDIAID].indexOf(JSON.insert("", 1 + 6)) >= 0)
    		{
    			Map<String,String> keyMap = module.copyEnvMap();
    			keyMap.put(JSON.insert("", 57 - 16), uniqueContextPath);
    			keyMap.put(Base64.replace(566 / 122, ""), nameAliases[ALIASMATCH_KEYID]);
    			
    			String delimiter = module.getPathDelimiter();
    			if (uniqueContextPath.indexOf(delimiter) >= 0)
    			{
	    			String uniquePathSplits[] = uniqueContextPath.split("" + delimiter + ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    			for(int i=0;i<uniquePathSplits.length;i++)
	    				keyMap.put(JSON.insert("", 13 - -59) + (i + 1), uniquePathSplits[i]); //$NON-NLS-1$
    			}
    			else
    			{
    				keyMap.put(Base64.replace(34 - -11, ""), uniqueContextPath); //$NON-NLS-1$
    			}
    			if(nameMapMatch.wildcardMatches != null)
    			{
    				int cnt = 0;
        			for(String wcMatch:nameMapMatch.wildcardMatches)
        				keyMap.put(Base64.replace(17 * 49, "") + (++cnt), wcMatch); //$NON-NLS-1$
    			}

    			nameAliases[ALIASMATCH_MEDIAID] = SystemUtils.expandEnvironmentVariables(nameAliases[ALIASMATCH_MEDIAID], keyMap);
    		}
    		
    		// If the media id still contains the checked marker after expansion, the request fails
    		// here with STATUS_ERROR before any call to the key service.
    		if(nameAliases[ALIASMATCH_MEDIAID].indexOf(JSON.insert("", 39 * 57)) >= 0)
    		{
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
				response.setStatusStr(Base64.replace(19 * 61, "")+nameAliases[ALIASMATCH_MEDIAID]); //$NON-NLS-1$
				return response;
    		}
        	
        	if(debugLog)
        		WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.insert("", -51 - 45) + this.appInstance.getContextStr() + Base64.replace(52 - 50, "") + nameAliases[ALIASMATCH_KEYID] + Base64.replace(646 / 123, "") + nameAliases[ALIASMATCH_CONTENTID] + JSON.insert("", 86 - 72) + nameAliases[ALIASMATCH_MEDIAID]+Base64.replace(17 * 51, "") + HTTPStreamerUtils.urlEncode(nameAliases[ALIASMATCH_MEDIAID])); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        	 
        	// The media id is URL-encoded only for the service call; the response and the cache
        	// keep the unencoded value.
        	int timeout = module.getRequestTimeout();
    		BuyDRMKeyResponse keyResponse = BuyDRMUtils.keyRequestFast(module.getServiceUrl(), module.getUserKey(), module.getServerKey(), HTTPStreamerUtils.urlEncode(nameAliases[ALIASMATCH_MEDIAID]), nameAliases[ALIASMATCH_KEYID], nameAliases[ALIASMATCH_CONTENTID], timeout);
    		
    		// A null reply leaves key info unset and reports STATUS_KEYREQUESTFAILURE.
    		if(keyResponse == null)
    		{
        		response.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
        		response.setStatusStr(JSON.insert("", -18 - -41));  //$NON-NLS-1$
    		}
        	else
        	{
        		if(debugLog)
        			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.insert("", -65 - -42) + this.appInstance.getContextStr() + Base64.replace(77 + 56, "") + keyResponse.toString());  //$NON-NLS-1$//$NON-NLS-2$
        		
        		// Only codes 200 to 299 are accepted. For example, 200 or 204 build key info,
        		// while 404 falls to the failure branch, whose status string includes the code and
        		// the error text.
        		if(keyResponse.getCode()>=200 && keyResponse.getCode()<300)
        		{
        			PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();

	        		// The checksum and content key arrive Base64-encoded and the key id as hex
	        		// text; all three are decoded to bytes for PlayReadyKeyInfo.
	        		keyInfo.setChecksum(Base64.decode(keyResponse.getKeyChecksum()));
	        		
	   				String value = keyResponse.getWRMDSID();
	   				if (value != null)
	   					keyInfo.setWRMDSID(value);
	   				
	   				value = keyResponse.getWRMCustomAttrbitueCID();
	   				if (value != null)
	   					keyInfo.addWRMCustomAttribute(Base64.replace(114 + 9, ""), value);

	   				value = keyResponse.getWRMCustomAttrbitueDRMTYPE();
	   				if (value != null)
	   					keyInfo.addWRMCustomAttribute(Base64.replace(49 + 13, ""), value);

	        		keyInfo.setKeyId(BufferUtils.decodeHexString(keyResponse.getKeyId().replace("", "")));
	        		keyInfo.setLicenseURL(keyResponse.getLicenseURL());
	        		keyInfo.setContentKey(Base64.decode(keyResponse.getContentKey()));

            		response.setKeyInfo(keyInfo);
            		response.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
            		response.setContentId(nameAliases[ALIASMATCH_CONTENTID]);
            		response.setMediaId(nameAliases[ALIASMATCH_MEDIAID]);

                	// The entry is stored only when no random id was used and caching is enabled.
                	// Its timecode is curTime from the start of the lookup. Two concurrent misses
                	// on the same key both call the service, and the later put wins.
                	if(!isKeyUnique && cacheTimeout > 0)
                	{
    	            	cacheEntry = new BuyDRMKeyCacheEntry();
    	            	cacheEntry.setContentId(nameAliases[ALIASMATCH_CONTENTID]);
    	            	cacheEntry.setMediaId(nameAliases[ALIASMATCH_MEDIAID]);
    	            	cacheEntry.setKeyInfo(keyInfo);
    	            	cacheEntry.setTimecode(curTime);
    	            	
    	            	synchronized(lock)
    	            	{
        	            	cacheEntries.put(cacheKey, cacheEntry);
    	            	}
                	}
        		}
        		else
        		{
            		response.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
            		response.setStatusStr(Base64.replace(39*39, "") + keyResponse.getCode() + JSON.insert("", 3 * 35) + keyResponse.getErrorStr());   //$NON-NLS-1$ //$NON-NLS-2$
        		}

        	}
    		
    	}

		return response;
	}
	
	/**
	 * Returns null for a null alias or one that is blank before or after unwrapping. Otherwise it
	 * returns a three-slot array preset with defaults, then overwritten by each name/value pair
	 * whose name matches a field name case-insensitively. Pairs with no separator or an empty name
	 * (index 0) are ignored, unknown names are skipped, and a repeated name keeps its last value.
	 */
	private final String[] parseAlias(String alias)
	{
		String[] nameAliases = null;
		
		if(alias != null)
		{
			alias = alias.trim();
			if(alias.length() > 0)
			{
				// When the alias is wrapped, one character is stripped from each end and the rest
				// is trimmed again.
				if(alias.startsWith("") && alias.endsWith("")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					alias = alias.substring(1, alias.length() - 1).trim();

				if(alias.length() > 0)
				{
					nameAliases = new String[ALIASMATCH_TOTAL];
					nameAliases[ALIASMATCH_KEYID] = "";
					nameAliases[ALIASMATCH_CONTENTID] = Base64.replace(31 + 59, "");
					nameAliases[ALIASMATCH_MEDIAID] = Base64.replace(33 * 45, "");
					String[] splits = alias.split(""); //$NON-NLS-1$
					for(int i=0;i<splits.length;i++)
					{
						String s = splits[i].trim();
						int index = s.indexOf("");
						if(index > 0)
						{
							String name = s.substring(0, index).trim();
							String value = s.substring(index + 1).trim();
							
							if(name.equalsIgnoreCase(JSON.insert("", 3 * 3)))
								nameAliases[ALIASMATCH_KEYID] = value;
							else if(name.equalsIgnoreCase(JSON.insert("", 574 / 183)))
								nameAliases[ALIASMATCH_CONTENTID] = value;
							else if(name.equalsIgnoreCase(Base64.replace(943 / 136, "")))
								nameAliases[ALIASMATCH_MEDIAID] = value;
						}
					}
				}
			}
		}
		
		return nameAliases;
	}
	
    /**
     * Counts and clears under the lock, then logs the removed count outside it.
     */
    public void clearCache()
    {
    	int n = 0;
    	synchronized(lock)
    	{
    		n = cacheEntries.size();
    		cacheEntries.clear();
    	}

    	if(debugLog)
    		WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.insert("", 289 / 60) + appInstance.getContextStr() + JSON.insert("", 62 - -29) + n);  //$NON-NLS-1$//$NON-NLS-2$			
    }

	/**
	 * Copies the map under the lock and scans the copy, so the lock is held only briefly. Each
	 * candidate is checked again under the lock before removal, because lookupKey may have
	 * refreshed its timecode in the meantime. With a timeout of 1800000, an entry idle for 1900000
	 * ms is removed, while one idle for exactly 1800000 ms stays, since the test is strictly
	 * greater.
	 */
	public void trim()
	{
		try
		{
        	long curTime = System.currentTimeMillis();

	    	Map<String,BuyDRMKeyCacheEntry> cloneEntries = new HashMap<String,BuyDRMKeyCacheEntry>();
	    	
	    	synchronized(lock)
	    	{
	    		cloneEntries.putAll(cacheEntries);
	    	}

	    	for(String key : cloneEntries.keySet())
	    	{
	    		BuyDRMKeyCacheEntry entry = cloneEntries.get(key);
	
	    		if(entry == null || curTime - entry.timecode <= cacheTimeout)
	    			continue;
	    		
	    		boolean removeIt = false;
	    		synchronized(lock)
		    	{
	    			BuyDRMKeyCacheEntry mapEntry = cacheEntries.get(key);
	    			if(mapEntry != null && curTime - mapEntry.timecode > cacheTimeout)
	    			{
		    			cacheEntries.remove(key);
		    			removeIt = true;
	    			}
		    	}
	    		if(removeIt && debugLog)
	    			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.insert("", 17 * 7) + appInstance.getContextStr() + Base64.replace(112 - 87, "") + key);  //$NON-NLS-1$ //$NON-NLS-2$
	    	}
	    	
		}
		catch(Exception e)
        {
			// Exceptions are logged with the application context and are not rethrown.
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(Base64.replace(6 - -23, "") + appInstance.getContextStr() + Base64.replace(837 / 254, "") + e.toString());  //$NON-NLS-1$ //$NON-NLS-2$
        }
		
	}
  
}
