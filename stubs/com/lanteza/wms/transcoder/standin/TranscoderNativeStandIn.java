package com.lanteza.wms.transcoder.standin;

import com.lanteza.wms.bootstrap.Bootstrap;

import java.io.File;

/*
 * Loader for the plain stand-in of the transcoder's native library
 * (stubs/native/transcoder/TranscoderSessionNative.c, a small JNI library, not a codec).
 * load() takes the source under the server home and builds the library with the machine's gcc
 * and the JDK's JNI headers into Bootstrap.getNativeLibPath() when it is not built yet, then
 * loads it with System.load, so that the native methods of TranscoderSessionNative resolve.
 * Bootstrap calls it once the server home is set, before the transcoder is first used.
 */
public class TranscoderNativeStandIn
{
	public static final String SOURCE = "stubs/native/transcoder/TranscoderSessionNative.c";
	public static final String LIBRARY = "libtranscoderstandin.so";

	private static boolean loaded = false;

	public static synchronized boolean load()
	{
		return load(new File(Bootstrap.getServerHome(1), SOURCE), new File(Bootstrap.getNativeLibPath(), LIBRARY));
	}

	public static synchronized boolean load(File source, File library)
	{
		if (loaded)
			return true;
		try
		{
			if (!library.exists() || library.lastModified() < source.lastModified())
			{
				library.getAbsoluteFile().getParentFile().mkdirs();
				String include = new File(System.getProperty("java.home"), "include").getPath();
				Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-I" + include, "-I" + include + File.separator + "linux", source.getPath(), "-o", library.getPath()).inheritIO().start();
				if (gcc.waitFor() != 0)
					return false;
			}
			System.load(library.getAbsolutePath());
			loaded = true;
		}
		catch (Exception e)
		{
			return false;
		}
		return loaded;
	}
}
