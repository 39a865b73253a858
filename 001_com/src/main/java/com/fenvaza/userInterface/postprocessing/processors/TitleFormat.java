/*
 * Holds, for one title, the most paragraph breaks seen before and after it, and wraps a unit so
 * that those breaks appear around it. increaseBefore and increaseAfter keep the largest count
 * given rather than a sum. doProcess turns the two counts into paragraph marks around the wrapped
 * unit.
 */
package com.fenvaza.userInterface.postprocessing.processors;

import com.fenvaza.businessobjects.decodingresults.PuncationMark;
import com.fenvaza.businessobjects.decodingresults.RepresentedUnits;
import com.fenvaza.businessobjects.decodingresults.TranscriptionUnitBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * the format formatting of a title
 *
 */
class TitleFormat implements Serializable {
	private String title;

	/** new line before */
	private int newLineBefore;

	/** new line after, not including the title itself */
	private int newLineAfter;

	public TitleFormat(String title) {
		this.title = title;
	}

	public void increaseBefore(int i) {
		if(this.newLineBefore < i){
			this.newLineBefore = i;
		}
	}
	
	public void increaseAfter(int i) {
		if(this.newLineAfter < i){
			this.newLineAfter = i;
		}
	}
	
	public TranscriptionUnitBase doProcess(TranscriptionUnitBase tub) {
		final ArrayList<PuncationMark> preMarks = new ArrayList<PuncationMark>();
		for (int i = 0; i < newLineBefore; i++) {
			preMarks.add(PuncationMark.paragraph);
		}
		final ArrayList<PuncationMark> postMarks = new ArrayList<PuncationMark>();
		for (int i = 0; i < newLineAfter; i++) {
			postMarks.add(PuncationMark.paragraph);
		}
		// A titleLine mark is added only when at least one break was recorded. For example, before
		// 2 and after 1 give two paragraph marks ahead of the unit, and a paragraph mark plus
		// titleLine after it. With both counts at zero, no marks are added.
		if (preMarks.size() > 0 || postMarks.size() > 0) {
			postMarks.add(PuncationMark.titleLine);
		}

		return new RepresentedUnits(tub) {
			@Override
			public String getText() {
				return tub.getText();
			}

			@Override
			public List<PuncationMark> getPuncationMarkAfter() {
				List<PuncationMark> ll = super.getPuncationMarkAfter();
				ll.addAll(postMarks);
				return ll;
			}

			@Override
			public List<PuncationMark> getPuncationMarkBefore() {
				List<PuncationMark> ll = super.getPuncationMarkBefore();
				// Inserting at index 0 puts the paragraph breaks ahead of any marks the unit
				// already carries before it.
				ll.addAll(0, preMarks);
				return ll;
			}
		};
	}
	
	
}
