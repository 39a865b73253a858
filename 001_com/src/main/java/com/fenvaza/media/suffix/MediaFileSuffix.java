package com.fenvaza.media.suffix;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton table of recognised suffixes, each paired with a note on the external tools needed to
 * handle it.
 */
public class MediaFileSuffix
{
    private HashMap<String, String> suffix;
    
    private static final MediaFileSuffix instance = new MediaFileSuffix();

    /**
     * Suffixes keep their leading dot, so ".mp3" matches "a.mp3" but not "amp3".
     */
    private MediaFileSuffix()
    {
        suffix = new HashMap<String, String>();
        
        add(".mp3", "Requires mpg123, lame or mplayer");
        add(".mpg", "Requires mplayer");
        add(".wav", "Nothing is required for PCM non-compressed. Otherwise, requires sox or mplayer");
        add(".aac", "Requires mplayer");
        add(".mp4", "Requires faad (preferred) or mplayer");
        add(".wmv", "Requires mplayer");
        add(".flv", "Requires mplayer");
        add(".ogg", "Requires sox or mplayer");
        add(".avi", "Requires mplayer");
        add(".wma", "Requires mplayer");
        add(".mov", "Requires mplayer");
        add(".mpeg","Requires mplayer");
        add(".rm",  "Requires mplayer");
        add(".ra",  "Requires mplayer");
        add(".3gp", "Requires mplayer");
        add(".amr", "Requires mplayer");
        add(".aifc", "Requires mplayer");
    }

    /**
     * Adds a new suffix. Suffixes that are null or shorter than two
     * characters are ignored.
     * 
     * @param s The suffix, such as ".mp3".
     * @param comments The comments for the suffix.
     */
    public void add(String s, String comments)
    {
        if (s == null || s.length() < 2)
        {
            return;
        }
        
        // A suffix added twice keeps only its latest comment.
        suffix.put(s, comments);
    }
    
    public Collection<String> getSuffix()
    {
        return Collections.unmodifiableCollection(suffix.keySet());
    }
    
    /**
     * Returns the map itself, so any change made through it is seen by every caller of the
     * singleton, unlike getSuffix.
     */
    public Map<String, String> getSuffixInfo()
    {
        return suffix;
    }

    
    public static MediaFileSuffix getInstance()
    {
        return instance;
    }

    /**
     * Determines if a file is a media file based on its name.
     * This method performs a name-only comparison.
     * 
     * @param name The filename.
     * @return true if it's likely a media file.
     */
    public boolean isMediaFile(String name)
    {
        // Matching is case-sensitive, unlike KnownMediaTypes, so "A.MP3" is not matched; a null
        // name throws NullPointerException.
        for (String suffix : getInstance().getSuffix())
        {
            if (name.endsWith(suffix))
            {
                return true;
            }
        }

        return false;
    }

}
