package com.fenvaza.businessobjects;

import com.fenvaza.communication.ContactMethod;
import com.fenvaza.communication.ContentCreator;
import com.fenvaza.util.LabelValue;
import com.fenvaza.util.StringUtil;
import com.fenvaza.util.TelephoneNumber;

/**
 * A class to hold information about contact methods (there
 * could be any type of contact methods eg. email address
 * , telephone, IM)
 */
public class ContactMethodBO extends AbstractBO implements LabelValue, ContactMethod {

	private static final long serialVersionUID = -1613405978940386003L;

    public static final String INVALID_ORIG_NUMBER = "INVALID_ORIG_NUMBER";
    public static final String UnidentifiedCallerId = "unIdentified.CallerId";
    public static final String UNKNOWN_SPEAKER = "unknown speaker";

    private String name;
	private String originalFormat;
	private TelephoneNumber originalFormatParsed;
	
	private boolean inUse = true;
    private PersonBO belongTo; // phone numbers, email addresses belong to
    private boolean temporaryNumber;
    
    private long marked4HowManyHoursAt;
    private float inUseForHowManyHours = -1f;
    
    //whether the owner of this contact info has been verified
    private boolean verifiedOwner;
    
	public ContactMethodBO(PersonBO belongTo) {
		this.belongTo = belongTo;
	}
	/**
	 * Update the name and formated ContactMethodBO from the given source
	 */
	public void copyFrom(ContactMethodBO cmBO){
		name = cmBO.name;
		setOriginalFormat(cmBO.getValue());
		inUse = cmBO.inUse;

		this.setActiveBoolean(cmBO.isActiveBoolean());        	
    	this.setTemporaryNumber(cmBO.isTemporaryNumber());
    	this.marked4HowManyHoursAt = cmBO.getMarked4HowManyHoursAt();
    	this.inUseForHowManyHours = cmBO.getInUseForHowManyHours();
    	
    	this.verifiedOwner = cmBO.isVerifiedOwner();
	}
	public String getCallableFormat(){
		if(originalFormatParsed!=null){
			return originalFormatParsed.getStandardCallableFormat();
		}else{
			return INVALID_ORIG_NUMBER;
		}
	}

	public String getTelephoneNumberFormat(){
		String s = getCallableFormat();
		
		if(s.startsWith("tel:"))
			return s.substring(4);
		if('0'<=s.charAt(0) && s.charAt(0)<='9')
			return s;
		return null;
	}
	
	public boolean isCallable() {
		return isOriginalNumberValid();
	}

	public boolean isOriginalNumberInvalid() throws Exception {
		return INVALID_ORIG_NUMBER.equals(getCallableFormat());
	}
	
	/**
	 * Get the number in its original format
	 */
	public String getOriginalFormat() {
		return originalFormat;
	}
	/**
	 * Put the original number in 
	 * @param originalFormat the phone number as originally given
	 */
	public void setOriginalFormat(String originalFormat) {
		this.originalFormat = originalFormat;
		this.originalFormatParsed = null;
		
		if(!UnidentifiedCallerId.equals(originalFormat)){
			//try to reformat the number if possible
			try{
				originalFormatParsed = TelephoneNumber.fromStrng(originalFormat);
			}catch(Exception e){
				//just ignore it
			}
		}
	}
	public boolean isOriginalNumberValid(){
		return originalFormatParsed!=null;
	}
	/**
	 * Get the name of this phone number (named by the user)
	 * @return never null
	 */
	public String getName() {
		if (name == null) {
			return "";
		}
		return name;
	}
	/**
	 * Set the name of this phone number
	 * @param name null will be converted to empty string
	 */
	public void setName(String name) {
		if (name == null) {
			name = "";
		}
		this.name = name.trim();
	}
	
	public String getLabel() {
		return name;
	}
	public String getValue() {
		return originalFormat;
	}
	public void setLabel(String s) {
		setName(s);	
	}
	
	public String getUniqueName(){
		if(StringUtil.getInstance().isEmpty(this.name)){
			return getFormattedNumber();
		}
		
		int sameNameCounter = 0;
		String suggestedName = this.getName();
		for(ContactMethodBO cm: belongTo.getContactMethods()){
			if(cm==this)
				break;	//stop as long as we found ourself, ideally we should look 
						//at all the contact methods
			if(getName().equals(cm.getName())){
				sameNameCounter++;
				suggestedName = getName()+" "+sameNameCounter;
			}
		}
		
		return suggestedName;
	}
	
	public void setValue(String s) {
		setOriginalFormat(s);
	}
	
	/**
	 * See {@link #setInUse(boolean)} for its usage
	 */
	public boolean isInUse() {
		if(getBelongTo() instanceof SubscriberBO){
			if(inUseForHowManyHours > 0){
				if(System.currentTimeMillis() - marked4HowManyHoursAt > inUseForHowManyHours*60*60*1000){
					return false;
				}
			}
			return inUse;
		}else{
			return true;
		}
	}
	/**
	 * Note: only the setting of user (subscriber) cell phone can be set to false
	 */
	public void setInUse(boolean inUse) {
		this.inUse = inUse;
	}
	
	/**
	 * Check if this contact is currently active and can be used to identify speakers.
	 */
	public boolean isCanBeUsedToIdentifySpeaker() {
		return isActiveBoolean() && isInUse() && !isTemporaryNumber();
	}
	
	public TelephoneNumber getOriginalFormatParsed() {
		return originalFormatParsed;
	}
	/**
	 * Get the displayable format of this telephone number.
	 * @return the normalized number, or INVALID_ORIG_NUMBER if it could not be parsed
	 */
	public String getFormattedNumber(){
		if(originalFormatParsed!=null){
			return originalFormatParsed.getNormalizedNumber();
		}else{
			return INVALID_ORIG_NUMBER;
		}
	}
	
	/**
	 * Use {@link #getUniqueName()}
	 */
	@Deprecated
	public String getDisplayFormat(){
		StringBuffer sb = new StringBuffer();
		if(!StringUtil.getInstance().isEmpty(name)){
			sb.append(name).append("(");
		}
		
		sb.append(getFormattedNumber());
		
		if(!StringUtil.getInstance().isEmpty(name)){
			sb.append(")");
		}
		
		return sb.toString();
	}
	
	public PersonBO getBelongTo(){
		return belongTo;
	}
    public ContentCreator getContentCreator(){
    	return belongTo;
    }
    
    @Override
    public String toString() {
    	return super.toString()+"("+originalFormat+")";
    }
    
    public boolean isTemporaryNumber() {
		return temporaryNumber;
	}
	public void setTemporaryNumber(boolean temporaryNumber) {
		this.temporaryNumber = temporaryNumber;
	}
	
    public void setBelongTo_Internal(PersonBO pbo){
    	belongTo = pbo;
    }
    
    @Override
    public boolean equals(Object obj) {
    	if(obj==null)
    		return false;
    	
    	if(super.equals(obj))
    		return true;
    	
    	if(obj instanceof ContactMethodBO){
    		return originalFormatParsed != null && originalFormatParsed.toString().equals(
    		   String.valueOf(((ContactMethodBO)obj).originalFormatParsed));
    	}
    	return false;
    }
    

    
	public float getInUseForHowManyHours() {
		if(inUseForHowManyHours <= 0)
			return inUseForHowManyHours;
		
		float remaining = inUseForHowManyHours - (((float)(System.currentTimeMillis()- marked4HowManyHoursAt))*1.0f/(60*60*1000));
		if(remaining<0)
			return -1;
		
		//limit it to two digits precision
		String s = remaining +"";
		int index = s.indexOf(".");
		if(index >=0 && s.indexOf('E') < 0){
			if(s.length() - index > 3){
				s = s.substring(0, index+3);
			}
		}
		return Float.parseFloat(s);
	}
	public void setInUseForHowManyHours(float inUseForHowManyHours) {
		this.inUseForHowManyHours = inUseForHowManyHours;
		this.marked4HowManyHoursAt = System.currentTimeMillis();
	}
	/**
	 * Sets both values as given, without resetting the mark time
	 * @param inUseForHowManyHours
	 * @param marked4HowManyHoursAt
	 */
	public void setInUseForHowManyHours_AtTheTime(float inUseForHowManyHours, long marked4HowManyHoursAt){
		this.inUseForHowManyHours = inUseForHowManyHours;
		this.marked4HowManyHoursAt = marked4HowManyHoursAt;
	}
	public long getMarked4HowManyHoursAt() {
		return marked4HowManyHoursAt;
	}
	public boolean isVerifiedOwner() {
		return verifiedOwner;
	}
	public void setVerifiedOwner(boolean verifiedOwner) {
		this.verifiedOwner = verifiedOwner;
	}
    
}
