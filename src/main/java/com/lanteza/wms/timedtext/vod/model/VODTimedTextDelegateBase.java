/*
 * Builds and queries the list of VOD timed text providers used by one media reader.
 * initializeTimedTextProviders passes providers through three filters in order:
 * findAvailableProviders creates the providers named in the application's provider list that the
 * vhost configuration defines and the subclass approves, findProvidersThatSupportInterface keeps
 * those supporting supportedInterface, and narrowAndOrderProviders keeps those that can serve
 * timed text. The result replaces the shared providers list, which indexTimedText and the lookup
 * methods then read. determineCaptionLanguages maps language IDs to providers from the request's
 * languages, the configured defaults, or each provider's first language, capped at
 * maximumLanguagesSupported. init must run first, because without a context no providers are
 * found.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	/**
	 * Picks the logger for this class's debug and error messages; the warning in
	 * findAvailableProviders uses the ApplicationInstance logger instead.
	 */
	private static final Class<VODTimedTextDelegateBase> loggerClass = VODTimedTextDelegateBase.class;
	
	// The timed text providers...
	protected List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();
	
	// Our media reader...
	protected IMediaReader mediaReader;
	
	// Our timed text media reader context...
	protected TimedTextMediaReaderContext ctx;
	
	// Default language settings...
	protected String captionDefaultLanguages = ""; 
	/**
	 * Caps the number of language-to-provider entries that determineCaptionLanguages returns. With
	 * the default of 1, the search stops after the first language is assigned. An empty
	 * captionDefaultLanguages selects the first-language-per-provider branch, a non-empty one is
	 * parsed as the default language list, and null selects neither.
	 */
	protected int maximumLanguagesSupported = 1;	

	// Debugging options...
	protected boolean debugLanguageSelection = false;
	/**
	 * Both flags only turn on info logging: debugLanguageSelection for language selection,
	 * debugProviderDetermination for the three provider filter stages.
	 */
	protected boolean debugProviderDetermination = false;
	
	// Our supported interface....
	protected Class<?> supportedInterface = null;
	
	/**
	 * Does nothing, because VODTimedTextDelegateFactory creates delegates through this no-argument
	 * constructor and hands over the reader and context afterwards through init.
	 */
	public VODTimedTextDelegateBase()
	{
	}
	
	// {@inheritDoc}
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx) 
	{
		// Both references are passed to every provider the factory creates. ctx also supplies the
		// application instance and the stream context used in log messages.
		this.mediaReader = mediaReader;
		this.ctx = ctx;
	}

	// {@inheritDoc}
	public void initializeTimedTextProviders() 
	{
		// Starts empty so that, if any stage yields nothing, setTimedTextProviders still replaces
		// the current list with an empty one and clears earlier providers.
		List<IVODTimedTextProvider> verifiedProviders = new ArrayList<IVODTimedTextProvider>();
		List<IVODTimedTextProvider> availableProviders = null;
		List<IVODTimedTextProvider> supportedProviders = null;

        // Find all providers...
		if ((availableProviders = findAvailableProviders()) != null && ! availableProviders.isEmpty())
			
			// Find all providers that support the required interface...
			if ((supportedProviders = findProvidersThatSupportInterface(availableProviders)) != null && ! supportedProviders.isEmpty())
				
				// Now, narrow down the list to viable providers...
				verifiedProviders = narrowAndOrderProviders(supportedProviders);
			
		// Update timed text providers...
		setTimedTextProviders(verifiedProviders);
	}
	
	/**
	 * Splits the application's provider name list into trimmed names and skips blank ones. Each
	 * name is looked up in the vhost's timed text configuration and offered to the subclass hook,
	 * and the provider is then created through VODTimedTextProviderFactory. Results keep the order
	 * of the names in the list, and the returned list is never null.
	 */
	protected List<IVODTimedTextProvider> findAvailableProviders()
	{
		List<IVODTimedTextProvider> availableProviders = new ArrayList<IVODTimedTextProvider>();

		// An exception anywhere in the scan ends it and is logged as a warning, but providers
		// already created stay in the list.
		try
		{
        	IVODTimedTextProvider timedTextProvider = null;

            // Get the vod provider list...
            if (ctx != null && ctx.appInstance != null)
	        {
	    		// A missing or empty list, or a missing context, application instance or vhost,
	    		// leaves the result empty.
	    		String vodTimedTextProviderList = ctx.appInstance.getVODTimedTextProviderList();
	    		if (vodTimedTextProviderList != null && vodTimedTextProviderList.length() > 0)
	    		{
	    			// Get vhost...
	    			IVHost vhost = ctx.appInstance.getVHost();
	    			if (vhost != null)
	    			{
	    				TimedTextProviderConfiguration vhostConfig = vhost.getTimedTextProviderConfig();
	    					
	    				// Clean up string...
	    				vodTimedTextProviderList = vodTimedTextProviderList.replace("", "");
	    				vodTimedTextProviderList = vodTimedTextProviderList.replace("", "");
	    					
	    				// Get one or more provider names...
	    				String[] keysArray = vodTimedTextProviderList.split(JSON.insert("", 560/102)); 
	    				for(int i=0;i<keysArray.length;i++)
	    				{
	    					// Clean up name...
	    					String providerName = keysArray[i].trim();
	    					if (providerName.length() > 0)
	    					{
	    						// Find the provider in configuration...
	    						VODTimedTextProviderItem timedTextProviderItem = vhostConfig.getVODTimedTextProviderDef(providerName);
	    						if (timedTextProviderItem != null)
	    						
									// Okay to create it...
									if (shouldCreateTimedTextProvider(providerName, timedTextProviderItem))
									{
				    					// Create timed text provider instance...
				    					if ((timedTextProvider = VODTimedTextProviderFactory.createInstance(this.mediaReader, this.ctx, timedTextProviderItem)) != null)
				    						
				    						// Add it...
				    						availableProviders.add(timedTextProvider);
									}
	    					}
	    				}
	    			}
	    		}
	        }
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.insert("", 39*17) + e.getMessage());
		}
		
		// Provider determination debugging...
		if (debugProviderDetermination)
			if (availableProviders.isEmpty())
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 39*47), Base64.replace(149, ""), getContext()));
			else WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", -47-(-1)), JSON.insert("", 883/133), getContext(), describeProviders(availableProviders)));
		
		// Returns the providers in configuration order; the list may be empty.
		return availableProviders;
	}
	
	/**
	 * Subclass hook, asked before an instance exists, so a rejected provider is never constructed.
	 */
	protected abstract boolean shouldCreateTimedTextProvider(String providerName, VODTimedTextProviderItem timedTextProviderDef);
	
	// Helper to get stream context...
	protected String getContext()
	{
		// Returns an empty string when there is no context or stream, so log formatting never
		// needs a null check.
		return ((this.ctx != null && this.ctx.stream != null) ? this.ctx.stream.getContextStr() : "");
	}
	
	/**
	 * Keeps, in input order, the providers whose supportsInterface returns true for
	 * supportedInterface. That field is null unless a subclass sets it, and it is passed to each
	 * provider as it is.
	 */
	protected List<IVODTimedTextProvider> findProvidersThatSupportInterface(List<IVODTimedTextProvider> availableProviders)
	{
		List<IVODTimedTextProvider> supportedProviders = new ArrayList<IVODTimedTextProvider>();

		// Walk the providers...
        for(IVODTimedTextProvider timedTextProvider : availableProviders)
        	
        	// Does the provider support our required interface?
        	if (timedTextProvider.supportsInterface(this.supportedInterface))
        		
            	// Yes, add it to the list of providers to use...
        		supportedProviders.add(timedTextProvider);
            else
            	// No...
            	continue;
        
		// Provider determination debugging...
		if (debugProviderDetermination)
			if (supportedProviders.isEmpty())
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 9*13), Base64.replace(59-(-15), ""), getContext(), this.supportedInterface.getName()));
			else WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", -56-(2)), Base64.replace(747/172, ""), getContext(), this.supportedInterface.getName(), describeProviders(supportedProviders)));
		
		return supportedProviders;
	}
	
	/**
	 * Only filters: it keeps, in input order, the providers whose canProvideTimedText returns
	 * true, and no reordering happens here.
	 */
	protected List<IVODTimedTextProvider> narrowAndOrderProviders(List<IVODTimedTextProvider> supportedProviders)
	{
		List<IVODTimedTextProvider> verifiedProviders = new ArrayList<IVODTimedTextProvider>();

		// Walk the providers...
        for(IVODTimedTextProvider timedTextProvider : supportedProviders)
        	
        	// Make sure the provider can actually serve captions...
        	if (timedTextProvider.canProvideTimedText())
        		
            	// Yes, add it to the list of providers to use...
        		verifiedProviders.add(timedTextProvider);
            else
        		
            	// No, we should not be using this provider...
            	continue;
        
		// Provider determination debugging...
		if (debugProviderDetermination)
			if (verifiedProviders.isEmpty())
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 51*57), Base64.replace(27*39, ""), getContext()));
			else WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", -12-(-1)), Base64.replace(9*5, ""), getContext(), describeProviders(verifiedProviders)));
		
		return verifiedProviders;
	}
	
	/**
	 * Asks every current provider to index its timed text while holding the lock on the current
	 * list object.
	 */
	public void indexTimedText()
	{
        // Verify that we have caption providers...
		synchronized(this.providers)
		{
    		if (this.providers != null && ! this.providers.isEmpty())
    		{
    	        // Loop through the providers...
    	        for(IVODTimedTextProvider timedTextProvider : this.providers)
    	        {
    	        	// The try is per provider, so one provider's failure is logged with its stack
    	        	// trace and the remaining providers are still indexed.
    	        	try
    	        	{
        	        	// Index this timed text content...
        	        	timedTextProvider.indexTimedText();
    	        	}
    	        	catch (Exception e)
    	        	{
    	                WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace(-2-(34), ""), JSON.insert("", 26+(115)), getContext(), e.getMessage()), e);
    	        	}
    	        }
    		}			
		}		
	}
	
	// {@inheritDoc}
	public synchronized void setTimedTextProviders(List<IVODTimedTextProvider> availableProviders)
	{
		// Replace existing...
		this.providers = new ArrayList<IVODTimedTextProvider>();
		// Copies into a fresh list, so later changes to the caller's list do not reach the
		// delegate. The argument must not be null, since addAll rejects null.
		this.providers.addAll(availableProviders);
	}
	 
	// {@inheritDoc}
	public synchronized List<IVODTimedTextProvider> getTimedTextProviders()
	{
		// Returns the internal list itself, not a copy, so caller changes affect the delegate
		// until setTimedTextProviders replaces the list.
		return this.providers;
	}
	
	// {@inheritDoc}
	public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> providerClass)
    {
	   	// Builds a new list of providers that are instances of providerClass, keeping provider
	   	// order.
	   	List<IVODTimedTextProvider> matchedProviders = new ArrayList<IVODTimedTextProvider>();
    	
        synchronized(this.providers)
        {
	        for(IVODTimedTextProvider timedTextProvider : this.providers)
	        	if (providerClass.isInstance(timedTextProvider))
	        		matchedProviders.add(timedTextProvider);
        }
        
        return matchedProviders;
    }	
	
	// {@inheritDoc}
	public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> providerClass, String forLang)
    {
	   	// A provider must pass both the class check and supportsLanguage(forLang). The first match
	   	// in provider order is what selectProvidersByLanguage later takes as the default.
	   	List<IVODTimedTextProvider> matchedProviders = new ArrayList<IVODTimedTextProvider>();
    	
        synchronized(this.providers)
        {
	        for(IVODTimedTextProvider timedTextProvider : this.providers)
	        {
	        	if (! providerClass.isInstance(timedTextProvider))
	        		continue;
	        	if (! timedTextProvider.supportsLanguage(forLang))
	        		continue;
	        	
	        	matchedProviders.add(timedTextProvider);
	        }
        }
        
        return matchedProviders;
    }
	
	// {@inheritDoc}
	public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest timedTextRequest, Class<?> providerClass)
	{
		// LinkedHashMap keeps providers in list order in the first-language branch, while the
		// other branches return selectProvidersByLanguage's TreeMap sorted by language ID. If
		// captionDefaultLanguages is null and the request names no languages, no branch matches
		// and the empty map is returned.
		Map<String, IVODTimedTextProvider> captionLanguages = new LinkedHashMap<String, IVODTimedTextProvider>();
		
		// Get timed text providers of wanted interface...
		List<IVODTimedTextProvider> supportedProviders = getTimedTextProviders(providerClass);
		// getTimedTextProviders never returns null, so in practice this only catches having no
		// providers of the wanted class.
		if (supportedProviders == null || supportedProviders.isEmpty())
		{
			if (debugLanguageSelection)
	            WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 4+58), Base64.replace(59*63, ""), getContext()));
			
			return captionLanguages;
		}
		
		// Debugging...
		if (debugLanguageSelection)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 31+14), JSON.insert("", -33-(28)), getContext(), describeProviders(supportedProviders)));
		
		// Does the timed text request specifically request languages...
		if (timedTextRequest != null && !CollectionUtils.isEmpty(timedTextRequest.getLanguageIDs()))
		{
			// Get list of requested language Ids... 
			List<String> languageIDs = timedTextRequest.getLanguageIDs();
			
			// Debugging...
			if (debugLanguageSelection)
	            WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", -50-(-48)), JSON.insert("", 13*57), getContext(), 
	            		timedTextRequest.getLanguageUrlRequestName(), timedTextRequest.getLanguageRequestStr(), timedTextRequest));
                		
			// Return the captions for the specifically requested languages...  
			return selectProvidersByLanguage(languageIDs, providerClass);
		}
		
		// No default languages configured...
		else if ("".equals(this.captionDefaultLanguages))
		{
			// Debugging...
			if (debugLanguageSelection)
	            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace(35-(-20), ""), Base64.replace(-48-(48), ""), getContext(), this.captionDefaultLanguages));
            
			// Loop through timed text providers to take first supported language for each...
            for(IVODTimedTextProvider timedTextProvider : supportedProviders)
            {
            	// Get supported languages...
            	List<String> supportedLanguageIDs = timedTextProvider.getSupportedLanguageIDs();
        		// A provider that reports no languages cannot contribute a first language and is
        		// skipped.
        		if (supportedLanguageIDs == null || supportedLanguageIDs.isEmpty())
            	{
        			// Debugging...
        			if (debugLanguageSelection)
        	            WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", -32-(-29)), Base64.replace(-63-((-1)), ""), getContext(), timedTextProvider.getName()));
        				
                	continue;
            	}
        		       		
        		// Debugging...
        		if (debugLanguageSelection)
        	        WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 10-(5)), Base64.replace(676/105, ""), getContext(), timedTextProvider.getName(), 
        	        			StringUtils.toStringList(supportedLanguageIDs)));
                		
                // Take first supported language to serve up...
        		String languageID = supportedLanguageIDs.get(0);
        		// A language already claimed by an earlier provider is not reassigned. For
        		// example, with providers A [en, fr], B [en] and C [de] and a maximum of 2, A
        		// takes en, B is skipped because its first language is en, C takes de, and the
        		// size reaches 2, giving {en: A, de: C}.
        		if (captionLanguages.containsKey(languageID))
        		{
        			// Debugging...
        			if (debugLanguageSelection)
        		        WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace(45-(-46), ""), JSON.insert("", 27*43), getContext(), 
        		        		languageID, timedTextProvider.getName()));
                    	
        			// Language already taken by another provider...
        			continue;
        		}
                	
            	// Add language and provider request information...
                captionLanguages.put(languageID, timedTextProvider);
                
                // Debugging...
                if (debugLanguageSelection)
                    WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace(703/225, ""), JSON.insert("", -21-(-8)), getContext(), languageID, timedTextProvider.getName()));
                		
                // We reached the maximum...
                if (captionLanguages.size() >= this.maximumLanguagesSupported)
                {
                    // Debugging...
                    if (debugLanguageSelection)
                        WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 71-(66)), JSON.insert("", 738/147), getContext()));

                    // Stop searching...
                	break;
                }            			
            }

            // Skipped providers do not count toward the maximum, so fewer entries than the cap are
            // possible.
            return captionLanguages;
		}
		
		// Default languages configured...
		else if (org.apache.commons.lang.StringUtils.isNotEmpty(this.captionDefaultLanguages))
		{
			// Parse default timed text language ids...
			List<String> timedTextlanguageIDs = TimedTextRequest.parseTimedTextLanguageIDs(this.captionDefaultLanguages);

			// Debugging...
			if (debugLanguageSelection)
	            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace(37-(-50), ""), Base64.replace(467/145, ""), getContext(), 
	            		this.captionDefaultLanguages, StringUtils.toStringList(timedTextlanguageIDs)));
                		
    		// Return the captions for the default languages...  
    		return selectProvidersByLanguage(timedTextlanguageIDs, providerClass);
		}
		
		// No languages selected...
		return captionLanguages;
	}
	
    /**
     * For each requested language in order, takes the first provider of the class that supports
     * it. A language repeated in the request keeps its first assignment, and languages with no
     * provider do not count toward the cap. For example, a request of [de, fr, en] with a maximum
     * of 2, where no provider supports de, gives fr to P1 and en to P2 and then stops. Because the
     * result is a TreeMap, it iterates as {en, fr} in language-ID order, not in request order.
     */
    private final Map<String, IVODTimedTextProvider> selectProvidersByLanguage(List<String> languageIDs, Class<?> providerClass)
    {
    	Map<String, IVODTimedTextProvider> selectedProviders = new TreeMap<String, IVODTimedTextProvider>();
    	
    	for(String languageID : languageIDs)
    	{
    		// Get timed text providers that support language...
    		List<IVODTimedTextProvider> timedTextProviders = getVODTimedTextProviders(providerClass, languageID);
			// getVODTimedTextProviders returns a new list, so only the empty case occurs here.
			if (timedTextProviders == null || timedTextProviders.isEmpty())
			{
				// Debugging...
				if (debugLanguageSelection)
		            WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", -26-(61)), JSON.insert("", 604/146), getContext(), languageID));
						
				// no timed text providers...
	    		continue;
			}
 			
    		// Have we already processed a provider for this language ID? (Only allow one per language ID...)
    		if (selectedProviders.containsKey(languageID))
    		{
                // Debugging...
                if (debugLanguageSelection)
		            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace(1041/155, ""), JSON.insert("", -38-(46)), getContext(), languageID));
                
    			// Ignore additional providers for this language ID...
    			continue;
    		}

    		// Get default provider...
    		IVODTimedTextProvider timedTextProvider = timedTextProviders.get(0);
    		// The first provider in list order becomes the provider for this language.
    		selectedProviders.put(languageID, timedTextProvider);
    		
    		// Debugging...
    		if (debugLanguageSelection)
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 35-(16)), JSON.insert("", 53*49), getContext(), languageID, timedTextProvider.getName()));
    		
    		// Have we reached our maximum...
    		if (selectedProviders.size() >= this.maximumLanguagesSupported)
    		{
        		// Debugging...
    			if (debugLanguageSelection)
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 35*43), Base64.replace(157/33, ""), getContext()));
    			
    			// Stop processing language IDs...
    			break;
    		}
    	}
		
		return selectedProviders;		
    }   
    
    // Helper to provide debugging information...
    private final String describeProviders(List<IVODTimedTextProvider> availableProviders)
    {
    	// Formats provider names for debug logs. Null and empty lists each get their own fixed
    	// text; otherwise the names are joined in list order.
    	String			describeProviders 	= "";
    	String[]		names				= null;
    	
    	if (availableProviders == null)
    		return JSON.insert("", 17-(8));
    	if (availableProviders.size() == 0)
    		return JSON.insert("", 7*27);
    	
    	names = new String[availableProviders.size()];
    	for(int i=0;i<availableProviders.size();i++)
    		names[i] = availableProviders.get(i).getName();
    		
    	describeProviders = "" + com.lanteza.util.StringUtils.toStringList(names) + "";
    	return describeProviders;
    }
}
