package com.fenvaza.util;

import java.security.SecureRandom;
import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * some common utilities
 *
 */
public class RandomStringGenerator {
	private static final Logger logger = Logger.getLogger(RandomStringGenerator.class);
	private static final String[] RANDOM_CHARS = new String[]{"0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"};//chars to use, will pick one by one.
	private static final String[] HEX_CHARS = new String[]{"0123456789ABCDEF"};//chars to use, will pick one by one.
	
	private static final String BORDER_SAFE = "23456789abcdefghijklmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ";//no 0, 1, o, I, O
	private static final String ID_CHARS="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";//for varible names
	private static final SecureRandom myRandom = new SecureRandom();
	public static String generate(){//8 character inlucding numbers and capitals
		return generate(8);
	}
	/**
	 * 
	 * @param len, length of the random string to return
	 * @return a random string, which might include chars 0,1,i,o.
	 */
	public static String generate(int len){
		return generate(len, RANDOM_CHARS);
	}
	public static String generateHex(int len){
		return generate(len, HEX_CHARS);
	}
    public static String generate(int len, String[] possibleValues){
		return generate(len, len, possibleValues, true);
	}
	public static String generate(int minLen, int maxLen, String[] possibleValues, boolean watchBorder){
		return generate(minLen, maxLen, possibleValues, watchBorder, null);
	}
    /**
     * The first character is a letter; border rules are off, but no two neighbouring characters
     * repeat.
     */
    public static String generateRandonJSONID(int len){//can be used as variable name
        return generate(len, len, RANDOM_CHARS, false, new ObjectCallBack2<String, StringBuilder, String>(){
            @Override
            public String get(String chars2Draw, StringBuilder sb) throws Exception {
                if(sb.length()==0){
                    //first letter must be [A-Za-z].
                    chars2Draw = ID_CHARS;
                }
                return chars2Draw;
            }
        });
    }
	public static String generate(int minLen, int maxLen, String[] possibleValues, boolean watchBorder, 
			ObjectCallBack2<String, StringBuilder, String> onCharsToDraw){
		HashSet<String> alreadyDraw = new HashSet<String>();
		char prevC = 0;
		StringBuilder sb = new StringBuilder();
		int len = minLen;
		
		// nextInt excludes its bound, so the length falls in [minLen, maxLen): minLen 4, maxLen 8
		// gives 4 to 7.
		len += maxLen > minLen ? myRandom.nextInt(maxLen-minLen) : 0;
		while(sb.length()< len){
			String chars2Draw = null;
			if(possibleValues.length==1)
				chars2Draw = possibleValues[0];
			else{
				// Each set is used once, in array order, before any is picked at random, so every
				// set appears if the string is long enough.
				do{//pick one set 1st
					for(String s : possibleValues){
						if(!alreadyDraw.contains(s)){
							chars2Draw = s;
							break;
						}
					}
					if(chars2Draw==null){
						int index =  myRandom.nextInt(possibleValues.length);
						chars2Draw = possibleValues[index];
					}
					alreadyDraw.add(chars2Draw);
					if(watchBorder){
						// At the first and last position, a set with no BORDER_SAFE character is
						// dropped and the pick repeats.
						if(sb.length()==0 ||sb.length()== len-1){
							boolean hasBorderSafeChar = false;
							for(int i=0;i<chars2Draw.length();i++){
								if(BORDER_SAFE.contains(chars2Draw.subSequence(i, i+1))){
									hasBorderSafeChar = true;
									break;
								}
							}
							if(!hasBorderSafeChar){
								chars2Draw = null;//skip this one
								continue;
							}
						}
					}
					break;
				}while(true);
			}
			if(chars2Draw.length()==0) continue;
            if(onCharsToDraw!=null){
                try{
                    // The callback may replace the set for this position, given the string built
                    // so far.
                    chars2Draw = onCharsToDraw.get(chars2Draw, sb);
                }catch(Exception e){
                    throw new RuntimeException(e);
                }
            }
			char c;
			int count = 0;
			int maxCount = 5000;
			while(true){
				if(chars2Draw.length()== 1){//no need to loop
					c = chars2Draw.charAt(0);
					break;
				}else{
					c = chars2Draw.charAt(myRandom.nextInt(chars2Draw.length()));
					// prevC is set here (and reset on a border rejection), so single-character sets
					// skip the no-repeat rule.
					if(c!= prevC){//do not allow 2 consecutive chars the same
						prevC = c;
						break;
					}else{
						if(++count > maxCount) 
							throw new RuntimeException("Too many loops! count="+count+", chars2Draw=|"
									+chars2Draw+"|, c=|"+c+"|, prevC=|"+prevC+"|");
						if(count> 100){
							logger.warn("Still in random int loop. count="+count+", chars2Draw=|"
									+chars2Draw+"|, c=|"+c+"|, prevC=|"+prevC+"|");
						}
					}
				}
			}
			if(watchBorder){
				if(sb.length()==0 ||sb.length()== len-1){
					// The rejected character is dropped from prevC, which goes back to the last
					// appended character, so the retry cannot repeat that one.
					if(!BORDER_SAFE.contains(c+"")){
						prevC = sb.length()==0 ? 0 : sb.charAt(sb.length()-1);
						continue;//get one more
					}
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
