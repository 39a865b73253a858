package com.fenvaza.media.suffix;

/**
 * Recognises one family of media by file name suffix; KnownMediaTypes passes names already
 * lowercased.
 */
public interface MediaType
{
    /**
     * @return true if a media is one of the known supported media.
     */
    public boolean isKnownSuffix(String fullFileName);
    
    /**
     * @return a human readable name of the media type.
     */
    public String getName();
}
