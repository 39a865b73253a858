/*
 * Matches names ending in .wmv, case-sensitively; KnownMediaTypes lowercases names before calling.
 */
package com.fenvaza.media.suffix;

public class MediaType_WMV implements MediaType
{
    @Override
    public String getName()
    {
        return "Windows Media files";
    }

    @Override
    public boolean isKnownSuffix(String fullFileName)
    {
        return fullFileName.endsWith(".wmv");
    }
}
