/*
 * Grants access to a subscriber's own recordings by comparing the recording owner's tracking id
 * with the subscriber's. It indexes the owner id under a configured Lucene field and filters both
 * Lucene and SQL searches on that id, so search hits and the access info it attaches agree.
 */
package com.fenvaza.sharing;

import com.fenvaza.businessobjects.RecordingBO;
import com.fenvaza.businessobjects.SubscriberBO;
import com.fenvaza.businessobjects.recordingAccess.RecordingAccessInfo;
import com.fenvaza.sharing.sharingTypes.RecordingSharingInfoBO_Owner;
import com.fenvaza.util.PCNGConfig;

import java.util.Collection;
import java.util.Map;

/**
 * 
 * Filters recordings by their owner.
 * 
 */
public class SharingFilterCreator_Owner implements SharingFilterCreator { 
	
	/**
	 * Shared by every filter this creator returns; addAccessInfo never reads it.
	 */
	private static final Object NULL_SESSION_DATA = new Object();
	/**
	 * Read from configuration when the singleton is built; addCustomProperties writes the owner id
	 * under the same field that getLuceneSearchFilter queries.
	 */
	private String luceneOwnerField = PCNGConfig.getInstance().getConfig("index.field.userId");
	private static final SharingFilterCreator_Owner instance = new SharingFilterCreator_Owner();
	
	private SharingFilterCreator_Owner(){}
	
	@Override
	public void addAccessInfo(Collection<RecordingBO> recordings, SubscriberBO smmBO, Object sessionData){
		if (recordings==null) return;
		for (RecordingBO rbo: recordings){
			// Recordings owned by someone else are left as they are, for other creators to tag.
			if (rbo.getSubscriberBO().getTrackingId() == smmBO.getTrackingId()){
				rbo.setRecordingAccessInfo(new RecordingSharingInfoBO_Owner(rbo.getTrackingId())); 
			}
		}
	}
	
	
    @Override
    public SearchTermsModificationResult getLuceneSearchFilter(String rawTerms, SubscriberBO smmBO) throws Exception {
    	// For a subscriber with tracking id 42 this yields the configured field name, a colon and
    	// 42; rawTerms is ignored.
    	return new SearchTermsModificationResult.Impl(NULL_SESSION_DATA, luceneOwnerField + ":" + smmBO.getTrackingId()); // no session data
    }
	
	
    @Override
    public void addCustomProperties(Map<String, String> kvMap, RecordingBO smmRBO) {
    	kvMap.put(luceneOwnerField, smmRBO.getSubscriberBO().getTrackingId()+"");
    }

    @Override
    public SearchTermsModificationResult getSQLSearchFilter(SubscriberBO smmBO) throws Exception {
    	return new SearchTermsModificationResult.Impl(NULL_SESSION_DATA, "phonecall.from_user_id=" + smmBO.getTrackingId()); // no session data
    }
    
    public static SharingFilterCreator_Owner getInstance() {
		return instance;
	}

	public String getLuceneOwnerField() {
		return luceneOwnerField;
	}
	
	@Override
	public RecordingAccessInfo obtainValidAccessInfo(SubscriberBO smmBO, RecordingBO rbo) throws Exception {
		if (rbo.getSubscriberBO().getTrackingId() == smmBO.getTrackingId()) {
			return new RecordingSharingInfoBO_Owner(rbo.getTrackingId()); 
		}		
		return null;
	}
    
}
