/*
 * Pairs a value with an Exception captured when it is attached, so the call path that stored the
 * value can be inspected later. attach replaces both, creating a new Exception in the caller when
 * none is given, and clear drops both. toString shows the value's text, or the default Object form
 * when the value is null.
 */
package com.fenvaza.util;

public class StackTracedObject<T> {
	private Exception stackTrace;
	private T object;
	
	public StackTracedObject(T object){
		this(object, null);
	}
	
	public StackTracedObject(T object, Exception stackTrace){
		attach(object, stackTrace);
	}
	
	public void attach(T object, Exception stackTrace){
		this.object = object;
		if(stackTrace != null){
			this.stackTrace = stackTrace;
		}else{
			this.stackTrace = new Exception();
		}
	}
	
	public void clear(){
		this.object = null;
		stackTrace = null;
	}
	
	public Exception getStackTrace(){
		return stackTrace;
	}
	
	public T getObject(){
		return object;
	}
	@Override
	public String toString(){
		Object o = object;
		if(o != null){
			return o.toString();
		}else{
			return super.toString();
		}
	}
	
}
