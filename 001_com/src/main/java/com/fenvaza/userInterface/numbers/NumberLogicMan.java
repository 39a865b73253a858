/*
 * Singleton registry of number-word handlers used to turn English number words in transcription
 * units into numeric text. The private constructor registers each handler keyed by its English
 * word. Base numbers are also indexed by value, and AccrueNumberLogic handlers are also kept in a
 * set ordered by zero count. parseFrom walks the units from a position and appends each match's
 * conversion until a unit has no handler or does not match.
 */
package com.fenvaza.userInterface.numbers;

import com.fenvaza.businessobjects.decodingresults.TranscriptionUnitBase;
import com.fenvaza.userInterface.numbers.logics.AccrueNumberLogic;
import com.fenvaza.userInterface.numbers.logics.AccrueNumberLogic_Hundred;
import com.fenvaza.userInterface.numbers.logics.AccrueNumberLogic_Thousand;
import com.fenvaza.userInterface.numbers.logics.BasicNumberLogic;
import com.fenvaza.userInterface.numbers.logics.NumberLogic_NumberIfBeforeOrAfter;
import com.fenvaza.userInterface.numbers.logics.TenthNumberLogic;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class NumberLogicMan
{
	
	/**
	 * A public shared instance; the constructor registers this same object, so callers can refer
	 * to the registered hundred handler.
	 */
	public static final AccrueNumberLogic_Hundred HUNDRED_NUMBER=new AccrueNumberLogic_Hundred();
	
	private static final NumberLogicMan instance = new NumberLogicMan();

	private HashMap<String, NumberLogic> numberLogics = new HashMap<String, NumberLogic>();
	private HashMap<Long, BasicNumberLogic> basicNumberLogics = new HashMap<Long, BasicNumberLogic>();
	/**
	 * Returns 1 only when o1 has more zeros and -1 otherwise, never 0, so handlers with equal
	 * counts are all kept.
	 */
	private TreeSet<AccrueNumberLogic> accrueNumberLogics=new TreeSet<AccrueNumberLogic>(new Comparator<AccrueNumberLogic>(){public int compare(AccrueNumberLogic o1, AccrueNumberLogic o2) {
		                         if(o1.getNumberOfZeros()>o2.getNumberOfZeros()){
		                        	 return 1; 
		                         }
		                         return -1;
		                     }});
	private NumberLogicMan(){
		
//		"o" for zero
//		"a" for one.
		add(new NumberLogic_NumberIfBeforeOrAfter("o","0")); 
		add(new NumberLogic_NumberIfBeforeOrAfter("a","1"));
		add(new NumberLogic_NumberIfBeforeOrAfter("point",".")); // e.g. ten point
		add(new NumberLogic_NumberIfBeforeOrAfter("points","."));// twelve points
		
		
		
		
		addBaseNumber(new BasicNumberLogic("zero" ,"0"));  //Compound decimal digit strings using the word "zero" to represent 0.
		addBaseNumber(new BasicNumberLogic("one"  ,"1"));
		addBaseNumber(new BasicNumberLogic("two"  ,"2"));
		addBaseNumber(new BasicNumberLogic("three","3"));
		addBaseNumber(new BasicNumberLogic("four" ,"4"));
		addBaseNumber(new BasicNumberLogic("five" ,"5"));
		addBaseNumber(new BasicNumberLogic("six"  ,"6"));
		addBaseNumber(new BasicNumberLogic("seven","7"));
		addBaseNumber(new BasicNumberLogic("eight","8"));
		addBaseNumber(new BasicNumberLogic("nine" ,"9"));
		
		addBaseNumber(new BasicNumberLogic("ten"      ,"10"));
		addBaseNumber(new BasicNumberLogic("eleven"   ,"11"));
		addBaseNumber(new BasicNumberLogic("twelve"   ,"12"));
		addBaseNumber(new BasicNumberLogic("thirteen" ,"13"));
		addBaseNumber(new BasicNumberLogic("fourteen" ,"14"));
		addBaseNumber(new BasicNumberLogic("fifteen"  ,"15"));
		addBaseNumber(new BasicNumberLogic("sixteen"  ,"16"));
		addBaseNumber(new BasicNumberLogic("seventeen","17"));
		addBaseNumber(new BasicNumberLogic("eighteen" ,"18"));
		addBaseNumber(new BasicNumberLogic("nineteen" ,"19"));
		// Tens words carry only their leading digit, e.g. "twenty" with "2", whereas "ten" through
		// "nineteen" carry their full value.
		addBaseNumber(new TenthNumberLogic("twenty"   , "2"));
		addBaseNumber(new TenthNumberLogic("thirty"   , "3"));
		addBaseNumber(new TenthNumberLogic("forty"    , "4"));
		addBaseNumber(new TenthNumberLogic("fifty"    , "5"));
		addBaseNumber(new TenthNumberLogic("sixty"    , "6"));
		addBaseNumber(new TenthNumberLogic("seventy"  , "7"));
		addBaseNumber(new TenthNumberLogic("eighty"   , "8"));
		addBaseNumber(new TenthNumberLogic("ninety"   , "9"));
		
		add(HUNDRED_NUMBER);
		add(new AccrueNumberLogic_Thousand());
		// count starts at 2 and is post-incremented, so million gets 6 zeros, billion 9, trillion
		// 12, quadrillion 15 and quintillion 18.
		int count=2;
		add(new AccrueNumberLogic("million" , 3*count++));
		add(new AccrueNumberLogic("billion" , 3*count++));
		add(new AccrueNumberLogic("trillion", 3*count++));
		add(new AccrueNumberLogic("quadrillion", 3*count++));
		add(new AccrueNumberLogic("quintillion", 3*count++));
		
	}

	
	/**
	 * Keyed by getEnglish, so a later handler with the same word replaces the earlier one in the
	 * map. AccrueNumberLogic instances, subclasses included, also go into the ordered set.
	 */
	protected void add(NumberLogic nl){
		numberLogics.put(nl.getEnglish(),nl);
		if(nl instanceof AccrueNumberLogic){
			accrueNumberLogics.add((AccrueNumberLogic)nl);
		}
	}
	/**
	 * Also indexes the handler by getBaseNumber, which is the key getBasicNumberLogic looks up.
	 */
	protected void addBaseNumber(BasicNumberLogic nl){		
		add(nl);
		basicNumberLogics.put(nl.getBaseNumber(),nl);
	}
	
	public static NumberLogicMan getInstance(){		
		return instance;
	}

	
	/**
	 * Lowercases s before the lookup and returns null for a word with no handler; parseFrom relies
	 * on that null to stop.
	 */
	public NumberLogic getNumberLogic(String s){
		return numberLogics.get(s.toLowerCase());
	}
	
	/**
	 * Widens n to long because the map is keyed by Long, and a boxed Integer key would never
	 * match.
	 */
	public BasicNumberLogic getBasicNumberLogic(int n){
		return basicNumberLogics.get((long)n);
	}
	
	/**
	 * Tries to parse units from the given position. Parsing stops at the
	 * first unit that is not a matching number word.
	 * 
	 * @param units
	 * @param pos
	 * @return the concatenated conversions of the matching units
	 */
	public String parseFrom(List<TranscriptionUnitBase> units,int pos){
	    // Each matching unit is converted at its own index. For units "two", "hundred", "apples",
	    // the results for positions 0 and 1 are concatenated, and parsing stops at "apples". The
	    // result is empty when the unit at pos does not match or pos is past the end.
	    StringBuffer sb=new StringBuffer();
	    for(int i=pos;i<units.size();i++){
	    	TranscriptionUnitBase unit=units.get(i);
	    	NumberLogic nl=this.getNumberLogic(unit.getText());
	    	if(nl!=null){
			 if(nl.matches(units,i))
			 {
			 sb.append(nl.convertIfMatch(units, i));
			 }
			 else
			 {
				 break;
			 }
	     	} 
			 else
			 {
				 break;
			 }
	    }
		return sb.toString();
	 }

	/**
	 * Returns the map's live values view, not a copy.
	 */
	public Collection<NumberLogic> getLogicHandlers(){
		return numberLogics.values();
	}

	/**
	 * Returns the internal set itself, so callers share the registry's ordered set.
	 */
	public TreeSet<AccrueNumberLogic> getAccrueNumberLogics()
	{
		return accrueNumberLogics;
	}
}
