/*
 * Matches names ending in .wav, case-sensitively; KnownMediaTypes lowercases names before calling.
 */
package com.fenvaza.media.suffix;

public class MediaType_WAV implements MediaType
{

    @Override
    public String getName()
    {
        return "wave files";
    }

    @Override
    public boolean isKnownSuffix(String fullFileName)
    {
        return fullFileName.endsWith(".wav");
    }

}
