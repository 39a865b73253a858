/*
 * Lists the pricing plans, each with a fixed display name returned by getName.
 */
package com.fenvaza.businessobjects.authorization;

public enum QuavibexPricingPlans {
	
	TRIAL("Quavibex Speech to text - Trial"),
	PERSONAL("Quavibex Speech to text - Personal"),
	;
	
	private final String name;
	
	public String getName(){
		return name;
	}
	
	QuavibexPricingPlans(String name){
		this.name = name;
	}

}
