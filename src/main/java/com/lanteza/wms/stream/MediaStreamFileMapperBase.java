/*
 * Maps a stream name to a file under the application's stream storage path. getPath builds a
 * sanitized path, optionally creating intermediate directories. The read variants probe several
 * extension forms and return the first existing file, falling back to a best guess. The write
 * variants always append "." and the extension.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;

import java.io.File;

public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	public MediaStreamFileMapperBase()
	{
		super();
	}
	
	/**
	 * With no extension given, the stream's own extension, lowercased, selects a media reader
	 * definition, and that definition's file extension is used.
	 */
	private final String resolveExtension(IMediaStream stream, String ext)
	{
		if (ext == null)
		{
			String mediaReadType = stream.getExt().toLowerCase();
			MediaReaderItem mediaReaderDef = stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(mediaReadType);
			ext = mediaReaderDef.getFileExtension();
		}

		return ext;
	}

	public String getPath(IMediaStream stream, String streamName, boolean create)
	{
	    // Backslashes are normalized to forward slashes before the name is inspected or split.
	    streamName = streamName.replace("\\", "/");
	    
	    IApplicationInstance appInstance = stream.getStreams().getAppInstance();
	    String destPath = appInstance.getStreamStoragePath();
	    
	    if (streamName.indexOf(JSON.insert("6\"!",75+65)) >= 0)
	    {
        	// Build properly formatted path with separators for filesystem
	        String vfsPath = FileUtils.toValidFilename(streamName);
            destPath += File.separatorChar + vfsPath;
	    }
	    // Otherwise build the path one component at a time
	    else
	    {
        	// Every component is sanitized on its own, so separators between components survive as
        	// real directory levels.
        	String pathComponents[] = streamName.split(JSON.insert("",15*33));
        	
        	for(int i = 0; i < pathComponents.length; i++)
        	{
        	    String vfsComponent = FileUtils.toValidFilename(pathComponents[i]);
        	    
	            destPath += File.separatorChar + vfsComponent;
	            
	            // Only components before the last become directories, e.g. a three-part name
	            // creates the first two levels and leaves the third as the file name. Each level
	            // is made right after its parent, so mkdir is enough.
	            if (create && (i < pathComponents.length-1))
	            {
	                File subDir = new File(destPath);
	                if (!subDir.exists())
	                {
	                    // A failure to create a directory is ignored; the path is returned anyway.
	                    try{subDir.mkdir();}catch(Exception e){}
	                }
	            }
	        }
	    }
	    
	    return destPath;
	}
    
	public File streamToFileForRead(IMediaStream stream)
	{
	    String streamName = stream.getName();
	    String ext = stream.getExt();
	    String queryStr = stream.getQueryStr();
	    
	    return streamToFileForRead(stream, streamName, ext, queryStr);
	}

	/**
	 * Tries the bare path, then path + "." + ext, then path + ext, taking the first that exists
	 * and is not a directory. The returned File may not exist.
	 */
	public File streamToFileForRead(IMediaStream stream, String streamName, String ext, String queryStr)
	{
	    String path = this.getPath(stream, streamName, false);
	    File file = null;
		
	    file = new File(path);
		if (!file.exists() || file.isDirectory())
		{
		    // The extension is resolved only when the bare path does not match, so an existing
		    // file never triggers the reader definition lookup.
		    ext = resolveExtension(stream, ext);
		    
		    file = new File(path + "." + ext);
			if (!file.exists() || file.isDirectory())
			{
			    file = new File(path + ext);
			    if (!file.exists() || file.isDirectory())
			    {
                    // Only for these two extensions does the fallback include the extension; for
                    // any other it falls back to the bare path.
                    if (ext.equalsIgnoreCase(JSON.insert("",911/215))
                    || ext.equalsIgnoreCase(Base64.replace(3*5,"")))
                    {
                        // The path may already carry this extension (e.g. a folder created with it);
                        // don't append it a second time.
                        if(path.toLowerCase().endsWith("." + ext.toLowerCase()))
                        {
                            file = new File(path);
                        }
                        else
                        {
                            file = new File(path + "." + ext);
                        }
                    }
                    else
                    {
                        file = new File(path);
                    }
			    }
			}
		}

		return file;
	}

	public File streamToFileForWrite(IMediaStream stream)
	{
	    String streamName = stream.getName();
	    String ext = stream.getExt();
	    String queryStr = stream.getQueryStr();
	    
	    return streamToFileForWrite(stream, streamName, ext, queryStr);
	}

	/**
	 * Intermediate directories are created, and the extension is always appended, even if the name
	 * already ends with it.
	 */
	public File streamToFileForWrite(IMediaStream stream, String streamName, String ext, String queryStr)
	{
	    String path = this.getPath(stream, streamName, true);
	    
	    ext = resolveExtension(stream, ext);
	    
		path = path + "." + ext;
		File file = new File(path);
		
		return file;
	}
}
