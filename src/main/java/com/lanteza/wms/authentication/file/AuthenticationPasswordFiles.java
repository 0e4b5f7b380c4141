/*
 * Process-wide cache of AuthenticationPasswordFile objects, one per absolute file path, behind a
 * lazily created instance from synchronized getInstance.
 */
package com.lanteza.wms.authentication.file;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AuthenticationPasswordFiles
{
	private static AuthenticationPasswordFiles instance = null;

	private Map<String, AuthenticationPasswordFile> passwordFiles = new HashMap<String, AuthenticationPasswordFile>();

	public static synchronized AuthenticationPasswordFiles getInstance()
	{
		if (instance == null)
			instance = new AuthenticationPasswordFiles();
		return instance;
	}

	public synchronized AuthenticationPasswordFile getPasswordFile(File file)
	{
		// Keying on the absolute path makes relative and absolute names of one file share an
		// entry; entries are never removed.
		String key = file.getAbsolutePath();
		AuthenticationPasswordFile passwordFile = passwordFiles.get(key);
		if (passwordFile == null)
		{
			passwordFile = new AuthenticationPasswordFile(file);
			passwordFiles.put(key, passwordFile);
		}
		return passwordFile;
	}
}
