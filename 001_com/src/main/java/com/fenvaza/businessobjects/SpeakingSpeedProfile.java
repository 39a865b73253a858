/*
 * Supplies fixed and configured pause lengths for punctuation: comma, aggressive comma, sentence
 * and paragraph gaps, plus sentence and paragraph length targets. Impl is the only implementation
 * shown. Its no-argument constructor pulls the gaps from PCNGConfig, and the length targets are
 * mostly constants. DEFAULT is one shared Impl built that way.
 */
package com.fenvaza.businessobjects;

import com.fenvaza.util.PCNGConfig;

public interface SpeakingSpeedProfile {
	/**
	 * A static field of an interface is set once, when the interface is first initialized, so
	 * DEFAULT keeps whatever config values were present at that moment and later config changes do
	 * not reach it.
	 */
	public static final SpeakingSpeedProfile DEFAULT = new Impl();
	public long getAppressiveCommaGap();

	public long getCommaGap();

	public long getSentenceGap();

	public long getParagraphGap();
	
	public long getThresholdToBecomeAgreesive4CommaPauseInMilliSeconds();
	
	public long getMinSentenceLenInMilliSeconds();
	
	public long getIdealMaxLenOfSentenceInMilliSeconds();
	
	public long getIdealLength4ParagraphInMilliSeconds();

	public static class Impl implements SpeakingSpeedProfile{
		public Impl(){
			// The aggressive comma gap is derived as half the configured comma silence using
			// integer division: the 400 default gives 200, and a configured 401 also gives 200.
			this(PCNGConfig.getInstance().getConfigAsLong("pcng.punctuation.mark.comma.silence.default",400L)/2, 
					PCNGConfig.getInstance().getConfigAsLong("pcng.punctuation.mark.comma.silence.default",400L),
					PCNGConfig.getInstance().getConfigAsLong("pcng.punctuation.mark.sentence.silence.default",900L), 
					PCNGConfig.getInstance().getConfigAsLong("pcng.punctuation.mark.paragraph.silence.default",1500L));
		}
		
		/**
		 * Values are stored exactly as passed; nothing checks their order or sign, so a caller may
		 * pass an aggressive gap larger than the comma gap.
		 */
		public Impl(long agressiveCommaGap, long commaGap, long sentenceGap, long paragraphGap){
			this.appressiveCommaGap = agressiveCommaGap;
			this.commaGap = commaGap;
			this.sentenceGap = sentenceGap;
			this.paragraphGap = paragraphGap;
		}
		
		private long appressiveCommaGap;
		
		private long commaGap;
		
		private long sentenceGap;
		
		private long paragraphGap;
		
		/**
		 * Of the length targets only this minimum is a settable field; the ideal sentence length,
		 * aggressive-comma threshold and paragraph length below are constants no setter can
		 * change.
		 */
		private long minSentenceLenInMilliSeconds = 3000L;
		/**
		 * @return the appressiveCommaGap
		 */
		public long getAppressiveCommaGap() {
			return appressiveCommaGap;
		}

		/**
		 * @param agressiveCommaGap the appressiveCommaGap to set
		 */
		public void setAppressiveCommaGap(long agressiveCommaGap) {
			this.appressiveCommaGap = agressiveCommaGap;
		}

		/**
		 * @return the commaGap
		 */
		public long getCommaGap() {
			return commaGap;
		}

		/**
		 * @param commaGap the commaGap to set
		 */
		public void setCommaGap(long commaGap) {
			this.commaGap = commaGap;
		}

		/**
		 * @return the sentenceGap
		 */
		public long getSentenceGap() {
			return sentenceGap;
		}

		/**
		 * @param sentenceGap the sentenceGap to set
		 */
		public void setSentenceGap(long sentenceGap) {
			this.sentenceGap = sentenceGap;
		}

		/**
		 * @return the paragraphGap
		 */
		public long getParagraphGap() {
			return paragraphGap;
		}

		/**
		 * @param paragraphGap the paragraphGap to set
		 */
		public void setParagraphGap(long paragraphGap) {
			this.paragraphGap = paragraphGap;
		}

		@Override
		public long getMinSentenceLenInMilliSeconds() {
			return minSentenceLenInMilliSeconds;
		}

		public void setMinSentenceLenInMilliSeconds(long minSentenceLenInMilliSeconds) {
			this.minSentenceLenInMilliSeconds = minSentenceLenInMilliSeconds;
		}

		@Override
		public long getIdealMaxLenOfSentenceInMilliSeconds() {
			return 15000L;
		}

		@Override
		public long getThresholdToBecomeAgreesive4CommaPauseInMilliSeconds() {
			return 7000L;
		}

		@Override
		public long getIdealLength4ParagraphInMilliSeconds() {
			return 25000L;
		}
		
	}
}
