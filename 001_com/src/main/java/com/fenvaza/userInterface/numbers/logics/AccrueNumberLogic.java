package com.fenvaza.userInterface.numbers.logics;

import com.fenvaza.businessobjects.decodingresults.TranscriptionUnitBase;
import com.fenvaza.userInterface.numbers.Arab2EnglishNode;
import com.fenvaza.userInterface.numbers.NumberLogic;
import com.fenvaza.userInterface.numbers.NumberLogicMan;

import java.util.Collection;
import java.util.List;

/**
 * Multiplier word such as "hundred". Its number is "1" followed by numberOfZeros zeros, so
 * ("hundred", 2) gives "100".
 */
public class AccrueNumberLogic extends BasicNumberLogic {

     private int numberOfZeros;

     public AccrueNumberLogic(String english, int numberOfZeros) {
          super(english, "1" + toNumberOfZerosString(numberOfZeros));
          this.numberOfZeros = numberOfZeros;
     }

     /**
      * Returns only the digits this word adds to what is already written, or null when the word
      * differs. Case is ignored.
      */
     public String convertIfMatch(List<TranscriptionUnitBase> units, int pos) {
          TranscriptionUnitBase unit;
          unit = units.get(pos);
          if (getEnglish().equalsIgnoreCase(unit.getText())) {
               // a leading '1' is needed when no number word precedes this one
               // or when this is the first item
               StringBuffer sb = new StringBuffer();
               // A recognised number word just before this one already wrote the leading digits,
               // so the "1" is added only when that word is unknown or absent.
               if (pos > 0) {
                    NumberLogic prevNL = NumberLogicMan.getInstance().getNumberLogic(units.get(pos - 1).getText());
                    if (prevNL == null) {
                         sb.append("1");
                    }
               } else {
                   sb.append("1"); // this is first item
               }

               // now add trailing zeros, only as many as the following number does not fill; that
               // number ends before a larger multiplier, as "thousand" in "two hundred thousand"
               int end = pos + 1;
               for (; end < units.size(); end++) {
                    NumberLogic nextNL = NumberLogicMan.getInstance().getNumberLogic(units.get(end).getText());
                    if (nextNL == null || (nextNL instanceof AccrueNumberLogic && ((AccrueNumberLogic) nextNL).getNumberOfZeros() > numberOfZeros)) break;
               }
               String following = NumberLogicMan.getInstance().parseFrom(units.subList(0, end), pos + 1);
               // When the following digits are as long as numberOfZeros or longer, the loop does
               // not run and no zeros are added.
               for (int i = 0; i < numberOfZeros - following.length(); i++) {
                    sb.append("0");
               }

               return sb.toString();
          }

          return null;
     }

     @Override
     public boolean isBaseNumber() {
          return false;
     }

     public int getNumberOfZeros() {
          return numberOfZeros;
     }

     private static String toNumberOfZerosString(int numberOfZeros) {
          StringBuilder sb = new StringBuilder();
          for(int i=0;i<numberOfZeros;++i) {
               sb.append("0");
          }
          return sb.toString();
     }

     /*
     * Adds a node for the multiplier of this logic and passes the remainder
     * to the first accrue logic whose number of zeros fits its length.
     * */
     public void prepare4ConvertArab2English(long arabicNumber, Arab2EnglishNode parentNode) {
          long remainingNumber = arabicNumber;
          int thisNumber = (int) (remainingNumber/getBaseNumber());
          remainingNumber -= (getBaseNumber()*thisNumber);

          // create node for thisNumber
          Arab2EnglishNode thisNode = new Arab2EnglishNode(thisNumber, this, parentNode);
          parentNode.addNextVariation(thisNode);
          // Example: a remainder of 100 gives len 3. Only the first accrue logic in the manager's
          // list that has fewer zeros than len is used.
          int len = (remainingNumber+"").length();
          // If no logic fits, the remainder gets no node.
          for(AccrueNumberLogic anl:NumberLogicMan.getInstance().getAccrueNumberLogics()) {
               if(anl.getNumberOfZeros()<len) {
                    anl.prepare4ConvertArab2English(remainingNumber, thisNode);
                    break;
               }
          }
     }

     @Override
     public void doConvert(Arab2EnglishNode thisNode, StringBuilder prevAccumulatedValue,
         Collection<StringBuilder> newPathCollector) {
          // Writes the multiplier word and then this word, e.g. "two hundred ", and passes the
          // same builder to every child node.
          prevAccumulatedValue.append(NumberLogicMan.getInstance().getBasicNumberLogic(thisNode.getNumber()).getEnglish());
          prevAccumulatedValue.append(" ").append(getEnglish()).append(" ");
          for(Arab2EnglishNode nextNode:thisNode.getNextNodes()) {
               nextNode.getThisNodeLogic().doConvert(nextNode, prevAccumulatedValue, newPathCollector);
          }
     }
}
