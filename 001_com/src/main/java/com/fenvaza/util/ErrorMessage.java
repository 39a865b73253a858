/*
 * Groups repeated log error lines: two messages are equal when their text after a leading
 * bracketed upper-case tag matches, so combine folds one message's locations into another. Each
 * instance keeps the locations where it occurred and renders one aligned line listing the repeats;
 * width helpers give the caller the padding targets.
 */
package com.fenvaza.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ErrorMessage {
	
	/**
	 * Group 1 is everything through " [TAG] ", group 2 the rest; e.g. "x [ERROR] boom" gives lead
	 * "x [ERROR] " and base "boom". Untagged lines leave both null.
	 */
	private static final Pattern errorLinePattern = Pattern.compile("^(.* \\[[A-Z]+\\] )(.*)$");
	
	private ArrayList<LineNumber> lineNumbers = new ArrayList<LineNumber>();
	private String msg;
	private String msgLead;
	private String baseMsg;
	
	private boolean criticalMsg;

	public ErrorMessage(LineNumber lineNumber, String msg, boolean criticalMsg) {
		this.lineNumbers.add(lineNumber);
		this.msg = msg;
		this.criticalMsg = criticalMsg;

		Matcher matcher = errorLinePattern.matcher(msg);
		if (matcher.matches()) 
		{
			this.msgLead = matcher.group(1);
			this.baseMsg = matcher.group(2);
		}
	}

	public boolean combine(ErrorMessage other) {
		if (this.equals(other)) 
		{
			// Keeps this message's text and appends all of the other's locations after its own.
			lineNumbers.addAll(other.lineNumbers);
			return true;
		} 
		return false;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ErrorMessage) 
		{
			ErrorMessage other = (ErrorMessage)obj;
			// Equality uses the base message when this side has one, else the full text.
			if (baseMsg != null)
			{
				if (baseMsg.equals(other.baseMsg))
				{
					return true;
				}
			}
			return msg.equals(other.msg);
		} 
		else 
		{
			return super.equals(obj);
		}
	}

	@Override
	public int hashCode() {
		if (baseMsg != null)
		{
			return baseMsg.hashCode();
		}
		return msg.hashCode();
	}
	
	private String getPrintLineStart()
	{
		return "Line " + lineNumbers.get(0).lineNumber + ": ";
	}
	
	public String toHtmlString(int maxBaseMsgStart, int maxMsgLen, ToStringFormatter formatter) {
		StringBuilder sb = new StringBuilder();
		sb.append(getPrintLineStart());
		
		if (msgLead != null)
			sb.append(msgLead);
		// Pads so base messages of all lines start at maxBaseMsgStart.
		for (int pad = sb.length(); pad < maxBaseMsgStart; pad++)
			sb.append(formatter.space());
		
		if (baseMsg == null)
			sb.append(msg);
		else
			sb.append(baseMsg);
		
		if (lineNumbers.size() > 1) 
		{
			LineNumber prevLineNumber = null;
			while(sb.length() < maxMsgLen)
				sb.append(formatter.space());
			sb.append(" -- ");
			sb.append("repeated ").append(lineNumbers.size() - 1).append(" times: line ");
			prevLineNumber = lineNumbers.get(0);
			for (int i = 1; i < lineNumbers.size(); i++) 
			{
				LineNumber number = lineNumbers.get(i);
				if (!number.file.equals(prevLineNumber.file))
				{
					 sb.append(number.file).append("-");
				}
				sb.append(number.lineNumber).append(", ");
				prevLineNumber = number;
			}			
		}
		if (criticalMsg)
		{
			return formatter.wrap4CriticalLine(sb.toString());
		}
		else
		{
			return formatter.wrap4Line(sb.toString());
		}
	}

	public String getFirstFile() {
		return this.lineNumbers.get(0).file;
	}

	public int length() {
		// A 40-character message seen 3 times weighs 120.
		return this.msg.length() * this.lineNumbers.size();
	}

	public int getBaseMsgStartedAt() {
		if (msgLead == null)
			return 0;
		return getPrintLineStart().length() + this.msgLead.length();
	}

	public int getMsgLen() {
		return this.msg.length() + this.getPrintLineStart().length();
	}

	public boolean isAccumulateable() {
		return !this.msg.contains("No-Accumulation: Error: ");
	}

	public void clearErrorWithinIgnoredLines(String file, int lineNumber) {
		
		HashSet<LineNumber> toRemove = new HashSet<LineNumber>();
		for (LineNumber number : lineNumbers)
		{
			// Drops locations in the same file within 19 lines either side; isEmpty then tells
			// whether any occurrence remains.
			if (number.file.equals(file) && Math.abs(number.lineNumber - lineNumber) < 20)
			{
				toRemove.add(number);
			}
		}
		
		if (toRemove.size() > 0)
		{
			this.lineNumbers.removeAll(toRemove);
		}
	}

	public boolean isEmpty() {
		return this.lineNumbers.size() == 0;
	}

}
