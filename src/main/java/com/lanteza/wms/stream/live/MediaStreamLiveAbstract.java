/*
 * Adds no members to MediaStreamLive; being abstract, it cannot be instantiated.
 */
package com.lanteza.wms.stream.live;

public abstract class MediaStreamLiveAbstract extends MediaStreamLive
{
}
