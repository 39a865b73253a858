/*
 * Machine roles. getType reads the configuration and prefers BackEnd over FrontEnd when both are
 * enabled, falling back to SlaveDecoder.
 */
package com.fenvaza.util;

public enum MachineNodeType {
	FrontEnd,
	BackEnd,
	SlaveDecoder;
	
	public static MachineNodeType getType(){
		if(PCNGConfig.getInstance().isBackEndFunctionEnabled()){
			return BackEnd;
		}
		
		if(PCNGConfig.getInstance().isFrontEndFunctionEnabled()){
			return FrontEnd;
		}
		
		return SlaveDecoder;
	}
}
