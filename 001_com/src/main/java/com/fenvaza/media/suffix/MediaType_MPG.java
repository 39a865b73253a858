/*
 * Matches names ending in .mp3, .mpg, .mpeg or .mp4, case-sensitively; KnownMediaTypes lowercases
 * names before calling.
 */
package com.fenvaza.media.suffix;

public class MediaType_MPG implements MediaType
{

    @Override
    public String getName()
    {
        return "mpg";
    }

    @Override
    public boolean isKnownSuffix(String fullFileName)
    {
        return fullFileName.endsWith(".mp3") ||
               fullFileName.endsWith(".mpg") ||
               fullFileName.endsWith(".mpeg")||
               fullFileName.endsWith(".mp4");
    }

}
