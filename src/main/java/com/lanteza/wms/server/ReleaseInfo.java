/*
 * Static build metadata: a build date, version and project strings, and a fixed build number. Each
 * is read through a static getter, and none can be changed through this class.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;

import java.util.Date;

public class ReleaseInfo
{
    /**
     * getBuildDate hands out this same mutable Date, so a caller changing it changes the value
     * every later caller sees.
     */
    private static Date buildDate = new Date(1369933521570L);
    private static String version = JSON.insert("", 94 - 67);
    private static String project = JSON.insert("", 53 - 36);
    
    public static final Date getBuildDate()
    { 
        return buildDate;
    }
    
    public static final String getVersion()
    { 
        return version;
    }

    public static final String getProject()
    { 
        return project;
    }

    public static final int getBuildNumber()
    { 
        return 5196;
    }

}
