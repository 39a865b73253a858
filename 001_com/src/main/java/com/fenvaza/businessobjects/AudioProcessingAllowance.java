/*
 * Serializable quota record: allowed and used audio minutes, used and allowed message counts, an
 * optional cap on single audio length, and public and internal comments. Remaining minutes come
 * from an explicit override when one is set, otherwise from allowed minus used, floored at zero.
 * The description string is also what getMatchingPircingPlan and isFreeTierPlan compare against
 * QuavibexPricingPlans names.
 */
package com.fenvaza.businessobjects;

import com.fenvaza.businessobjects.authorization.AuthorizationFunction;
import com.fenvaza.businessobjects.authorization.QuavibexPricingPlans;
import com.fenvaza.util.StringUtil;

import java.io.Serializable;

public class AudioProcessingAllowance implements Serializable
{
	/**
	 * One shared instance with 1,000,000 allowed minutes, nothing used, no messages and no
	 * description.
	 */
	public static final AudioProcessingAllowance BLANK_ALLOWANCE = new AudioProcessingAllowance(
			AuthorizationFunction.AudioProcessingMinutesBlankAllowance, 1000000, 0, 0 );

	private static final long serialVersionUID = -3251606191902977577L;

	private float							allowedAudioMinutes;
	private float							usedAudioMinutes;
	private AuthorizationFunction			authorizationFunction;
	private String							description;
	private String							comment;

	private String							internalComment;

	/**
	 * Null means getUnusedAudioMinutes derives the value from allowed minus used; a non-null value
	 * is returned as is.
	 */
	private Float							unusedAudioMinutes;
	private boolean							trialMinutes;

	private long							usedMessageCount;

	/**
	 * Null when no message limit is set; a boxed Integer so that unset differs from zero.
	 */
	private Integer							allowedMessageCount;

	private Float							maxSingleAudioLenInMin;

	public AudioProcessingAllowance( AuthorizationFunction authorizationFunction,
			float allowedAudioMinuteInMinutes, float usedAudioMinutesInMinutes, long usedMessageCount )
	{
		this( authorizationFunction, null, allowedAudioMinuteInMinutes, usedAudioMinutesInMinutes, usedMessageCount );
	}

	public AudioProcessingAllowance( AuthorizationFunction authorizationFunction, String description,
			float allowedAudioMinuteInMinutes, float usedAudioMinutesInMinutes, long usedMessageCount )
	{
		this.authorizationFunction = authorizationFunction;
		this.description = description;
		this.allowedAudioMinutes = allowedAudioMinuteInMinutes;
		this.usedAudioMinutes = usedAudioMinutesInMinutes;
		this.usedMessageCount = usedMessageCount;
	}

	/**
	 * Copies every field except unusedAudioMinutes, so the clone's remaining minutes are computed
	 * from allowed minus used even when the source has an override.
	 */
	@Override
	public AudioProcessingAllowance clone()
	{
		AudioProcessingAllowance apa = new AudioProcessingAllowance( authorizationFunction,
				allowedAudioMinutes, usedAudioMinutes, usedMessageCount );
		apa.description = description;
		apa.comment = comment;
		apa.internalComment = internalComment;
		apa.trialMinutes = trialMinutes;
		apa.usedMessageCount = usedMessageCount;
		apa.allowedMessageCount = allowedMessageCount;
		apa.maxSingleAudioLenInMin = maxSingleAudioLenInMin;
		return apa;
	}

	/**
	 * Returns the first plan whose name equals the description exactly, or null when none matches.
	 */
	public QuavibexPricingPlans getMatchingPircingPlan()
	{
		for ( QuavibexPricingPlans p : QuavibexPricingPlans.values() )
		{
			if ( p.getName().equals( description ) )
			{
				return p;
			}
		}

		return null;
	}

	public float getAllowedAudioMinutes()
	{
		return allowedAudioMinutes;
	}

	public float getUsedAudioMinutes()
	{
		return usedAudioMinutes;
	}

	public void setUsedAudioMinutes( float usedAudioMinutesInMinutes )
	{
		this.usedAudioMinutes = usedAudioMinutesInMinutes;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}

	public AuthorizationFunction getAuthorizationFunction()
	{
		return authorizationFunction;
	}

	public void setAuthorizationFunction( AuthorizationFunction authorizationFunction )
	{
		this.authorizationFunction = authorizationFunction;
	}

	@Override
	public String toString()
	{
		return "AudioProcessingAllowance: auth function: " + authorizationFunction + ", description: " + description +
				", allowedAudioMinuteInMinutes=" + allowedAudioMinutes + ", usedAudioMinutesInMinutes=" + usedAudioMinutes
				+ ", unused minutes=" + unusedAudioMinutes + ", comment=" + comment + ", comment2=" +
				internalComment;
	}

	/**
	 * Example: allowed 60 and used 75 gives -15, which is floored to 0; with an override of 10 the
	 * result is 10 whatever the two counts are.
	 */
	public float getUnusedAudioMinutes()
	{
		if ( unusedAudioMinutes != null ) return unusedAudioMinutes;

		float f = allowedAudioMinutes - usedAudioMinutes;
		if ( f > 0 ) { return f; }
		return 0;
	}

	public void setUnusedAudioMinutes( Float f )
	{
		this.unusedAudioMinutes = f;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	/**
	 * True only when the description equals the PERSONAL or TRIAL plan name.
	 */
	public boolean isFreeTierPlan()
	{
		if ( QuavibexPricingPlans.PERSONAL.getName().equals( getDescription() ) ||
				QuavibexPricingPlans.TRIAL.getName().equals( getDescription() ) )
			return true;

		return false;
	}

	/**
	 * Counts a length as unlimited only above 59,994,000,000 ms, which is 999,900 minutes.
	 */
	public static boolean isUnlimitedMinutes( long audioLenInMS )
	{
		return audioLenInMS > 59994000000L;
	}

	public void setTrialMinutes( boolean trialMinutes )
	{
		this.trialMinutes = trialMinutes;
	}

	public boolean isTrialMinutes()
	{
		return trialMinutes;
	}

	public Integer getAllowedMessageCount()
	{
		return allowedMessageCount;
	}

	public void setAllowedMessageCount( Integer allowedMessageCount )
	{
		this.allowedMessageCount = allowedMessageCount;
	}

	public long getUsedMessageCount()
	{
		return usedMessageCount;
	}

	public void setUsedMessageCount( long usedMessageCount )
	{
		this.usedMessageCount = usedMessageCount;
	}

	public Float getMaxSingleAudioLenInMin()
	{
		return maxSingleAudioLenInMin;
	}

	public void setMaxSingleAudioLenInMin( Float maxSingleAudioLenInMin )
	{
		this.maxSingleAudioLenInMin = maxSingleAudioLenInMin;
	}

	public String getInternalComment()
	{
		return internalComment;
	}

	/**
	 * Returns this so calls can be chained.
	 */
	public AudioProcessingAllowance setInternalComment( String internalComment )
	{
		this.internalComment = internalComment;
		return this;
	}

	/**
	 * An empty current comment is replaced outright; otherwise the new text goes on a new line, so
	 * "a" then "b" gives "a\nb".
	 */
	public AudioProcessingAllowance appendInternalComment( String internalComment )
	{
		if ( StringUtil.getInstance().isEmpty( this.internalComment ) )
		{
			this.internalComment = internalComment;
		}
		else
		{
			this.internalComment = this.internalComment + "\n" + internalComment;
		}
		return this;
	}
}
