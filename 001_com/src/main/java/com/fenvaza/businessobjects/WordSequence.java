/*
 * Holds a start position and a length as package-visible int fields.
 */
package com.fenvaza.businessobjects;

class WordSequence {
    public WordSequence() {
        
    }
    
    int startPos;
    int len;
}
