/*
 * Highlighter fragmenter that splits text only at tokens beginning with the start tag, tracking
 * token position from position increments and comparing the scorer's fragment score between start
 * tags. start resets the counters and binds the stream's term and position attributes, so it must
 * run before isNewFragment reads them.
 */
package com.fenvaza.index;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;
import org.apache.lucene.search.highlight.Fragmenter;
import org.apache.lucene.search.highlight.QueryScorer;

public class AudioIndexFragmenter implements Fragmenter {
  
  private int position = -1;
  private int lastPosition = -1;
  private float prevScore=0;
  
  private QueryScorer queryScorer ;
  private TermAttribute termAtt;
  private PositionIncrementAttribute posIncAtt;
  
  public  AudioIndexFragmenter(QueryScorer queryScorer ){
    this.queryScorer = queryScorer;
  }
  
  static int MAX_ALLOWED_LENGTH=50;
  private static String FRAG_START_TAG = "<start>";
  /**
   * A start tag opens a new fragment when the score is unchanged since the last start tag, or when
   * more than MAX_ALLOWED_LENGTH positions have passed; e.g. lastPosition 10 and a tag at 70 give
   * 60 > 50, so it returns true and lastPosition becomes 70.
   */
  public boolean isNewFragment(){
    position += posIncAtt.getPositionIncrement();
    float score = queryScorer.getFragmentScore();
    String word = termAtt.term();
    /*
    * A new fragment starts at a start tag when the score has not changed
    * or the fragment has grown longer than MAX_ALLOWED_LENGTH
    */
    if ( word.startsWith( FRAG_START_TAG ) &&
      (( score == prevScore ) || ( position - lastPosition > MAX_ALLOWED_LENGTH ))) {
      prevScore = 0;
      lastPosition = position;
      return true;
    } else if ( word.startsWith( FRAG_START_TAG )) {
      // A start tag that does not split only records the score for the next comparison.
      prevScore = score;
    }
    return false;
  }
  
  public void start(String originalText, TokenStream tokenStream) {
    position = -1;
    lastPosition = -1;
    prevScore = 0;
    termAtt = tokenStream.addAttribute(TermAttribute.class);
    posIncAtt = tokenStream.addAttribute(PositionIncrementAttribute.class);
  }
  
}
