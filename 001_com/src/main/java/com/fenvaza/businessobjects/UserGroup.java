/*
 * Models a tree of user groups in which each group can fall back to its parent for settings it
 * leaves unset, and keeps its children in a TreeSet ordered by UserGroupComparator (name first,
 * then tracking id). The cost, logo and invite-template getters climb parentGroup links until a
 * group supplies a value, so the nearest ancestor with a value wins. setParentGroup and
 * addSubGroup call each other so that the parent link and the child set always change together,
 * whichever side the caller starts from. lookup and both walk methods go depth-first, visiting a
 * group before its subgroups in comparator order.
 */
package com.fenvaza.businessobjects;

import com.fenvaza.domain.EmailAddressGroupFace;
import com.fenvaza.util.CallBack;
import com.fenvaza.util.StringUtil;
import com.fenvaza.util.TreeVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

public class UserGroup extends AbstractBO implements EmailAddressGroupFace {
    private static final long serialVersionUID = -3809132936600931850L;
    /**
     * Because TreeSet finds, adds and removes members by this comparator, a group's name and
     * tracking id should stay fixed while it sits in a parent's subGroups set.
     */
    private static final Comparator<UserGroup> USER_GROUP_COMPARATOR = new UserGroupComparator();
    
    private String name;
    private float callCostThreshold;
    /**
     * Only a value of zero or below makes the getter defer to the parent, so with this default a
     * group inherits the markup only after it is explicitly set to zero or less.
     */
    private float markupRateOverOurTelcoCost = 0.15f;
    
    private float minimumMinuteCostDealAgreed = 0.03f;
    private String groupLogo;
    
    /**
     * Ordered by name, then tracking id, so two distinct groups with the same name and tracking id
     * count as one member.
     */
    private TreeSet<UserGroup> subGroups = new TreeSet<UserGroup>(USER_GROUP_COMPARATOR);
    
    /**
     * Kept in step with the parent's subGroups by setParentGroup and addSubGroup; null marks a top
     * group.
     */
    private UserGroup parentGroup;
    
    private String inviteEmailTemplate;
    private String emailSubject;
    
    private boolean lockName = true;
    private boolean lockEmail = true;
    private boolean emailVisible2Members;
    
    private RecordingPreferenceBO.RecordingOption defaultRecordingOption = RecordingPreferenceBO.RecordingOption.NO;
    
    public enum TargetedFunction {
    	ConferenceCalls,
    	Call_Through_Receive_Calls,
    	NexiTranscribe
    }
    
    private TargetedFunction targetedFunction = TargetedFunction.Call_Through_Receive_Calls;
    private boolean displayAdvancedFeatureByDefault = false;
    private boolean primiumGroup;
    
    private long numberOfMembers;
    private boolean paying;
    
    private String defaultDecodingProfileName;
    
    private String groupTutorialURL;
    /**
     * Default host, returned as is and never looked up in the parent chain.
     */
    private String groupQuavibexEntryServer = "partner.quavibex.com";
    
    private String groupShortUsageMsg;
    private String groupIntegrationAppName;
    
    private boolean groupPay4AllMembers = false;
    private boolean needValidateNewUserEmail = false;
    
    private boolean showConsumerPlans = false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getCallCostThreshold() {
        // Zero or a negative value means unset, and callCostThreshold starts at zero. For example,
        // child 0 under parent 0.05 gives 0.05; if no ancestor has a positive value, the top
        // group's own value comes back.
        if(callCostThreshold <= 0.0f && parentGroup != null)
            return parentGroup.getCallCostThreshold();
        return callCostThreshold;
    }

    public void setCallCostThreshold(float callCostThreshold) {
        this.callCostThreshold = callCostThreshold;
    }
    
    public String toString() {
        return "User Group " + name + "[gid=" + getTrackingId() + "]";
    }

    public float getMarkupRateOverOurTelcoCost() {
        // Recurses up the chain: child -1, parent 0, grandparent 0.2 returns 0.2.
        if(this.markupRateOverOurTelcoCost <= 0.0f && parentGroup != null)
            return this.parentGroup.getMarkupRateOverOurTelcoCost();
        return markupRateOverOurTelcoCost;
    }

    public void setMarkupRateOverOurTelcoCost(float markupRateOverOurTelcoCost) {
        this.markupRateOverOurTelcoCost = markupRateOverOurTelcoCost;
    }

    public float getMinimumMinuteCostDealAgreed() {
        // Same rule as the markup: only a value of zero or below defers to the parent.
        if(this.minimumMinuteCostDealAgreed <= 0.0f && parentGroup != null)
            return this.parentGroup.getMinimumMinuteCostDealAgreed();
        return minimumMinuteCostDealAgreed;
    }

    public void setMinimumMinuteCostDealAgreed(float minimumMinuteCostDealAgreed) {
        this.minimumMinuteCostDealAgreed = minimumMinuteCostDealAgreed;
    }

    public String getGroupLogo() {
        // A null or empty logo, as judged by StringUtil.isEmpty, falls back to the nearest
        // ancestor with a logo.
        if(StringUtil.getInstance().isEmpty(this.groupLogo) && parentGroup != null)
            return parentGroup.getGroupLogo();
        return groupLogo;
    }
    
    public void setGroupLogo(String groupLogo) {
        this.groupLogo = groupLogo;
    }
    
    public Collection<UserGroup> getSubGroups() {
        // Read-only view of the live set, so callers see later additions and removals but must
        // change the tree through addSubGroup or setParentGroup.
        return Collections.unmodifiableCollection(subGroups);
    }
    
    public void addSubGroup(UserGroup subGroup) {
        // This early return also stops the mutual recursion: setParentGroup calls back into
        // addSubGroup, which finds the child already present.
        if(this.subGroups.contains(subGroup))
            return;
        
        this.subGroups.add(subGroup);
        // The child drops its old parent's link here; its setParentGroup then calls addSubGroup on
        // this group, which returns at once because the child is already in the set.
        subGroup.setParentGroup(this);
    }
    
    public UserGroup lookup(long groupId) {
        // Compares tracking ids, not names, so it finds a group even though the set is ordered by
        // name.
        if(getTrackingId() == groupId)
            return this;
        
        // Depth-first search returns the first match found and null when neither this group nor
        // any descendant has the id.
        for(Iterator<UserGroup> iter = this.subGroups.iterator(); iter.hasNext(); ) {
            UserGroup subG = iter.next();
            UserGroup ug = subG.lookup(groupId);
            if(ug != null)
                return ug;
        }
        
        return null;
    }

    public UserGroup getParentGroup() {
        return parentGroup;
    }

    /**
     * sets the parent group and registers this group as one of its sub groups
     * @param parentGroup
     */
    public void setParentGroup(UserGroup parentGroup) {
        // Returning here on an unchanged parent ends the recursion that starts when addSubGroup
        // calls this method.
        if(this.parentGroup == parentGroup)
            return;
        
        // Removes this group from the old parent's set by direct field access, so the old parent
        // is not asked to re-link anything.
        if(this.parentGroup != null)
            this.parentGroup.subGroups.remove(this);
        this.parentGroup = parentGroup;
        // Passing null only detaches the group, which then becomes a top group.
        if(this.parentGroup != null)
            this.parentGroup.addSubGroup(this);
    }
    
    
    public UserGroup getTopGroup() {
        // Follows parent links recursively until it reaches the group that has no parent.
        if(this.parentGroup == null)
            return this;
        
        return this.parentGroup.getTopGroup();
    }
    
    public void walk(CallBack<UserGroup> callback) {
        // Pre-order: the callback sees this group before any of its descendants.
        callback.onCallBack(this);
        
        // The field is set at construction, so this check matters only if it ends up null some
        // other way.
        if(this.subGroups == null)
            return;
        
        for(Iterator<UserGroup> iter = this.subGroups.iterator(); iter.hasNext(); ) {
            UserGroup subG = iter.next();
            subG.walk(callback);
        }
    }

    public boolean isLockName() {
        return lockName;
    }

    public void setLockName(boolean lockName) {
        this.lockName = lockName;
    }

    public boolean isLockEmail() {
        return lockEmail;
    }

    public void setLockEmail(boolean lockEmail) {
        this.lockEmail = lockEmail;
    }

    public String getInviteEmailTemplate() {
        if(StringUtil.getInstance().isEmpty(inviteEmailTemplate) && this.parentGroup != null)
            return this.parentGroup.getInviteEmailTemplate();
        return inviteEmailTemplate;
    }

    public void setInviteEmailTemplate(String inviteEmailTemplate) {
        this.inviteEmailTemplate = inviteEmailTemplate;
    }

    public RecordingPreferenceBO.RecordingOption getDefaultRecordingOption() {
        return this.defaultRecordingOption;
    }

    public void setDefaultRecordingOption(RecordingPreferenceBO.RecordingOption preferData) {
        this.defaultRecordingOption = preferData;
    }
    
    public boolean walk(int level, TreeVisitor<UserGroup> walker) throws Exception {
        // A false from the visitor stops the whole traversal, and the false is passed up through
        // every enclosing call; exceptions from visit propagate unchanged.
        if(!walker.visit(level, this))
            return false;
        
        for(UserGroup ug: this.subGroups) {
            // Children are visited one level deeper, so from a start level of 0 a grandchild is
            // visited at level 2.
            if(!ug.walk(level + 1, walker))
                return false;
        }
        return true;
    }

    public String getEmailSubject() {
        return emailSubject;
    }

    public void setEmailSubject(String emailSubject) {
        this.emailSubject = emailSubject;
    }

    public boolean isEmailVisible2Members() {
        return emailVisible2Members;
    }

    public void setEmailVisible2Members(boolean emailVisible2Members) {
        this.emailVisible2Members = emailVisible2Members;
    }

    public TargetedFunction getTargetedFunction() {
        return targetedFunction;
    }

    public void setTargetedFunction(TargetedFunction targetedFunction) {
        this.targetedFunction = targetedFunction;
    }

    public boolean isDisplayAdvancedFeatureByDefault() {
        return displayAdvancedFeatureByDefault;
    }

    public void setDisplayAdvancedFeatureByDefault(
	    boolean displayAdvancedFeatureByDefault) {
        this.displayAdvancedFeatureByDefault = displayAdvancedFeatureByDefault;
    }

    public boolean isPrimiumGroup() {
        return primiumGroup;
    }

    public void setPrimiumGroup(boolean primiumGroup) {
        this.primiumGroup = primiumGroup;
    }
    
    public long getNumberOfMembers() {
        return numberOfMembers;
    }

    public void setNumberOfMembers(long memberNum) {
        this.numberOfMembers = memberNum;
    }

    public boolean isPaying() {
        return paying;
    }

    public void setPaying(boolean paying) {
        this.paying = paying;
    }
    
    

    /**
     * Serves as the group name required by EmailAddressGroupFace, returning the plain name.
     */
    public String getEmailGroupName() {
        return getName();
    }

    public String getDefaultDecodingProfileName() {
	return defaultDecodingProfileName;
    }

    public void setDefaultDecodingProfileName(String defaultDecodingProfileName) {
	this.defaultDecodingProfileName = defaultDecodingProfileName;
    }

    public String getGroupTutorialURL() {
        return groupTutorialURL;
    }

    public void setGroupTutorialURL(String groupTutorialURL) {
        this.groupTutorialURL = groupTutorialURL;
    }

    public boolean isGroupPay4AllMembers() {
        return groupPay4AllMembers;
    }

    public void setGroupPay4AllMembers(boolean groupPay4AllMembers) {
        this.groupPay4AllMembers = groupPay4AllMembers;
    }

    public boolean isNeedValidateNewUserEmail() {
        return needValidateNewUserEmail;
    }

    public void setNeedValidateNewUserEmail(boolean needValidateNewUserEmail) {
        this.needValidateNewUserEmail = needValidateNewUserEmail;
    }

    public boolean isShowConsumerPlans() {
        return showConsumerPlans;
    }

    public void setShowConsumerPlans(boolean showConsumerPlans) {
        this.showConsumerPlans = showConsumerPlans;
    }

    public String getGroupQuavibexEntryServer() {
        return groupQuavibexEntryServer;
    }

    public void setGroupQuavibexEntryServer(String groupQuavibexEntryServer) {
        this.groupQuavibexEntryServer = groupQuavibexEntryServer;
    }

    public String getGroupShortUsageMsg() {
        return groupShortUsageMsg;
    }

    public void setGroupShortUsageMsg(String groupShortUsageMsg) {
        this.groupShortUsageMsg = groupShortUsageMsg;
    }

    public String getGroupIntegrationAppName() {
        return groupIntegrationAppName;
    }

    public void setGroupIntegrationAppName(String groupIntegrationAppName) {
        this.groupIntegrationAppName = groupIntegrationAppName;
    }
}
