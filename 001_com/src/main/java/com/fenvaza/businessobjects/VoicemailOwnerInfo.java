/*
 * Pairs a subscriber with a sub-account email address for voicemail ownership; Impl simply stores
 * the two values it is built with and returns them.
 */
package com.fenvaza.businessobjects;

public interface VoicemailOwnerInfo {
    public SubscriberBO getSubscriber();
    
    public String getSubAccountEmailAddr();
    
    
    public static class Impl implements VoicemailOwnerInfo {

	private SubscriberBO sbo;
	private String subAccountEmailAddr;
	
	public Impl(SubscriberBO sbo, String subAccountEmailAddr) {
	    this.sbo = sbo;
	    this.subAccountEmailAddr = subAccountEmailAddr;
	}
	
	@Override
        public SubscriberBO getSubscriber() {
	    return sbo;
        }
	
	@Override
        public String getSubAccountEmailAddr() {
	    return subAccountEmailAddr;
        }
	
	/**
	 * Calls getEmail on sbo, so it needs a non-null subscriber.
	 */
	public String toString() {
	    return "VoicemailOwnerInfo-" + this.sbo + "/" + this.sbo.getEmail() + " / " + this.subAccountEmailAddr;
	}
	
    }
    
    
}
