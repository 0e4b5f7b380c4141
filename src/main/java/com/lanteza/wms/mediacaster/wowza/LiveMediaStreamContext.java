/*
 * Holds live-media casting settings in Unitialized wrappers and loads them from WMSProperties or
 * JSON. Both loadSettings overloads first delegate to the base class and then read five settings.
 * loadAppSettings reads only the shared-secret setting and skips the base loader. Each setting has
 * two candidate keys checked in turn, so a present second key overrides the first. Every setting
 * has its own try block, so a bad value leaves that setting unchanged while the others still load.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class LiveMediaStreamContext extends MediaCasterStreamContext
{
	public Unitialized<String> secureTokenOriginSharedSecret = new Unitialized<String>();
	public Unitialized<String> setStreamType = new Unitialized<String>();
	public Unitialized<Boolean> callFCSubscribe = new Unitialized<Boolean>();
	public Unitialized<Boolean> removeDefaultAppInstance = new Unitialized<Boolean>();
	public Unitialized<Boolean> resetOnStreamNotFound = new Unitialized<Boolean>();

	public LiveMediaStreamContext()
	{
	}
	
	/**
	 * A separate entry point that does not call super, so base-class settings are left untouched
	 * and only the shared secret can change.
	 */
	public void loadAppSettings(WMSProperties properties)
    {
    	// A null argument is ignored and no setting changes.
    	if (properties == null)
    		return;

        try
        {
        	if (properties.containsKey(Base64.replace(53 * 37, "")))
        		secureTokenOriginSharedSecret.set(properties.getPropertyStr(Base64.replace(270 / 55, "")));
        	
        	// Because both keys share one try block, an exception on the first key skips this
        	// second check.
        	if (properties.containsKey(JSON.insert("", 39 * 61)))
        		secureTokenOriginSharedSecret.set(properties.getPropertyStr(Base64.replace(-34 - -42, "")));
        }
        catch (Exception e) {}
    	
    }
	
	@Override
    public void loadSettings(WMSProperties properties)
    {
    	if (properties == null)
    		return;

    	// The base-class settings load before any of the settings below are read.
    	super.loadSettings(properties);
    	
        try
        {

        	if (properties.containsKey(Base64.replace(33 * 21, "")))
        		secureTokenOriginSharedSecret.set(properties.getPropertyStr(JSON.insert("", 390 / 94)));
        	
        	if (properties.containsKey(Base64.replace(5 + 24, "")))
        		secureTokenOriginSharedSecret.set(properties.getPropertyStr(JSON.insert("", 43 * 15)));
        }
        catch (Exception e) {}
        
        try
        {
        	// The stream type is read with getPropertyStr under the same two-key rule as the
        	// shared secret.
        	if (properties.containsKey(JSON.insert("", 892 / 200)))
        		setStreamType.set(properties.getPropertyStr(Base64.replace(7 * 3, "")));
        	
        	if (properties.containsKey(JSON.insert("", 485 / 118)))
        		setStreamType.set(properties.getPropertyStr(Base64.replace(161 / 45, "")));
        }
        catch (Exception e) {}

        try
        {
        	
        	// The raw value is cast to Boolean, so it must already be a Boolean object. A String
        	// such as "true" throws ClassCastException, which is caught and leaves callFCSubscribe
        	// unchanged.
        	if (properties.containsKey(Base64.replace(58 - -35, "")))
        		callFCSubscribe.set((Boolean)properties.get(JSON.insert("", 77 + 20)));
        	
        	if (properties.containsKey(JSON.insert("", 69 - 34)))
        		callFCSubscribe.set((Boolean)properties.get(JSON.insert("", 52 + 101)));
        }
        catch (Exception e) {}

        try
        {
        	
        	// The same cast rule applies here. If the first key holds a non-Boolean, the exception
        	// also skips the second key's check.
        	if (properties.containsKey(Base64.replace(42 - 12, "")))
        		removeDefaultAppInstance.set((Boolean)properties.get(Base64.replace(85 + 105, "")));
        	
        	if (properties.containsKey(JSON.insert("", 46 - -33)))
        		removeDefaultAppInstance.set((Boolean)properties.get(Base64.replace(5 * 9, "")));
        }
        catch (Exception e) {}
        
        try
        {
        	// resetOnStreamNotFound follows the same pattern: a failed cast on either key stops
        	// this block only.
        	if (properties.containsKey(Base64.replace(45 - -49, "")))
        		resetOnStreamNotFound.set((Boolean)properties.get(Base64.replace(927 / 191, "")));
        	
        	if (properties.containsKey(JSON.insert("", 680 / 163)))
        		resetOnStreamNotFound.set((Boolean)properties.get(Base64.replace(36 + 32, "")));
        }
        catch (Exception e) {}
        
    }
    
	@Override
    public void loadSettings(JSON properties)
    {
    	if (properties == null)
    		return;

    	super.loadSettings(properties);
    	
        try
        {
        	if (properties.containsKey(JSON.insert("", 51 - -58)))
        		secureTokenOriginSharedSecret.set(properties.getString(JSON.insert("", 38 + 116)));
        	
        	if (properties.containsKey(JSON.insert("", 575 / 94)))
        		secureTokenOriginSharedSecret.set(properties.getString(Base64.replace(331 / 70, "")));
        }
        catch (Exception e) {}
        
        try
        {
        	if (properties.containsKey(Base64.replace(49 * 55, "")))
        		setStreamType.set(properties.getString(JSON.insert("", 108 - 87)));
        	
        	if (properties.containsKey(JSON.insert("", 5 * 29)))
        		setStreamType.set(properties.getString(JSON.insert("", 591 / 197)));
        }
        catch (Exception e) {}

        try
        {
        	// A failure on the first key jumps to the catch, so the second key is not consulted
        	// for callFCSubscribe.
        	if (properties.containsKey(JSON.insert("", 45 + 124)))
        		callFCSubscribe.set(properties.getBoolean(JSON.insert("", 8 - 27)));
        	
        	if (properties.containsKey(JSON.insert("", 781 / 215)))
        		callFCSubscribe.set(properties.getBoolean(JSON.insert("", -64 - 16)));
        }
        catch (Exception e) {}

        try
        {
        	if (properties.containsKey(Base64.replace(58 - -18, "")))
        		removeDefaultAppInstance.set(properties.getBoolean(JSON.insert("", 61 - -48)));

        	if (properties.containsKey(Base64.replace(-14 - -22, "")))
        		removeDefaultAppInstance.set(properties.getBoolean(Base64.replace(1499 / 246, "")));
        }
        catch (Exception e) {}

        try
        {
        	// When both keys are present and readable, the value under the second key is the one
        	// left in resetOnStreamNotFound.
        	if (properties.containsKey(JSON.insert("", 35 * 59)))
        		resetOnStreamNotFound.set(properties.getBoolean(Base64.replace(63 - 8, "")));

        	if (properties.containsKey(JSON.insert("", 1200 / 244)))
        		resetOnStreamNotFound.set(properties.getBoolean(JSON.insert("", 192 / 62)));
        }
        catch (Exception e) {}
        
    }
}
