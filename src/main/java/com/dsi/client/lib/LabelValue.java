package com.dsi.client.lib;

/**
 * A mutable pair of label and value strings. The no-argument constructor leaves both fields null
 * until the setters run.
 */
public class LabelValue	{



	/**
	 * Gets the label.
	 * 
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Sets the label.
	 * 
	 * @param label
	 *            the new label
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Gets the value.
	 * 
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Sets the value.
	 * 
	 * @param value
	 *            the new value
	 */
	public void setValue(String value) {
		this.value = value;
	}
	
	public LabelValue() {
		super();
	}
	
	public LabelValue(String label,String value) {
		super();
		this.label=label;
		this.value=value;
	}
	
	private String label;
	private String value;
	
	
	

	

}
