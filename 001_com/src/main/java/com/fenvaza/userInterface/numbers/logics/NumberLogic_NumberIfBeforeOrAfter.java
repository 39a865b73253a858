/*
 * Converts a word to its digit string only when it stands next to another number word. The
 * two-argument matches tries the right neighbour, then the left, while the three-argument form
 * checks a single direction; in each case the neighbour's logic, found through the manager by its
 * text, is asked with that same direction, so a run of such words can chain until a list end or a
 * non-number unit. It adds nothing to number-to-words.
 */
package com.fenvaza.userInterface.numbers.logics;

import com.fenvaza.businessobjects.decodingresults.TranscriptionUnitBase;
import com.fenvaza.userInterface.numbers.Arab2EnglishNode;
import com.fenvaza.userInterface.numbers.NumberLogic;
import com.fenvaza.userInterface.numbers.NumberLogicMan;

import java.util.Collection;
import java.util.List;

public class NumberLogic_NumberIfBeforeOrAfter implements NumberLogic {

     private String english;
     private String number;

     public NumberLogic_NumberIfBeforeOrAfter(String english, String number) {
          this.english = english;
          this.number = number;
     }

     public String getEnglish() {
          return english;
     }

     public String getNumber() {
          return number;
     }

    @Override
    public boolean matches(List<TranscriptionUnitBase> units, int pos, boolean checkForwardOnly) {
        if (english.equalsIgnoreCase(units.get(pos).getText())) {
            if(checkForwardOnly) {
                // A forward check needs at least one more unit after pos, as in the two-argument
                // matches.
                if (pos <= units.size() - 2) {
                    NumberLogic nl = NumberLogicMan.getInstance().getNumberLogic(units.get(pos + 1).getText());
                    if (nl != null) {
                        if (nl.matches(units, pos + 1, true)) {
                            return true;
                        }
                    }
                }
            }else {
                // At pos 0 there is no left neighbour, so the backward check fails.
                if (pos > 0) {
                    NumberLogic nl = NumberLogicMan.getInstance().getNumberLogic(units.get(pos - 1).getText());
                    if (nl != null) {
                        if (nl.matches(units, pos - 1, false)) {
                            return true;
                        }
                    }
                } // else ==0 cannot handle
            }
        }
        return false;
    }

    /*
     * two function. One to check before and other to check after :)
     * if before or after than true
     * */
     public boolean matches(List<TranscriptionUnitBase> units, int pos) {
          // An empty or single-unit list has no neighbour, so it never matches.
          if(units.size()<=1) {
               return false;
          }
          if (english.equalsIgnoreCase(units.get(pos).getText())) {
             // Example: in a three-unit list at pos 1 the unit at pos 2 is checked forward first,
             // and only if that fails is the unit at pos 0 checked backward.
             if (pos <= units.size() - 2) {
                 NumberLogic nl = NumberLogicMan.getInstance().getNumberLogic(units.get(pos + 1).getText());
                 if (nl != null) {
                     if (nl.matches(units, pos + 1, true)) {
                         return true;
                     }
                 }
             }

               if (pos > 0) {
                    NumberLogic nl = NumberLogicMan.getInstance().getNumberLogic(units.get(pos - 1).getText());
                    if (nl != null) {
                         if (nl.matches(units, pos - 1, false)) {
                              return true;
                         }
                    }
               } else if (pos == 0) {
                    return false; // cannot handle without a preceding number
               }
          }
          return false;
     }

     public String convertIfMatch(List<TranscriptionUnitBase> units, int pos) {
          // The digit string is returned only when the two-way check passes; otherwise null.
          if (matches(units, pos)) {
               return number;
          }
          return null;
     }

     public boolean isBaseNumber() {
          // Only the "." digit string makes this non-base; TenthNumberLogic reads this flag on the
          // next unit to choose between its full value and its leading digit.
          return !number.equals(".");
     }

    @Override
    public void prepare4ConvertArab2English(long arabicNumber, Arab2EnglishNode parentNode) {
        //not used
    }

    @Override
    public void doConvert(Arab2EnglishNode thisNode, StringBuilder prevAccumulatedValue,
        Collection<StringBuilder> newPathCollector) {
        // Do not add anything
    }
}
