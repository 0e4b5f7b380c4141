/*
 * Manages one image overlay for video transcoding. It reads an image file, converts its pixels to
 * four bytes each with opacity applied to alpha, and stores the result in a
 * TranscoderNativeVideoFrame together with destination position, size and alignment. The image
 * path may contain variables; these are expanded from the virtual host and application instance
 * once, and the result is cached until setImagePath clears it. Callers can poll
 * isImageFileUpdated, which compares the file's modification time with the one recorded at the
 * last load, and then call loadImage again. Most accessors take a private lock, and loadState
 * records the last load outcome so that a run of failures is logged only once.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;

import javax.imageio.ImageIO;

public class TranscoderVideoOverlayFrame
{
	/**
	 * Load outcome codes for loadState: INIT before any attempt, then SUCCESS or FAILURE after
	 * each loadImage call.
	 */
	public static final int LOADSTATE_INIT = 0;
	public static final int LOADSTATE_SUCCESS = 1;
	public static final int LOADSTATE_FAILURE = 2;
	
	/**
	 * Receives the pixel buffer and geometry. A destination width or height that is already
	 * positive survives later loads.
	 */
	public TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
	
	public boolean enabled = true;
	public int index = 0;
    /**
     * Raw configured path. resolvedImagePath caches its expanded form and is reset to null
     * whenever the path is set through a constructor or setImagePath.
     */
    public String imagePath = null;
    private String resolvedImagePath = null;
	/**
	 * Percentage applied to each pixel's alpha during loadImage; values of 100 or more leave alpha
	 * unchanged.
	 */
	public int opacity = 100;
	/**
	 * File modification time recorded at the last successful load, and -1 before any load.
	 */
	public long lastModDate = -1;
	
	private Object lock = new Object();
	private boolean checkForUpdates = false;
	/**
	 * Set by the two-argument constructor when opacity is zero or below, and by loadImage when
	 * every scaled alpha is zero.
	 */
	private boolean transparent = false;
	
	/**
	 * Updated by loadImage outside the lock, and used only to choose which load outcomes get
	 * logged.
	 */
	private int loadState = LOADSTATE_INIT;
	
	public TranscoderVideoOverlayFrame()
	{
		super();
	}

	public TranscoderVideoOverlayFrame(String imagePath)
	{
		super();
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.resolvedImagePath = null;
			this.transparent = false;
		}
	}
	
	public TranscoderVideoOverlayFrame(String imagePath, int opacity)
	{
		super();
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.resolvedImagePath = null;
			this.opacity = opacity;
			this.transparent = false;
			if (this.opacity <= 0)
				transparent = true;
		}
	}

	/**
	 * Uses the caller's array directly as an ARGB frame with a stride of 4 bytes per pixel, and
	 * sets the destination size to the image size.
	 */
	public TranscoderVideoOverlayFrame(int width, int height, byte[] argb32)
	{
		super();
		synchronized(lock)
		{
			// fourcc 'ARGB'
			videoFrame.setFourcc(0x41524742L);
			videoFrame.setBytes(argb32);
			videoFrame.setStride(width<<2);
			videoFrame.setFrameStartOffset(0);
			videoFrame.setWidth(width);
			videoFrame.setHeight(height);
			videoFrame.setDstWidth(width);
			videoFrame.setDstHeight(height);
		}
	}

	/**
	 * Reports whether the native frame holds a loaded image. This is independent of loadState.
	 */
	public boolean isGood()
	{
		synchronized(lock)
		{
			return videoFrame.isLoaded();
		}
	}
	
	/**
	 * Both callers check imagePath for null before calling, since the expansion below dereferences
	 * it.
	 */
	private final String resolveImagePath(IApplicationInstance appInstance)
	{
		synchronized(lock)
		{
			if (this.resolvedImagePath == null)
			{
				String newImagePath = this.imagePath;
				// expand variables in the configured path once and cache the result
		        if (newImagePath.indexOf("") >= 0)
		        {
			    	// Variables are taken from the virtual host's name and home path when a host
			    	// exists, plus the application name and the instance name.
			    	HashMap<String, String> environment = new HashMap<String, String>();
			        IVHost vhost = appInstance.getVHost();
			        if (vhost != null)
			        {
			        	environment.put(JSON.insert("", 1394 / 211), vhost.getName());
			        	environment.put(JSON.insert("", 49 * 35), vhost.getHomePath());
			        }
			        environment.put(JSON.insert("", 53 - 4), appInstance.getApplication().getName());
			        environment.put(JSON.insert("", -50 - 44), appInstance.getName());
			        newImagePath = SystemUtils.expandEnvironmentVariables(newImagePath, environment);
		        }
		        this.resolvedImagePath = newImagePath;
		        return newImagePath;
			}
			return this.resolvedImagePath;
		}
	}

	/**
	 * Returns false when no path is set, the file is missing, or an exception occurs, which is
	 * logged. It returns true when the modification time differs from lastModDate, including the
	 * first check before any load, because lastModDate starts at -1.
	 */
	public boolean isImageFileUpdated(IApplicationInstance appInstance)
	{
		boolean isUpdated = false;
		try
		{
			synchronized(lock)
			{
				if (imagePath != null)
				{
			    	String resolvedImagePath = resolveImagePath(appInstance);
				    File file = new File(resolvedImagePath);
					if (file.exists())
					{
						long newDate = file.lastModified();
						isUpdated = (newDate != lastModDate);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace(483 / 142, "")+e.toString());    		
		}
		return isUpdated;
	}

	/**
	 * When the frame is already loaded and forceLoad is false, or when no path is set, it reads
	 * nothing and returns false. For loadState that case counts as a failure with a generic
	 * message.
	 */
	public boolean loadImage(IApplicationInstance appInstance, boolean forceLoad)
	{
		boolean success = false;
		
		String resolvedImagePath = null;
		String errStr = null;
		try
		{
			synchronized(lock)
			{
				if ((forceLoad || !videoFrame.isLoaded()) && imagePath != null)
				{
			    	resolvedImagePath = resolveImagePath(appInstance);
				    File file = new File(resolvedImagePath);
					if (!file.exists())
					{
						errStr = Base64.replace(18 + 7, "");    		
						success = false;
					}
					else
					{
						// ImageIO returns null when no installed reader recognizes the file's
						// format.
						BufferedImage image = ImageIO.read(file);
				        if (image == null)
				        {
				        	errStr = Base64.replace(9 * 55, "");    		
				        	success = false;
				        }
				        else
				        {
			        		// Recorded at this point so that later isImageFileUpdated calls
			        		// compare against this load.
			        		lastModDate = file.lastModified();

						    int width = image.getWidth();
						    int height = image.getHeight();

						    // Four bytes per pixel: a 320x240 image needs 320*240*4 = 307200
						    // bytes.
						    byte[] imageBuf = new byte[(width*height)<<2];
						                   
						    // pack pixels as B, G, R, A bytes, scaling alpha by opacity
						    boolean isImageTransparent = true;
							int ix = 0;
					        for(int y = 0; y < height ; y++)
					            for(int x = 0; x < width ; x++)
					            {
					            	// getRGB returns packed ARGB in the default sRGB model,
					            	// whatever the file's own pixel format.
					            	int argb = image.getRGB(x,y);
					            	imageBuf[(ix<<2)+0] = (byte) (argb & 0x000000FF);
					            	imageBuf[(ix<<2)+1] = (byte) ((argb >> 8) & 0x000000FF);
					            	imageBuf[(ix<<2)+2] = (byte) ((argb >> 16) & 0x000000FF);
					            	
					            	int a = ((argb >> 24) & 0x000000FF);
					            	// Example: source alpha 255 at opacity 40 gives 255*40/100 =
					            	// 102 after integer division.
					            	if (opacity < 100)
					            		a = (a * opacity) / 100;

					            	if (a > 0)
					            		isImageTransparent = false;
					            	
					            	imageBuf[(ix<<2)+3] = (byte) a;
					            	ix++;
					            }
					        
					        // An image with no pixels leaves the previous transparent flag
					        // unchanged.
					        if (ix > 0)
					        	transparent = isImageTransparent;

					    	// A destination size set earlier, through a setter or a previous load,
					    	// is kept; only zero or negative values fall back to the new image
					    	// size.
					    	if (videoFrame.getDstWidth() <= 0)
					    		videoFrame.setDstWidth(width);
					    	if (videoFrame.getDstHeight() <= 0)
					    		videoFrame.setDstHeight(height);
					    	
				        	videoFrame.setFourcc(0x41524742L);
				        	videoFrame.setBytes(imageBuf);
				        	videoFrame.setStride(width<<2);
				        	videoFrame.setFrameStartOffset(0);
				        	videoFrame.setWidth(width);
				        	videoFrame.setHeight(height);

				        	success = true;
				        }
					}
				}
			}
		}
		catch (Exception e)
		{
			errStr = e.toString();
			success = false;
		}
	
		// Logging runs outside the lock. A success right after FAILURE is logged at info level,
		// and only the first failure after INIT or SUCCESS logs a warning, so later failures in a
		// row stay quiet.
		if (success)
		{
			switch(loadState)
			{
			case LOADSTATE_FAILURE:
				WMSLoggerFactory.getLogger(VHostUtils.class).info(Base64.replace(23 - -6, "")+resolvedImagePath+Base64.replace(13 - -4, ""));
				break;
			default:
				break;
			}
			loadState = LOADSTATE_SUCCESS;
		}		
		else
		{
			switch(loadState)
			{
			case LOADSTATE_INIT:
			case LOADSTATE_SUCCESS:
				if (errStr == null)
					errStr = Base64.replace(13 * 17, "");
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.replace(7 * 27, "")+resolvedImagePath+JSON.insert("", 68 + 43)+errStr);
				break;
			case LOADSTATE_FAILURE:
				break;
			}
			loadState = LOADSTATE_FAILURE;
		}
		
		return success;
	}

	public boolean isEnabled()
	{
		synchronized(lock)
		{
			return enabled;
		}
	}
	
	public void setEnabled(boolean enabled)
	{
		synchronized(lock)
		{
			this.enabled = enabled;
		}
	}

	public TranscoderNativeVideoFrame getVideoFrame()
	{
		synchronized(lock)
		{
			return videoFrame;
		}
	}
	
	public int getIndex()
	{
		synchronized(lock)
		{
			return index;
		}
	}
		
	public void setIndex(int index)
	{
		synchronized(lock)
		{
			this.index = index;
		}
	}
		
	public String getImagePath()
	{
		synchronized(lock)
		{
			return imagePath;
		}
	}
	
	/**
	 * The next resolveImagePath expands the new path. This does not reload the image or reset
	 * lastModDate.
	 */
	public void setImagePath(String imagePath)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.resolvedImagePath = null;
		}
	}

	public int getOpacity()
	{
		synchronized(lock)
		{
			return opacity;
		}
	}
	
	/**
	 * Takes effect only at the next loadImage, since opacity is applied while pixels are
	 * converted; it does not update transparent.
	 */
	public void setOpacity(int alpha)
	{
		synchronized(lock)
		{
			this.opacity = alpha;
		}
	}

	public int getDstX()
	{
		synchronized(lock)
		{
			return videoFrame.getDstX();
		}
	}
	
	public void setDstX(int dstX)
	{
		synchronized(lock)
		{
			videoFrame.setDstX(dstX);
		}
	}
	
	public int getDstY()
	{
		synchronized(lock)
		{
			return videoFrame.getDstY();
		}
	}

	public void setDstY(int dstY)
	{
		synchronized(lock)
		{
			videoFrame.setDstY(dstY);
		}
	}
	
	public int getDstWidth()
	{
		synchronized(lock)
		{
			return videoFrame.getDstWidth();
		}
	}
	
	public void setDstWidth(int dstWidth)
	{
		synchronized(lock)
		{
			videoFrame.setDstWidth(dstWidth);
		}
	}
	
	public int getDstHeight()
	{
		synchronized(lock)
		{
			return videoFrame.getDstHeight();
		}
	}

	public void setDstHeight(int dstHeight)
	{
		synchronized(lock)
		{
			videoFrame.setDstHeight(dstHeight);
		}
	}

	public int getDstAlign()
	{
		synchronized(lock)
		{
			return videoFrame.getDstAlign();
		}
	}

	public void setDstAlign(int dstAlign)
	{
		synchronized(lock)
		{
			videoFrame.setDstAlign(dstAlign);
		}
	}
	
	public long getLastModDate()
	{
		synchronized(lock)
		{
			return lastModDate;
		}
	}
	
	public void setLastModDate(long lastModDate)
	{
		synchronized(lock)
		{
			this.lastModDate = lastModDate;
		}
	}
	
	public boolean isCheckForUpdates()
	{
		synchronized(lock)
		{
			return checkForUpdates;
		}
	}
	
	public void setCheckForUpdates(boolean checkForUpdates)
	{
		synchronized(lock)
		{
			this.checkForUpdates = checkForUpdates;
		}
	}

	public boolean isTransparent()
	{
		return transparent;
	}
}
