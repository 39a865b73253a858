/*
 * Orders user groups so that named groups come before unnamed ones, named groups sort by name and
 * then tracking id, and unnamed groups sort by tracking id only.
 */
package com.fenvaza.businessobjects;

import com.fenvaza.util.StringUtil;

import java.io.Serializable;
import java.util.Comparator;

class UserGroupComparator implements Comparator<UserGroup>, Serializable {
    
    public int compare(UserGroup o1, UserGroup o2) {
        // o1 is used before any null check, so it must be non-null; a null o2 sorts first.
        if(o1.equals(o2))
            return 0;
        
        if(o2 == null)
            return 1;
        
        if(StringUtil.getInstance().isEmpty(o1.getName()))
            return StringUtil.getInstance().isEmpty(o2.getName())
                ? Long.compare(o1.getTrackingId(), o2.getTrackingId()) : 1;
        
        if(StringUtil.getInstance().isEmpty(o2.getName()))
            return -1;
        
        int i = o1.getName().compareTo(o2.getName());
        // Ties on name fall back to tracking id: "Alpha" id 7 against "Alpha" id 3 gives 1.
        if(i == 0) {
            if(o1.getTrackingId() < o2.getTrackingId())
                i = -1;
            else if (o1.getTrackingId() == o2.getTrackingId())
                i = 0;
            else
                i = 1;
        }
        
        return i;
    }
}
