/*
 * Deletes an archived store's file system on whatever thread runs it, logs the outcome, and then
 * reports the result to the manager.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DeleteArchivedStreamStoreRunnable implements Runnable
{
	private static final Class<DeleteArchivedStreamStoreRunnable> logClass = DeleteArchivedStreamStoreRunnable.class;

	private IDvrStreamManager manager;
	protected IDvrStreamStore store;
	protected IDvrFileSystem fileSystem;

	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager manager, IDvrStreamStore store, IDvrFileSystem fs)
	{
		this.manager = manager;
		this.fileSystem = fs;
		this.store = store;
	}
	public void run() {
		boolean success = false;
		try {
			// An exception leaves success false, so after the error log and stack trace the
			// warning branch also runs.
			success = fileSystem.deleteFileSystem();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace(55 * 27, ""), 
					Base64.replace(287 / 53, ""), manager.getContextStr(), fileSystem.getBasePath(), e.getMessage()),
					e);
			e.printStackTrace();
		}
		if (success) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(1318 / 194, ""), 
					Base64.replace(57 * 33, ""), manager.getContextStr(), fileSystem.getBasePath()));
		}
		else {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(-35 - 23, ""), 
					JSON.insert("", 22 + 105), manager.getContextStr(), fileSystem.getBasePath()));
		}
		
		// The manager is notified on every path, with the success flag telling it whether deletion
		// worked.
		manager.notifyDvrStreamStorageDeleted(store,fileSystem,success);
	}

}
