/*
 * Callback invoked with one File at a time.
 */
package com.lanteza.util;

import java.io.File;

public interface IFileProcess
{
	public void onFile(File file);
}
