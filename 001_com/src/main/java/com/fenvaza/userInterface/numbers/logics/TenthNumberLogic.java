/*
 * Converts a tens word to digits by peeking at the next unit: when that unit's logic reports a
 * base number, only the leading digit is returned so the next digit completes it; otherwise the
 * full tens value is returned.
 */
package com.fenvaza.userInterface.numbers.logics;

import com.fenvaza.businessobjects.decodingresults.TranscriptionUnitBase;
import com.fenvaza.userInterface.numbers.NumberLogic;
import com.fenvaza.userInterface.numbers.NumberLogicMan;

import java.util.List;

/* Tens words such as "twenty" => 20.
 * When followed by a base number only the leading digit is given,
 * so "twenty one" => 2 and 1.
 * */
public class TenthNumberLogic extends BasicNumberLogic {

     /**
      * The leading digit as a string; it hides the inherited long field, which holds the full
      * value such as 20.
      */
     private String baseNumber;

     public TenthNumberLogic(String english, String baseNumber) {
          super(english, baseNumber+"0");
          this.baseNumber = baseNumber;
     }

     @Override
     public String convertIfMatch(List<TranscriptionUnitBase> units, int pos) {
          TranscriptionUnitBase unit;
          unit = units.get(pos);
          if (getEnglish().equalsIgnoreCase(unit.getText())) {
               // peek the after number
               if(pos<units.size()-1) {
                    unit = units.get(pos+1);
                    NumberLogic nl = NumberLogicMan.getInstance().getNumberLogic(unit.getText());
                    if(nl!=null) {
                         if(nl.isBaseNumber()) {
                              return baseNumber;
                         } else {
                              return getNumber();
                         }
                    }
               }
               // Reached at the last unit or when the next text has no logic, giving for example
               // "20".
               return getNumber();
          }
          return null;
     }

     @Override
     public boolean isBaseNumber() {
          return false;
     }
}
