/*
 * Orders audio events by ascending position, comparing with < and > so large long positions cannot
 * overflow the way a subtraction could.
 */
package com.fenvaza.businessobjects;

import java.io.Serializable;
import java.util.Comparator;

class AudioEventComparator implements Comparator< AudioEvent >, Serializable
{
	@Override
	public int compare( AudioEvent o1, AudioEvent o2 )
	{
		if ( o1.getPos() < o2.getPos() )
		{
			return - 1;
		}
		else if ( o1.getPos() > o2.getPos() )
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}
}
