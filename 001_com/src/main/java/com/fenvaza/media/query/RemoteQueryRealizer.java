package com.fenvaza.media.query;

/**
 * Equivalent of handling remote queries locally 
 */
public interface RemoteQueryRealizer {

	void handle(RemoteQuery query) throws Exception;

}
