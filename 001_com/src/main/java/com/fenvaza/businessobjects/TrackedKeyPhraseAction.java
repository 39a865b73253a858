/*
 * Holds one action of a tracked key phrase: its type and a free-form data string, which
 * TrackedKeyPhrase.getActionData returns by type.
 */
package com.fenvaza.businessobjects;

import java.io.Serializable;

public class TrackedKeyPhraseAction implements Serializable
{

	private static final long serialVersionUID = 6786299536319201152L;

	/**
	 * Gson stores these by constant name, so renaming one breaks reading existing JSON.
	 */
	public enum KeyPhraseActionType {
		Highlight, CC, BCC

	}

	private KeyPhraseActionType action;

	private String data;

	public TrackedKeyPhraseAction()
	{
	}

	public TrackedKeyPhraseAction(KeyPhraseActionType action, String data)
	{
		this.action = action;
		this.data = data;
	}

	public KeyPhraseActionType getAction()
	{
		return action;
	}

	public void setAction(KeyPhraseActionType action)
	{
		this.action = action;
	}

	public String getData()
	{
		return data;
	}

	public void setData(String data)
	{
		this.data = data;
	}

}
