/*
 * Registers "hundred" as an accrue logic with two zeros, so its digit string is "100" and its base
 * number 100; both overrides only hand the call to the parent class unchanged.
 */
package com.fenvaza.userInterface.numbers.logics;

import com.fenvaza.userInterface.numbers.Arab2EnglishNode;

import java.util.Collection;

public class AccrueNumberLogic_Hundred extends AccrueNumberLogic {

     public AccrueNumberLogic_Hundred() {
          super("hundred", 2);
     }

     @Override
     public void prepare4ConvertArab2English(long arabicNumber, Arab2EnglishNode parentNode) {
          super.prepare4ConvertArab2English(arabicNumber, parentNode);
     }

     @Override
     public void doConvert(Arab2EnglishNode thisNode, StringBuilder prevAccumulatedValue,
         Collection<StringBuilder> newPathCollector) {
          super.doConvert(thisNode, prevAccumulatedValue, newPathCollector);
     }
}
