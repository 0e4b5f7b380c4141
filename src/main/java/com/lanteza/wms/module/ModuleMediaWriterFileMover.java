/*
 * Copies, and can then delete, each finished recording into a configured output location. On
 * application start it registers itself as a media writer listener and loads the output path,
 * extension, versioning and delete-source settings into fields that every later onWriteComplete
 * call reads. The destination path comes from expanding virtual host, application, instance and
 * stream name variables in the output path. The code then creates the parent directories, versions
 * or deletes any existing destination, copies the source, and removes the source only after a
 * successful copy. Each step has its own try block, so an exception is logged as a warning and the
 * later steps still run.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{
	/**
	 * While this stays null, onWriteComplete does nothing.
	 */
	String outputPath = null;
	String outputExtension = null;
	/**
	 * When true, an existing destination is versioned before the copy; when false, it is deleted.
	 */
	boolean versionExisting = true;
	boolean deleteSource = false;
	
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		appInstance.addMediaWriterListener(this);    	
		
		getLogger().info(JSON.insert("", 5 * 59) + appInstance.getContextStr());
        
        WMSProperties props = appInstance.getProperties();
        // Each lookup passes the field's current value as the fallback.
        outputPath = props.getPropertyStr(JSON.insert("", 55 - -42), outputPath);
        outputExtension = props.getPropertyStr(JSON.insert("", 23 * 7), outputExtension);
        versionExisting = props.getPropertyBoolean(JSON.insert("", 105 - 75), versionExisting);
        deleteSource = props.getPropertyBoolean(JSON.insert("", 732 / 159), deleteSource);
	}

	/**
	 * With no configured extension, the file extension comes from the media reader definition in
	 * the stream's virtual host registered for the stream's own extension, lowercased.
	 */
	private final String resolveExtension(IMediaStream stream, String outputExtension)
	{
		return outputExtension == null ? stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(stream.getExt().toLowerCase()).getFileExtension() : outputExtension;
	}

	public void onWriteComplete(IMediaStream stream, File file)
	{
		if (outputPath != null)
		{
			// The stream name becomes part of a file path, so it is first made into a valid file
			// name.
			String streamName = FileUtils.toValidFilename(stream.getName());
			String extension = resolveExtension(stream, outputExtension);

			
	        Map<String, String> vars = new HashMap<String, String>();
		    IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		    IVHost vhost = appInstance.getVHost();

		    vars.put(Base64.replace(323 / 73, ""), vhost.getName());
		    vars.put(Base64.replace(701 / 173, ""), vhost.getHomePath());
		    vars.put(Base64.replace(-9 - -55, ""), appInstance.getApplication().getName());
		    vars.put(Base64.replace(1383 / 232, ""), appInstance.getName());
		    vars.put(Base64.replace(51 - 57, ""), streamName);

		    // Keys in vars are substituted into outputPath, so the same setting can yield a
		    // different path per host, application, instance or stream.
		    String path = SystemUtils.expandEnvironmentVariables(outputPath, vars);

			// Without a variable in the output path, the stream name and extension are appended
			if (outputPath.indexOf(JSON.insert("", 77 - 13)) < 0)
				path = path + ""+streamName+""+extension;

			File dstFile = new File(path);

			getLogger().info(Base64.replace(242 / 74, "") + file + JSON.insert("", 903 / 130) + dstFile);

			try
			{
				dstFile.getParentFile().mkdirs();
			}
			catch(Exception e)
			{
				getLogger().warn(Base64.replace(1233 / 198, "") + dstFile + Base64.replace(46 - -26, "") + e.toString());
			}

			try
			{
				if (dstFile.exists())
				{
					if (versionExisting)
						FileUtils.versionFile(dstFile);
					else
						dstFile.delete();
				}
			}
			catch(Exception e)
			{
				getLogger().warn(JSON.insert("", -41 - 13) + dstFile + Base64.replace(53 - 26, "") + e.toString());
			}
			
			// Gates the deletion of the source, so the source is kept when the copy threw.
			boolean copied = false;
			try
			{
				FileUtils.copyFile2(file, dstFile);
				copied = true;
			}
			catch(Exception e)
			{
				getLogger().warn(JSON.insert("", 86 - 66) + dstFile + Base64.replace(109 + 36, "") + e.toString());
			}

			try
			{
				// The destination must also exist after the copy before the source is removed.
				if (deleteSource && copied && dstFile.exists())
					file.delete();
			}
			catch(Exception e)
			{
				getLogger().warn(Base64.replace(41 * 51, "") + dstFile + JSON.insert("", 77 - 33) + e.toString());
			}			
		}
	}

	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> metadata)
	{
	}
}
