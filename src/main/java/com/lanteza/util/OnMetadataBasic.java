/*
 * Plain holder of media metadata in public fields: strings start null and numbers start 0 until
 * filled. Every numeric value, counts such as width and audiochannels included, is a double.
 * Nothing links the fields, so width and displayWidth can disagree.
 */
package com.lanteza.util;

public class OnMetadataBasic
{
	public String author = null;
	public String copyright = null;
	public String description = null;
	public String keywords = null;
	public String rating = null;
	public String title = null;
	public String presetname = null;
	public String creationdate = null;
	public String videodevice = null;
	public String videocodecid = null;
	public String audiodevice = null;
	public String audiocodecid = null;
	public double framerate = 0;
	public double width = 0;
	public double height = 0;
	public double displayWidth = 0;
	public double displayHeight = 0;
	public double frameWidth = 0;
	public double frameHeight = 0;
	public double videodatarate = 0;
	public double avclevel = 0;
	public double avcprofile = 0;
	public double videokeyframe_frequency = 0;
	public double audiosamplerate = 0;
	public double audiochannels = 0;
	public double audioinputvolume = 0;
	public double audiodatarate = 0;
}
