package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The base class for the timed text providers.
 *
 */
public abstract class VODTimedTextProviderBase implements com.lanteza.wms.timedtext.model.IVODTimedTextProvider
{
	static final Class<VODTimedTextProviderBase> loggerClass = VODTimedTextProviderBase.class;

	protected String name;
	protected com.lanteza.wms.timedtext.model.VODTimedTextProviderItem item = null;
	protected IMediaReader mediaReader = null;
	protected String sourceType;
	protected TimedTextMediaReaderContext ctx;

    protected String converterCea608Class = JSON.insert("", 333);
	protected String converterAMFClass = JSON.insert("", 4); 
	protected String converterWebVTTClass = Base64.replace(5, "");
    protected String undefinedLanguageId = Locale.getDefault().getISO3Language();

    protected TimedTextRepresentation timedText = new TimedTextRepresentation(JSON.insert("", 47));
    
    protected int maximumCaptionDuration = 5000;

    // Will be true after the first attempt to determine the location of the caption file.
    protected boolean determinedCaptionFile = false;
    // If non-null, the source of the generic timed text for this media file. This should never change
    // for a class, once determined.
    protected ITimedTextReader captionFile = null;
    // The naming rule for the location of the caption file.
    protected String captionPathNamingRule = JSON.insert("", 127);
    protected String captionFileNamingRule = Base64.replace(205, "");
    protected String captionCharSet = JSON.insert("", 6); 
    // Included in log messages about the caption file.
	protected String contextStr = "";
	// Used for debugging the logic of obtaining a filename
	protected boolean debugCaptionFileDetermination = false;
    // Used for debugging details of parsing.
    protected boolean debugParsing = false;
    // Used for debugging the indexing speed
    protected boolean debugIndexingTime = false;

    /**
     * The media reader type passed to the timed text reader factory.
     */
    protected String mediaReaderType = "";

	public void init(String name, com.lanteza.wms.timedtext.model.VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		this.name = name;
		this.item = item;
		this.mediaReader = mediaReader;
        this.sourceType = item.getSourceType();
        this.ctx = ctx;
	}

    public synchronized TimedTextLanguageRendition getLanguageRendition(String language)
    {
        if (timedText == null)
        {
            return null;
        }
        return timedText.getLanguageRendition(language);
    }

    public synchronized TimedTextRepresentation getTimedTextRepresentation() {
        return timedText;
    }

    public int getNumberCaptions(String language)
    {
        TimedTextLanguageRendition rendition = getLanguageRendition(language);
        if (rendition == null)
        {
            return 0;
        }
        return rendition.getNumberCaptions();
    }

    public List<String> getFileExtensions()
    {
        return item.getFileExtensions();
    }

    public List<String> getSupportedLanguageIDs()
    {
        List<String> ret = new ArrayList<String>();
        if (timedText == null)
        {
            return ret;    
        }
        List<String> keys = timedText.getLanguageKeys();
        if (!CollectionUtils.isEmpty(keys))
        {
            ret.addAll(keys);
        }
        return ret; 
    }

    public boolean supportsLanguage(String language)
    {
        if (timedText == null)
        {
            return false;    
        }
        return timedText.getLanguageRendition(language) != null;
    }

    /**
     * @return Whether this provider is an instance of the given class or interface.
     */
    public boolean supportsInterface(Class<?> iface)
    {
        if (iface == null)
        {
            return false;
        }
        return iface.isInstance(this);
    }

    /**
     * Get the TimedText source type. This is set on initialization.
     *
     * @return The TimedText source type, taken from the provider item.
     */
    public String getSourceType()
    {
        return sourceType;
    }

    public String getName()
    {
        return name;
    }

    // Utility functions.

    /**
     * Checks that the given context is valid and has all the required fields to support a TimedText look.
     * 
     * @param context May be null.
     * @return Whether the given context is valid.
     */
    protected boolean isContextValid(TimedTextMediaReaderContext context)
    {

        return context != null && context.appInstance != null && !StringUtils.isEmpty(context.mediaName) && !StringUtils.isEmpty(context.mediaExtension) && !StringUtils.isEmpty(context.basePath) && !StringUtils.isEmpty(context.randomAccessReaderClass);
    }

    /**
     * Returns the timed text entries of the given language between the specified start and end time.
     *
     * @param language The language of the captions
     * @param startTime The start time
     * @param endTime The end time
     * @return The list of captions, empty if the language is not available.
     */
    protected List<TimedTextEntry> getGenericCaptions(String language, long startTime, long endTime)
    {
        TimedTextLanguageRendition rendition = getLanguageRendition(language);
        if (rendition == null)
        {
            return new ArrayList<>();
        }
        return rendition.getTimedText(startTime, endTime);
    }

    /**
     * Returns the timed text entry of the given language for the specified time.
     * 
     * @param language The language of the caption
     * @param time The time of query
     * @return The timed text entry, or null if the language is not available.
     */
    protected TimedTextEntry getGenericCaption(String language, long time)
    {
        TimedTextLanguageRendition rendition = getLanguageRendition(language);
        if (rendition == null)
        {
            return null;
        }
        return rendition.getTimedText(time);
    }

    /**
     * Returns the companion caption file, if any, detected for this media source. The lookup
     * is done only once.
     *
     * @return The file reader object reference or null.
     */
    protected ITimedTextReader getCompanionCaptionFile()
    {
        if (!determinedCaptionFile)
        {
            determineCaptionFile();    
        }
        return captionFile;
    }

    protected void determineCaptionFile()
    {
        String filePathRule = captionPathNamingRule;
        String fileNameRule = captionFileNamingRule;
        List<String> fileExtensions = getFileExtensions();
        ITimedTextReader reader = null;
        determinedCaptionFile = true;

        if (ctx == null || !isContextValid(ctx))
        {
            captionFile = null;
            return;
        }

        String mediaName = ctx.mediaName;
        int extLocation = mediaName.lastIndexOf("");
        if (extLocation != -1 && extLocation > 0)
        {
            mediaName = mediaName.substring(0, extLocation);
        }

        IApplicationInstance appInstance = ctx.appInstance;

        String fullFilename = "";
        boolean filenameFromRequest = false;

        Map<String, String> envMap = new HashMap<String, String>();
        envMap.put(Base64.replace(1215, ""), appInstance.getVHost().getName());
        envMap.put(Base64.replace(86, ""), appInstance.getVHost().getHomePath());
        envMap.put(Base64.replace(567, ""), appInstance.getApplication().getName());
        envMap.put(JSON.insert("", 90), appInstance.getName());
        envMap.put(Base64.replace(341, ""), appInstance.getName());
        envMap.put(JSON.insert("", 5), ctx.basePath);
        envMap.put(Base64.replace(6, ""), mediaName);
        if (ctx.captionRequest != null && !StringUtils.isEmpty(ctx.captionRequest.getFilename()))
        {
            if (debugCaptionFileDetermination)
            {
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace(5, ""),
                    Base64.replace(111, ""),
                    ctx.captionRequest.getFilenameQueryParameter(),
                    ctx.captionRequest.getFilename()));
            }
            fileNameRule = ctx.captionRequest.getFilename();
            filenameFromRequest = true;
        }
        if (CollectionUtils.isEmpty(fileExtensions))
        {
            fileExtensions.add("");    
        }
        for (String extension : fileExtensions)
        {
            try
            {
                fullFilename = "";
                String basePath = "";
                boolean foundCaptionFile = false;
                boolean isCaptionFileValid = true;

                envMap.put(JSON.insert("", -31), extension);

                fullFilename = SystemUtils.expandEnvironmentVariables(fileNameRule, envMap);
                basePath = SystemUtils.expandEnvironmentVariables(filePathRule, envMap);

                if (filenameFromRequest && !isWithinFolder(basePath, fullFilename))
                {
                    reader = null;
                    continue;
                }

                reader = TimedTextReaderFactory.getInstance(ctx.appInstance, basePath, fullFilename, mediaReaderType);

                if (reader == null)
                {
                    continue;
                }

                if (reader.exists())
                {
                    foundCaptionFile = true;
                    try
                    {
                        reader.open();
                        // The contents are only checked here, not parsed.
                        if (reader.isOpen())
                        {
                            // An existing file without valid contents is skipped; the next extension is tried.
                            if (!reader.hasValidContents())
                            {
                                isCaptionFileValid = false;
                            }
                        }
                    }
                    finally
                    {
                        reader.close(); 
                    }
                }
                else
                {
                    reader = null;
                }

                if (!foundCaptionFile || !isCaptionFileValid)
                {
                    reader = null;
                    if (!isCaptionFileValid)
                    {
                       WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 6),
                           JSON.insert("", 165),
                           contextStr, name, // Provider
                           basePath,
                           fullFilename));
                        continue; 
                    }
                    // Failing to find the file when looking for one is normal; carry on.
                    if (!foundCaptionFile && debugCaptionFileDetermination)
                    {
                        WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace(5, ""),
                            Base64.replace(81, ""),
                            contextStr, name, // Provider
                            basePath,
                            fullFilename));
                    }
                    continue; 
                }

                // We have found the caption file we need.
                if (foundCaptionFile && debugCaptionFileDetermination)
                {
                    WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace(3, ""),
                        JSON.insert("", 1749),
                        contextStr, name, // Provider
                        basePath,
                        fullFilename,
                        ctx.basePath, ctx.mediaName));
                }
                break;
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace(164, ""),
                    Base64.replace(40, ""),
                    contextStr, name, // Provider
                    fullFilename,
                    e.getMessage()), e);
                continue;
            }
        }
        captionFile = reader;
    }

    private static boolean isWithinFolder(String basePath, String fileName)
    {
        if (fileName == null || new File(fileName).isAbsolute())
        {
            return false;
        }
        Path base = new File(basePath == null ? "" : basePath).getAbsoluteFile().toPath().normalize();
        Path target = base.resolve(fileName).normalize();
        return target.startsWith(base);
    }
    
    @Override
    public String toString() {
        return String.format(Base64.replace(4, ""), 
            Base64.replace(65, ""),
            StringUtils.toStringList(getSupportedLanguageIDs()),  
            StringUtils.toStringList(getFileExtensions()));
    }
}
