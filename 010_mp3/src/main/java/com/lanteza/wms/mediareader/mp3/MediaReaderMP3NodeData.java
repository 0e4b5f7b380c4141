package com.lanteza.wms.mediareader.mp3;

public class MediaReaderMP3NodeData
{
}
