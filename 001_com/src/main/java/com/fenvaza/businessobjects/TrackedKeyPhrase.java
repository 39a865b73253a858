/*
 * Maps one tracked key phrase, its matching email and a list of typed actions to and from JSON
 * with Gson. from(String) parses the JSON, toString writes the same JSON back, and
 * from(SubscriberData) parses that object's data value, so both directions depend on the field
 * names here and in TrackedKeyPhraseAction. getActionData then looks up one action's data by type.
 */
package com.fenvaza.businessobjects;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * JSON object stored in SubscriberData for tracking key phrases.
 */
/* ---------------------------------------------------- */
public class TrackedKeyPhrase implements Serializable
{ /* ---------------------------------------------------- */

	private static final long serialVersionUID = -7946755574918133461L;

	private String matchEmail;

	private String phrase;

	/**
	 * Gson builds the object through the no-argument constructor, so this empty list survives when
	 * the JSON has no actions field.
	 */
	private ArrayList<TrackedKeyPhraseAction> actions = new ArrayList<TrackedKeyPhraseAction>();

	public TrackedKeyPhrase()
	{
	}

	/* ---------------------------------------------------- */
	public static TrackedKeyPhrase from(SubscriberData sd)
	{ /* ---------------------------------------------------- */
		return from(sd.getDataValue());
	}

	/* ---------------------------------------------------- */
	public static TrackedKeyPhrase from(String s)
	{ /* ---------------------------------------------------- */
		// Creates a new Gson on each call; malformed JSON raises JsonSyntaxException instead of
		// returning a default object.
		return new Gson().fromJson(s, TrackedKeyPhrase.class);
	}

	// --------------------------------------------------------
	public String getMatchEmail()
	{ // --------------------------------------------------------
		return matchEmail;
	}

	// --------------------------------------------------------
	public void setMatchEmail(String matchEmail)
	{ // --------------------------------------------------------
		this.matchEmail = matchEmail;
	}

	// --------------------------------------------------------
	public String getPhrase()
	{ // --------------------------------------------------------
		return phrase;
	}

	// --------------------------------------------------------
	public void setPhrase(String phrase)
	{ // --------------------------------------------------------
		this.phrase = phrase;
	}

	// --------------------------------------------------------
	public ArrayList<TrackedKeyPhraseAction> getActions()
	{ // --------------------------------------------------------
		return actions;
	}

	// --------------------------------------------------------
	public void setActions(ArrayList<TrackedKeyPhraseAction> actions)
	{ // --------------------------------------------------------
		this.actions = actions;
	}

	/* ---------------------------------------------------- */
	@Override
	public String toString()
	{ /* ---------------------------------------------------- */
		// Returns JSON rather than a readable summary, so the output can be passed straight back
		// into from(String).
		return new Gson().toJson(this);
	}

	/* ---------------------------------------------------- */
	public String getActionData(TrackedKeyPhraseAction.KeyPhraseActionType actionType)
	{ /* ---------------------------------------------------- */

		// Linear scan that returns the first matching action's data, so later actions of the same
		// type are ignored; null means no match or an empty list, but it also means a match whose
		// data is null.
		for (TrackedKeyPhraseAction action : actions)
		{
			if (action.getAction().equals(actionType))
				return action.getData();

		}

		return null;
	}

}
