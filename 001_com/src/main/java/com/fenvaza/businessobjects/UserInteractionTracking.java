/*
 * A JPA entity recording one user interaction: the tracked target and sub-target strings, the
 * user, the action, a destination, the client IP and the time it was created.
 */
package com.fenvaza.businessobjects;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Transient;

/**
 * the tracking record for an application user interaction
 */
@Entity
public class UserInteractionTracking extends AbstractBO {
    private static final long serialVersionUID = -5573850407596251475L;
    private String trackTarget;
    private String trackSubTarget;

    private String trackUser;

    private String action;
    private String destination;
    
    /**
     * Set when the object is built, so a new record carries its creation time unless a setter
     * replaces it.
     */
    private Date createdTime = new Date();
    private String clientIP;
    
    
    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Mapped to a TEXT column so the destination is not held to the default column length.
     */
    @Column(columnDefinition = "TEXT")
    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getTrackUser() {
        return trackUser;
    }

    public void setTrackUser(String trackUser) {
        this.trackUser = trackUser;
    }

    @Override
    public String toString() {
        return "Tracking for " + trackTarget + ", " + trackUser + ", action=" + this.action + ", destination=" + destination;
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
    
    public Date getCreatedTime() {
        return createdTime;
    }

    
    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }
    
    /**
     * Excluded from persistence; it only exposes createdTime as epoch milliseconds, reporting 0
     * when createdTime is null.
     */
    @Transient
    public long getCreatedTimeAs() {
        if(createdTime == null)
            return (long)0;
        
        return createdTime.getTime();
    }

    public void setCreatedTimeAs(long createdTime) {
        // Always builds a new Date, so passing 0 gives the epoch rather than clearing the time to
        // null.
        this.createdTime = new Date(createdTime);
    }

    public String getClientIP() {
        return clientIP;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }
    
    
}
