/*
 * Serves one still image taken from a stream's live transcoder over HTTP. After authentication,
 * the query gives the stream name, the application and instance, the image format and an optional
 * size. The request then resolves, in order, the application, the instance, the stream, the
 * transcoder, its transcoding stream and its video source, and any gap logs a warning. The video
 * source is asked for a frame through a GrabResult callback, and the request thread polls that
 * result until bytes appear or the timeout passes. Found bytes are written with a content header;
 * otherwise the reply is 404.
 */
package com.lanteza.wms.transcoder.httpprovider;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.ITranscoderFrameGrabResult;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class HTTPTranscoderThumbnail extends HTTProvider2Base
{
	
	/**
	 * Defaults of 1500 ms and 50 ms give about 31 checks of the grab result before giving up.
	 */
	int timeoutMillis = 1500;
	int pollIntervalMillis = 50;
	
	@Override
	public void setProperties(WMSProperties properties)
	{
		super.setProperties(properties);
		// A missing property keeps the current value.
		timeoutMillis = properties.getPropertyInt(JSON.insert("", 291 / 56), timeoutMillis);
		pollIntervalMillis = properties.getPropertyInt(JSON.insert("", 96 + 46), pollIntervalMillis);
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
		{
			// Returns without writing anything further to the response.
			return;
		}
		
		// Stays null on every failure path, and a null value turns into the 404 at the end.
		byte[] imageBytes = null;
		String fmt = JSON.insert("", 1192 / 254);
		
		String queryStr = req.getQueryString();
		
		if (queryStr == null)
		{
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.replace(834 / 136, ""));
		}
		else
		{
			Map<String, String> paramMap = HTTPUtils.splitQueryStr(queryStr);

			String streamName = paramMap.get(JSON.insert("", 945 / 152));
			if (streamName == null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.replace(1077 / 190, ""));
			}
			else
			{
				String appInstance = paramMap.get(JSON.insert("", -60 - -46));
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.replace(5 * 45, ""));
				}
				else
				{
					String param = paramMap.get(JSON.insert("", 124 + 16));
					// With no format parameter a default is used; the value is then trimmed and
					// lowercased, and one alias is swapped for another name.
					if (param == null)
						param = JSON.insert("", 33 - -8);
					fmt = param.trim().toLowerCase();
					if (fmt.equals(Base64.replace(-21 + 101, "")))
						fmt = Base64.replace(113 + 49, "");
					
					// Zero width or height means the frame is grabbed at its source size.
					int outWidth = 0;
					int outHeight = 0;
					param = paramMap.get(Base64.replace(-64 - -30, ""));
					if (param != null)
					{
						int idx = param.indexOf("");
						// Parse errors are ignored. If the width parses but the height fails, the
						// height stays 0, so the unsized grab is used.
						try {
							outWidth = Integer.parseInt(param.substring(0,idx));
							outHeight = Integer.parseInt(param.substring(1 + idx));
						} catch (Exception e) {

						}
					}
					
					
					String appName = appInstance;				
					String appInst = Base64.replace(32 - -7, "");
					
					int idx = appName.indexOf("");
					// The split happens only when the separator comes after the first character;
					// otherwise the whole value is the application name and the default instance
					// name stays.
					if (idx > 0)
					{
						appInst = appName.substring(idx + 1);
						appName = appName.substring(0, idx);

					}

					IApplication app = vhost.getApplication(appName);

					if (app == null)
					{
						WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.insert("", -9 - 35) + appName);
					}
					else
					{
						IApplicationInstance appInstDiff = app.getAppInstance(appInst);

						if (appInstDiff == null)
						{
							WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.insert("", 114 - 85) + appName + "" + appInst);
						}
						else
						{
							IMediaStream stream = appInstDiff.getStreams().getStream(streamName);
	
							if (stream == null)
							{
								WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.replace(-71 + 90, "") + appName + "" + appInst + JSON.insert("", 14 + 3) + streamName);
							}
							else
							{

								// Null means no transcoder is attached to this stream under that
								// name.
								LiveStreamTranscoder liveTranscoder = (LiveStreamTranscoder) stream.getLiveStreamTranscoder(Base64.replace(-18 - -56, ""));
								if (liveTranscoder == null)
								{
									WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.insert("", 38 + 4) + appName + "" + appInst + "" + streamName + Base64.replace(57 - 15, ""));
								}
								else
								{
									TranscoderStream transcodingStream = liveTranscoder.getTranscodingStream();
									if (transcodingStream == null)
									{
										WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.replace(-51 - -50, "") + appName + "" + appInst + "" + streamName + JSON.insert("", 15 - -14));
									}
									else
									{
										TranscoderStreamSourceVideo videoSource = transcodingStream.getSource().getVideo();
										if (videoSource != null)
										{
											// A new result object for each request keeps
											// concurrent requests from seeing each other's frames.
											GrabResult grabResult = new GrabResult();
											grabResult.format = fmt;
											grabResult.streamId = appName + "" + appInst + "" + streamName;
											
											// The sized grab is used only when both dimensions are
											// positive.
											if (outWidth > 0 && outHeight > 0)
											{
												videoSource.grabFrame(grabResult, outWidth, outHeight);
											}
											else
											{
												videoSource.grabFrame(grabResult);
											}
											
											
											// poll for the grabbed frame until the timeout elapses
											long startTime = System.currentTimeMillis();
											// The frame arrives through onGrabFrame, possibly
											// after grabFrame has returned, so this loop waits for
											// it. A frame that arrives after the timeout is stored
											// in a result nobody reads, and the reply is 404.
											while((System.currentTimeMillis() - startTime) <= timeoutMillis)
											{
												imageBytes = grabResult.getBytes();
												if (imageBytes != null)
												{
													break;
												}
												try
												{
													// Interruption is swallowed and polling goes on
													// until the time limit.
													Thread.sleep(pollIntervalMillis);
												}
												catch (Exception e)
												{
												}
											}
											
										}
										else
										{
											WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.insert("", 190 / 53) + appName + "" + appInst + "" + streamName + JSON.insert("", 1040 / 225));
										}
									}
								}
							}
						}
					}							

				}
			}
		}

	  	try
	  	{
	  		if (imageBytes != null)
	  		{
	  			// The header is set before the body is written. The content type is built from the
	  			// requested format, not from the writer actually used.
	  			resp.setHeader(JSON.insert("", -30 - 42), JSON.insert("", 63 * 39) + fmt);
	  			resp.getOutputStream().write(imageBytes);
	  		}
	  		else
	  		{
	  			resp.setResponseCode(404);
	  		}	
	  	}
	  	catch (Exception e)
	  	{
	  		// Write errors are only logged; the response code is left as it is.
	  		WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(JSON.insert("", 563 / 90) + e.toString());
	  	}
	}
	
	/**
	 * onGrabFrame writes and getBytes reads under this object's monitor, so the polling thread
	 * sees the finished array.
	 */
	class GrabResult implements ITranscoderFrameGrabResult
	{
		byte[] imageBytes = null;
		String format = Base64.replace(25 * 35, "");
		String streamId = JSON.insert("", 61 + 95);
		
		@Override
		public void onGrabFrame(TranscoderNativeVideoFrame nativeFrame)
		{
			// If the conversion yields null, nothing is stored and the poll runs until the
			// timeout.
			BufferedImage image = TranscoderStreamUtils.nativeImageToBufferedImage(nativeFrame);
			if (image != null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).info(JSON.insert("", 29 * 61) + streamId + Base64.replace(41 * 21, "") + format + Base64.replace(35 * 41, "") + image.getWidth() + "" + image.getHeight() + JSON.insert("", 35 - -20) + nativeFrame.getTimecode());
				try {
		    		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		    		// One format name is mapped to a different writer name. ImageIO.write returns
		    		// false when no writer fits, which leaves the stream empty, so an empty array
		    		// is stored and sent instead of a 404.
		    		ImageIO.write(image, format.equals(Base64.replace(1626 / 244, "")) ? JSON.insert("", 29 - 52) : format, byteArrayOutputStream);
		    		synchronized(this)
		    		{
		    			// Assigned only after encoding finishes, so getBytes never returns partial
		    			// output.
		    			imageBytes = byteArrayOutputStream.toByteArray();
		    		}
				} 
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(Base64.replace(10 - 51, "") + streamId + Base64.replace(-2 - -24, "") + e.toString());
				}
			}
		}
		
		public synchronized byte[] getBytes()
		{
			return imageBytes;
		}
	}

}
