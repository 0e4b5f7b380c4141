package com.lanteza.wms.mediareader.mp3;

/*
 * per reader data the MP3 reader holds (its field is declared and not yet used)
 */
public class MediaReaderMP3NodeData
{
}
