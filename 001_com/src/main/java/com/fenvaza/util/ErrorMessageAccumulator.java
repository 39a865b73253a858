/*
 * Collects structured error messages and plain info text in arrival order, then renders them as
 * aligned plain text or HTML. Structured messages go through addError, which merges a new message
 * into an equal one already held when combine accepts it, and otherwise appends it. The errors
 * list keeps output order, while errorMap indexes the messages for that lookup and must stay in
 * step with the list. Both renderers share one private toString that takes a formatter, so text
 * and HTML differ only in how lines, paragraphs and padding are wrapped.
 */
package com.fenvaza.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

class ErrorMessageAccumulator {

	/**
	 * Maps each message to itself, so an equal incoming message can find the instance already
	 * held.
	 */
	private HashMap<ErrorMessage, ErrorMessage> errorMap = new HashMap<ErrorMessage, ErrorMessage>();

	/**
	 * Holds ErrorMessage objects alongside any other object; the other objects are rendered and
	 * measured through their toString.
	 */
	private ArrayList <Object> errors = new ArrayList<Object> ();


	/**
	 * Starts true and turns false once any non-accumulateable message is added; nothing here
	 * resets it.
	 */
	private boolean accumulateable = true;





	public void addInfo(String info) {
		errors.add(info);
	}


	public void addError(String fileName, int lineNumber, String error, boolean criticalMsg) {

		ErrorMessage em = new ErrorMessage(new LineNumber(fileName, lineNumber), error, criticalMsg);

		addError(em);

	}


	public void clearPrevErrorBecauseOfIgnoredLine(String fileName, int lineNumber) {

		Set<Object> toRemove = new HashSet<Object>();

		for (Object error : errors) {

			if (error instanceof ErrorMessage) {

				ErrorMessage em = (ErrorMessage) error;

				// only messages left empty after purging the ignored line are dropped
				em.clearErrorWithinIgnoredLines(fileName, lineNumber);

				if (em.isEmpty()) {

					toRemove.add(em);

				}

			}

		}

		if (toRemove.size() > 0) {

			errors.removeAll(toRemove);

			// Removing by value through the values view deletes every key mapped to a dropped
			// message, which keeps the map and the list in step.
			errorMap.values().removeAll(toRemove);

		}

	}






	public void addError(Object o) {

		if (o instanceof ErrorMessage) {

			ErrorMessage em = (ErrorMessage) o;

			if (!em.isAccumulateable()) {

				accumulateable = false;

			}

			ErrorMessage existing = errorMap.get(em);

			if (existing != null) {

				// When combine returns true, the new message has been folded into the held one and
				// is not stored; otherwise it is appended and the map entry is repointed to it.
				if (existing.combine(em)) {

					return;

				}

			}

			errors.add(em);

			errorMap.put(em, em);

		} else {

			errors.add(o);

		}

	}


	// c1 += c2
	public void addErrors(ErrorMessageAccumulator ema) {

		// Each entry passes through addError, so the other accumulator's messages merge with equal
		// ones here and can clear this accumulateable flag.
		for (Object o : ema.errors) {

			addError(o);

		}


	}


	/**
	 * Total text length, using each message's own length and the toString length of each other
	 * entry.
	 */
	public long length() {

		long len = 0;

		for (Object o: errors) {

			if (o instanceof ErrorMessage) {

				ErrorMessage em = (ErrorMessage) o;

				len += em.length();

			} else {

				len += o.toString().length();

			}

		}

		return len;

	}


	public String toHtmlString() {

		return toString(new ToStringFormatter () {

			@Override
			public String wrap4Paragraph(String content) {
				return "<div>" + content + "</div>";
			}
			@Override
			public String wrap4Line(String content) {
				return "<div style='white-space: nowrap;'>" + content + "</div>";
			}
			@Override
			public String wrap4CriticalLine(String content) {
				return "<div style='color: red; white-space: nowrap;'>" + content + "</div>";
			}

			@Override
			public String space() {
				// Dots pad the columns because HTML collapses runs of spaces.
				return ".";
			}

		});

	}


	private String toString(ToStringFormatter formatter) {

		StringBuilder sb = new StringBuilder();

		// The first pass finds the largest base-message start and message length over all
		// messages, so every line is padded to the same columns.
		int maxBaseMsgStart = 0;
		int maxMsgLen  = 0;

		for (Object o: errors) {

			if (o instanceof ErrorMessage) {

				ErrorMessage em = (ErrorMessage) o;

				if (em.getBaseMsgStartedAt() > maxBaseMsgStart) {

					maxBaseMsgStart = em.getBaseMsgStartedAt();

				}

				if (em.getMsgLen() > maxMsgLen) {

					maxMsgLen = em.getMsgLen();

				}

			}

		}

		ErrorMessage prevMsg = null;
		for (Object o: errors) {

			if (o instanceof ErrorMessage) {

				ErrorMessage em = (ErrorMessage) o;

				// A file heading is written whenever the first file differs from the previous
				// message's. Info entries in between leave prevMsg unchanged, so the heading is
				// not repeated after them.
				if (prevMsg == null || !prevMsg.getFirstFile().equals(em.getFirstFile())) {

					sb.append(formatter.wrap4Paragraph(em.getFirstFile()));

				}
				prevMsg = em;

				sb.append(em.toHtmlString(maxBaseMsgStart, maxMsgLen, formatter));

			} else {

				sb.append(formatter.wrap4Paragraph(o.toString()));

			}

		}

		return sb.toString();

	}


	@Override
	public String toString() {

		return toString(
			new ToStringFormatter() {

				@Override
				public String wrap4Line(String content) {
					return wrap4Paragraph(content);
				}

				@Override
				public String wrap4Paragraph(String content) {
					return content + "\n";
				}

				@Override
				public String wrap4CriticalLine(String content) {
					return wrap4Paragraph(content);
				}

				@Override
				public String space() {
					return " ";
				}

			}
		);

	}


	public boolean isAccumulateable() {

		return accumulateable;

	}

}
