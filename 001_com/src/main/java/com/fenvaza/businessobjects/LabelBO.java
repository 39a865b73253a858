package com.fenvaza.businessobjects;

/**
 * This class holds data pertaining to a given label, a subscriber defines a label and assosciates it to a recording 
 * for later use - bias wording or user searches
 */
public class LabelBO extends AbstractBO{

	private static final long serialVersionUID = 5002538716450657514L;
	
	private String labelName;
	private String formatColor;
	private String filterWords;
	
	/**
	 * @return the labelName
	 */
	public String getLabelName() {
		return labelName;
	}

	/**
	 * @param label the labelName to set
	 */
	public void setLabelName(String label) {
		this.labelName = label;
	}

	/**
	 * @return the formatColor
	 */
	public String getformatColor() {
		return formatColor;
	}

	/**
	 * @param format the formatColor to set
	 */
	public void setFormatColor(String format) {
		this.formatColor = format;
	}

	/**
	 * @param trackingId - Id associated with a given instance of this class 
	 * @param label - name of the label
	 * @param filter - filter words of the label
	 */
	public LabelBO(Long trackingId, String label, String filter) {
		super();
		this.setTrackingId(trackingId);
		this.setLabelName(label);
		this.setFilterWords(filter);
	}

	/**
	 * @return the filterWords
	 */
	public String getFilterWords() {
		return filterWords;
	}

	/**
	 * @param filterWords the filterWords to set
	 */
	public void setFilterWords(String filterWords) {
		this.filterWords = filterWords;
	}
}
