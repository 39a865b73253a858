/*
 * Mutable audio event holding a position, its person and a key string; all three are set in the
 * constructor and can be replaced by setters.
 */
package com.fenvaza.businessobjects;

public class AudioBookmark implements AudioEvent
{
	private long			pos;
	private PersonBO		personBO;
	private String	keyUsed;

	public AudioBookmark(long pos, PersonBO personBO, String key_used )
	{
		this.pos = pos;
		this.personBO = personBO;
		this.keyUsed = key_used;
	}

	@Override
	public long getPos()
	{
		return pos;
	}

	public void setPos( long pos )
	{
		this.pos = pos;
	}

	@Override
	public PersonBO getPersonBO()
	{
		return personBO;
	}

	public void setPersonBO( PersonBO personBO )
	{
		this.personBO = personBO;
	}

	public String getKeyUsed()
	{
		return keyUsed;
	}

	public void setKeyUsed( String keyUsed )
	{
		this.keyUsed = keyUsed;
	}
}
