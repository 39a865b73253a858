package com.fenvaza.businessobjects.decodingresults;

import com.fenvaza.businessobjects.ContactMethodBO;
import com.fenvaza.businessobjects.PersonBO;
import com.fenvaza.businessobjects.RecordingBO;
import com.fenvaza.businessobjects.TranscriptionTrunk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Builds trunks the way the recognizer fills them, for the transcript tests. */
public class Units {
	/** A trunk of speaker on rbo from "word@start-end word@start-end ...". */
	public static TranscriptionTrunk trunk(RecordingBO rbo, PersonBO speaker, String spec) {
		TranscriptionTrunk tt = new TranscriptionTrunk(speaker == null ? null : new ContactMethodBO(speaker), rbo);
		tt.setTranscriptionUnits(new ArrayList<TranscriptionUnitBase>());
		for (String w : spec.trim().split(" +")) {
			String[] p = w.split("[@-]");
			TranscriptionUnit tu = new TranscriptionUnit(tt);
			tu.setText(p[0]);
			tu.setOccurTimeInAudioFileInMS(Long.parseLong(p[1]));
			tu.setEndTimeInAudioFileInMS(Long.parseLong(p[2]));
			tt.addTranscriptionUnit(tu);
		}
		rbo.add(tt);
		return tt;
	}

	/** One trunk on a new recording; words without times are spaced 100 ms apart. */
	public static TranscriptionTrunk trunk(String words) {
		StringBuilder sb = new StringBuilder();
		long t = 100;
		for (String w : words.split(" ")) {
			sb.append(w).append('@').append(t).append('-').append(t + 80).append(' ');
			t += 100;
		}
		return trunk(new RecordingBO(null), new PersonBO(), sb.toString());
	}

	/** The text as getPresentableString writes it: marks after each word, paragraphs as new lines. */
	public static String render(TranscriptionUnitIterator it) {
		StringBuilder sb = new StringBuilder();
		while (it.hasNext()) {
			sb.append(it.next().getText());
			for (PuncationMark m : it.getFollowPunctationMarks()) {
				sb.append(m == PuncationMark.paragraph ? "\n" : m.getValue());
			}
			sb.append(' ');
		}
		return sb.toString().replace("\n ", "\n").replaceAll(" $", "");
	}

	public static List<String> texts(Iterator<? extends TranscriptionUnitBase> it) {
		List<String> l = new ArrayList<String>();
		while (it.hasNext()) {
			l.add(it.next().getText());
		}
		return l;
	}
}
