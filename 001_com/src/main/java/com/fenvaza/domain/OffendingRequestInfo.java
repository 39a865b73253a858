/*
 * Tracks per-thread whether the current request was offending, storing a marker object in the
 * thread-local store under one key. Util writes one of two singleton markers there.
 * UnknownOffendingInfo says "record it" and CleanUpViolationStatus says "clear the status". Any
 * OffendingRequestInfo, such as a login attempt, can answer the same two questions.
 */
package com.fenvaza.domain;

import com.fenvaza.web.util.filters.GeneralThreadLocalFilter;

public interface OffendingRequestInfo
{
	public static final String THREAD_LOCAL_LAST_OFFENDING_REQUESTS = "Last.Offending.Request";
	
	public static class Util
	{
		/**
		 * Always overwrites the slot, so a mark replaces an earlier clean-up marker in the same
		 * thread.
		 */
		public static void markOffendingRequest()
		{
			GeneralThreadLocalFilter.getGeneralLocalStore().put(THREAD_LOCAL_LAST_OFFENDING_REQUESTS, UnknownOffendingInfo.INSTANCE);
		}
		
		/**
		 * Writes only into an empty slot, so an earlier mark or stored info in the same thread
		 * wins over a later clear.
		 */
		public static void clearOffendingRequest()
		{
			if(GeneralThreadLocalFilter.getGeneralLocalStore().get(THREAD_LOCAL_LAST_OFFENDING_REQUESTS) == null)
			{
				GeneralThreadLocalFilter.getGeneralLocalStore().put(THREAD_LOCAL_LAST_OFFENDING_REQUESTS, CleanUpViolationStatus.getInstance());
			}
		}
	}
	
	public static class UnknownOffendingInfo implements OffendingRequestInfo
	{
		public static final UnknownOffendingInfo INSTANCE = new UnknownOffendingInfo();
		
		public boolean isRecordableOffendingRequest()
		{
			return true;
		}
		
		public boolean isShouldClearOffendingStatus()
		{
			return false;
		}
	}
	
	public static class CleanUpViolationStatus implements OffendingRequestInfo
	{
		private static final CleanUpViolationStatus instance = new CleanUpViolationStatus();
		private CleanUpViolationStatus() { }
		
		public boolean isRecordableOffendingRequest()
		{
			return false;
		}

		public boolean isShouldClearOffendingStatus()
		{
			return true;
		}
		
		public static CleanUpViolationStatus getInstance()
		{
			return instance;
		}
	}

	public boolean isRecordableOffendingRequest();
	
	public boolean isShouldClearOffendingStatus();
}
