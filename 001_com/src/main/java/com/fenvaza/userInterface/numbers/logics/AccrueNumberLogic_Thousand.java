/*
 * Registers "thousand" with three zeros, base 1000, and widens number-to-words by adding
 * alternative readings as sibling nodes under the same parent. After the parent's thousands split,
 * a four-digit value also gets a hundreds reading and a reading of its first two digits plus the
 * rest, and every value gets one node per digit. Rendering only delegates to the parent class.
 */
package com.fenvaza.userInterface.numbers.logics;

import com.fenvaza.userInterface.numbers.Arab2EnglishNode;
import com.fenvaza.userInterface.numbers.NumberLogic;
import com.fenvaza.userInterface.numbers.NumberLogicMan;

import java.util.Collection;

public class AccrueNumberLogic_Thousand extends AccrueNumberLogic {

     public AccrueNumberLogic_Thousand() {
          super("thousand", 3);
     }

     @Override
     public void prepare4ConvertArab2English(long arabicNumber, Arab2EnglishNode parentNode) {
          super.prepare4ConvertArab2English(arabicNumber, parentNode);
          if(parentNode!=null) {
               // Example: 1984 gets a hundreds reading, then 19 and 84, with 84 handed to the
               // hundred logic under the node for 19.
               if(arabicNumber >= 1000 && arabicNumber < 10000) {
                    // also read it as hundreds
                    NumberLogicMan.HUNDRED_NUMBER.prepare4ConvertArab2English(arabicNumber, parentNode);
                    // split into the first two digits and the rest
                    int firstHalf = Integer.parseInt((arabicNumber+"").substring(0, 2 ));
                    int laterHalf = Integer.parseInt((arabicNumber+"").substring(2 ));
                    NumberLogic firstHandler = findHandler(firstHalf);
                    findHandler(laterHalf);
                    Arab2EnglishNode firstHalfNode = new Arab2EnglishNode(firstHalf, firstHandler, parentNode);
                    parentNode.addNextVariation(firstHalfNode);
                    NumberLogicMan.HUNDRED_NUMBER.prepare4ConvertArab2English(laterHalf, firstHalfNode);
               }

               // each digit on its own
               String digits = arabicNumber+"";
               // For 1984 this adds four nodes, for 1, 9, 8 and 4, each rendered by its basic
               // logic.
               for(int i=0;i<digits.length();i++) {
                    int num = Integer.parseInt(digits.substring(i, i+1));
                    parentNode.addNextVariation(new Arab2EnglishNode(num, NumberLogicMan.getInstance().getBasicNumberLogic(num), parentNode));
               }
          }
     }

     @Override
     public void doConvert(Arab2EnglishNode thisNode, StringBuilder prevAccumulatedValue,
         Collection<StringBuilder> newPathCollector) {
          super.doConvert(thisNode, prevAccumulatedValue, newPathCollector);
     }
     
     private NumberLogic findHandler(int number) {
          // Below 20 the number has its own word; otherwise only its first digit's logic is
          // returned, so 45 gives the logic for 4.
          if(number<20) {
               return NumberLogicMan.getInstance().getBasicNumberLogic(number);
          }else {
               int i = Integer.parseInt((number+"").substring(0, 1 ));
               return NumberLogicMan.getInstance().getBasicNumberLogic(i);
          }
     }
}
