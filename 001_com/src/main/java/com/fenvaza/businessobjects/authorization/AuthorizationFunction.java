/*
 * Enumerates the features and quota balances a subscriber can be authorized for. Each constant
 * carries up to four boolean flags, fixed when it is constructed. The two- and three-argument
 * constructors chain to the four-argument one and fill the omitted trailing flags with false, so a
 * constant listed with two arguments has both mustBePayingIfAuthorized and messageCountBasedQuota
 * off. Callers read the flags through the getters, and getMustBePayingIfAuthorizaed scans values()
 * to collect the constants whose third flag is set.
 */
package com.fenvaza.businessobjects.authorization;

import java.util.HashSet;
import java.util.Set;

public enum AuthorizationFunction {
	
	@Deprecated CallOut(false, true),
	@Deprecated ReceiveCall(false, true),
	@Deprecated RecordMemo(false, true),
	@Deprecated Summarize(false, true),
	@Deprecated BookMeeting(false, true),
	@Deprecated LargeConferenceCall(false, false),
	@Deprecated StartMeeting(true, true),
	@Deprecated GroupAdmin(false, true),
	@Deprecated UseTollFree(false, false),
	@Deprecated UserInternationalTollFree(false, false),
	
	UseTechnicalSupport(false, true),
	PrioritizedTranscription(false, false, true),
	AudioProcessingMinutesBlankAllowance(false, false, true),
	AudioProcessingMinutesUnlimitedMonthylyPlan(false, false, true),
	AudioProcessingMinutesUnlimitedYearlyPlan(false, false, true),
	AudioProcessingMinutesMonthlyPlanBasic(false, false, true),
	AudioProcessingMinutesMonthlyPlanPro(false, false, true),
	AudioProcessingMinutesMonthlyPlanPremium(false, false, true),
	QuavibexTrial(false, true),
	AudioProcessingMinutesBalance(false, false, true),
	@Deprecated HumanTextTimestampingBalance(false, false, true),
	@Deprecated UseAudioSearch(true, true),
	@Deprecated UseTranscriptionExport(true, true),
	@Deprecated UseSubtitle(false, true),
	@Deprecated UseSharing(false, true),
	UseImmediateProcessing(false, true),
	UseEmailRelay(false, false),
	UseWebUpload(false, true),
	UseEmailUpload(true, true),
	UseQuavibexAPI(true, true),
	UseDynamicEmailTemplate(true, true), 
	AudioProcessingMsgCountBalance(false, false, true, true),
	PayByMailBox(false, true, true, true);
	
	/**
	 * Flag returned by getDefault and set per constant: for example true for StartMeeting and
	 * UseEmailUpload, false for UseWebUpload.
	 */
	private boolean theDefault;
	private boolean default4Paying;
	private boolean mustBePayingIfAuthorized;
	/**
	 * Only AudioProcessingMsgCountBalance and PayByMailBox pass true here; every other constant
	 * gets false through the chained constructors.
	 */
	private boolean messageCountBasedQuota;
	
	AuthorizationFunction(boolean theDefault, boolean default4Paying){
		this(theDefault, default4Paying, false);
	}
	
	AuthorizationFunction(boolean theDefault, boolean default4Paying, boolean mustBePayingIfAuthorized){
		this(theDefault, default4Paying, mustBePayingIfAuthorized, false);
	}
	
	AuthorizationFunction(boolean theDefault, boolean default4Paying, boolean mustBePayingIfAuthorized, boolean messageCountBasedQuota){
		this.theDefault = theDefault;
		this.default4Paying = default4Paying;
		this.mustBePayingIfAuthorized = mustBePayingIfAuthorized;
		this.messageCountBasedQuota = messageCountBasedQuota;
	}
	
	public boolean getDefault(){
		return theDefault;
	}
	
	public boolean getDefault4Paying(){
		return default4Paying;
	}

	public boolean isMustBePayingIfAuthorized() {
		return mustBePayingIfAuthorized;
	}
	
	/**
	 * Builds a fresh HashSet on every call, so a caller may modify it without affecting later
	 * calls. With the constants as listed it holds eleven entries, among them the deprecated
	 * HumanTextTimestampingBalance and PayByMailBox.
	 */
	public static Set<AuthorizationFunction> getMustBePayingIfAuthorizaed(){
		HashSet<AuthorizationFunction> set = new HashSet<AuthorizationFunction>();
		for(AuthorizationFunction af : AuthorizationFunction.values()){
			if(af.isMustBePayingIfAuthorized()){
				set.add(af);
			}
		}
		return set;
	}

	public boolean isMessageCountBasedQuota() {
		return messageCountBasedQuota;
	}
	
}
