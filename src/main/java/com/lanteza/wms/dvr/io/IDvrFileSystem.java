/*
 * Abstracts the storage under a base path, where stream containers hold artifacts, with calls to
 * create, list, test, delete, rename and size them by partial paths.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

public interface IDvrFileSystem
{
	/**
	 * Separator used between the parts of a partial path.
	 */
	public static final String separator = "/";

	public void init(IApplicationInstance appInstance, String basePath, String streamContainer);

	public boolean doesFileSystemExist();

	public boolean createFileSystem();

	public boolean deleteFileSystem();

	public boolean doesStreamContainerExist(String containerName);

	public boolean createContainer(String streamPartialContainerPath);

	public String[] listContainers();

	public String[] listContainerArtifacts(String streamPartialContainerPath);

	public boolean exists(String streamPartialPath);

	public boolean exists(String streamPartialContainerPath, String streamArtifactName);

	public boolean delete(String streamPartialPath);

	public boolean delete(String streamPartialContainerPath, String streamArtifactName);

	public boolean rename(String currentStreamName, String newStreamName);

	public long getSize(String streamPartialPath);

	/**
	 * Turns a partial path into a full one; the default chunk and text readers and writers open
	 * their files at this path.
	 */
	public String getAbsolutePath(String streamPartialPath);

	public String getBasePath();
}
