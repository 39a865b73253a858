/*
 * Passes the receiver each section that begins at a line fully matching the regex. Lines before
 * the first match are dropped, and one list is reused and cleared after each callback.
 */
package com.fenvaza.util;

import java.util.ArrayList;
import java.util.List;

public class ChunkedStringParser
{

	public void parse(String content, String regExSectionSpliter, CallBack2<List<String>> receiver) throws Exception
	{
		ArrayList<String> accu = null;

		for (String line : content.split("\n"))
		{
			if (line.matches(regExSectionSpliter))
			{
				if (accu == null)
					accu = new ArrayList<String>();

				if (accu.size() > 0)
				{
					receiver.onCallBack(accu);
					accu.clear();
				}
			}

			if (accu != null)
				accu.add(line);
		}

		if (accu != null && accu.size() > 0)
			receiver.onCallBack(accu);
	}
}
