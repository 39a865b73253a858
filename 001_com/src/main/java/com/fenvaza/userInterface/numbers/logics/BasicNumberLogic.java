/*
 * Maps a single English number word to its digit string: a match compares the unit text with the
 * word ignoring case, and conversion returns the stored digit string. In number-to-words it acts
 * as a leaf, adding one node for the number and later appending only its word. Subclasses reuse
 * the word, digit string and parsed base number.
 */
package com.fenvaza.userInterface.numbers.logics;

import com.fenvaza.businessobjects.decodingresults.TranscriptionUnitBase;
import com.fenvaza.userInterface.numbers.Arab2EnglishNode;
import com.fenvaza.userInterface.numbers.ArabNumber2EnglishNumberConverter;
import com.fenvaza.userInterface.numbers.NumberLogic;

import java.util.Collection;
import java.util.List;

public class BasicNumberLogic implements NumberLogic, ArabNumber2EnglishNumberConverter {

     String english;
     String number;
     /**
      * Stays -1 when the digit string is null; otherwise it is the parsed value, so "100" gives
      * 100, and a non-numeric string makes the constructor throw.
      */
     long baseNumber = -1;

     public BasicNumberLogic(String english, String number) {
          this.english = english;
          this.number = number;
          if (number != null) {
              baseNumber = Long.parseLong(number);
          }
     }

     @Override
     public String getEnglish() {
          return english;
     }

     @Override
     public String getNumber() {
          return number;
     }

     public long getBaseNumber() {
          return baseNumber;
     }

     @Override
     public boolean matches(List<TranscriptionUnitBase> units, int pos) {
         return english.equalsIgnoreCase(units.get(pos).getText());
     }

    @Override
    public boolean matches(List<TranscriptionUnitBase> units, int pos, boolean checkForwardOnly) {
        // The direction flag is ignored, since a plain word matches alike either way.
        return matches(units, pos);
    }

    @Override
     public String convertIfMatch(List<TranscriptionUnitBase> units, int pos) {
          if (english.equalsIgnoreCase(units.get(pos).getText())) {
               return number;
          }
          return null;
     }

     @Override
     public boolean isBaseNumber() {
          return true;
     }

     /*-------------------- ArabNumber2EnglishNumberConverter ---------------------------*/
     // for basic no steps to take, or loop carried out.
     public void prepare4ConvertArab2English(long arabicNumber, Arab2EnglishNode parentNode) {
          parentNode.addNextVariation(new Arab2EnglishNode((int) arabicNumber, this, parentNode));
     }

     public void doConvert(Arab2EnglishNode thisNode, StringBuilder prevAccumulatedValue,
             Collection<StringBuilder> newPathCollector) {
         // No space is added and next nodes are not visited, so this node ends its path.
         prevAccumulatedValue.append(getEnglish());
     }
}
