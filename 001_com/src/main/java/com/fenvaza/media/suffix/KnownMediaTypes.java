/*
 * Maps a file name to one of three media type handlers held in one shared instance. The name is
 * lowercased and each handler's suffix test is tried in turn; the handlers' suffix sets do not
 * overlap, so the set's iteration order cannot change the answer.
 */
package com.fenvaza.media.suffix;

import com.fenvaza.util.StringUtil;

import java.util.HashSet;

public class KnownMediaTypes
{
    private HashSet<MediaType> knownTypes;

    private static final KnownMediaTypes instance = new KnownMediaTypes();

    private KnownMediaTypes()
    {
        knownTypes = new HashSet<MediaType>();

        knownTypes.add(new MediaType_MPG());
        knownTypes.add(new MediaType_WAV());
        knownTypes.add(new MediaType_WMV());
    }

    public MediaType findMediaTypeFromFileName(String filename)
    {
        // Null or empty names return null without consulting any handler.
        if (StringUtil.getInstance().isEmpty(filename))
        {
            return null;
        }

        filename = filename.toLowerCase();
        
        for (MediaType mt : knownTypes)
        {
            if (mt.isKnownSuffix(filename))
            {
                return mt;
            }
        }
        
        return null;
    }
    
    public static KnownMediaTypes getInstance()
    {
        return instance;
    }
}
