/*
 * Unchecked exception for a shortfall of funds that carries the amount left uncovered and an
 * optional callback, both exposed through getters.
 */
package com.fenvaza.exceptions;

import com.fenvaza.util.CallBack_WithException;

public class InsufficientFundException extends RuntimeException {

	private static final long serialVersionUID = 7994664564686665869L;
	
	private CallBack_WithException< Object > onFinalThrow ;
	private float unCoveredAmount;


	public InsufficientFundException( float unCoveredAmount ){
		this.unCoveredAmount = unCoveredAmount;
	}
	/**
	 * A message-only exception has no callback and an uncovered amount of -1.
	 */
	public InsufficientFundException( String message ){
		this( null, -1, message ) ;
	}
	public InsufficientFundException( 
				CallBack_WithException< Object > onFinalThrow,
				float unCoveredAmount, 
				String message){
		super(message);
		this.onFinalThrow = onFinalThrow ;
		this.unCoveredAmount = unCoveredAmount ;
	}	
	public float getUnCoveredAmount() {
		return unCoveredAmount;
	}
	public CallBack_WithException<Object> getOnFinalThrow() {
		return onFinalThrow;
	}
	
}
