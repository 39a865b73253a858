/*
 * Holds the target and optional sub-target of a tracked user interaction as two strings. Each
 * constructor that takes an AbstractBO turns it into a string with
 * UserInteractionTracker.toTrackTarget, and every constructor ends in the (String, String) one,
 * which just stores both values.
 */
package com.fenvaza.businessobjects;

import com.fenvaza.util.UserInteractionTracker;

import java.io.Serializable;

public class UserInteractionTarget implements Serializable {
    private static final long serialVersionUID = -7502386913188608264L;
    private String trackTarget;
    private String trackSubTarget;
    
    public UserInteractionTarget(String target) {
        // The cast picks the (String, String) constructor; a bare null would match (String,
        // AbstractBO) as well and fail to compile as ambiguous.
        this(target, (String)null);
    }
    
    public UserInteractionTarget(AbstractBO target) {
        // The cast is needed for the same reason as in the String constructor, since (AbstractBO,
        // AbstractBO) would also accept a bare null.
        this(UserInteractionTracker.toTrackTarget(target), (String)null);
    }

    public UserInteractionTarget(AbstractBO target, AbstractBO subTarget) {
        this(UserInteractionTracker.toTrackTarget(target), UserInteractionTracker.toTrackTarget(subTarget));
    }

    public UserInteractionTarget(AbstractBO target, String subTarget) {
        this(UserInteractionTracker.toTrackTarget(target), subTarget);
    }

    public UserInteractionTarget(String target, AbstractBO subTarget) {
        this(target, UserInteractionTracker.toTrackTarget(subTarget));
    }
    
    
    
    public UserInteractionTarget(String target, String subTarget) {
        this.trackTarget = target;
        this.trackSubTarget = subTarget;
    }

    public String getTrackTarget() {
        return trackTarget;
    }

    public void setTrackTarget(String trackTarget) {
        this.trackTarget = trackTarget;
    }

    public String getTrackSubTarget() {
        return trackSubTarget;
    }

    public void setTrackSubTarget(String trackSubTarget) {
        this.trackSubTarget = trackSubTarget;
    }
    
    
    
}
