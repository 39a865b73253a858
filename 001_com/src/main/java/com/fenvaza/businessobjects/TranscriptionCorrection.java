/*
 * Defines a transcription unit that carries corrected text, its source, an audio locator, comments
 * and a speaker ID, plus the nested Impl that stores them. Impl fixes its confidence at the top of
 * both scales and passes its text unchanged to adaptation. The trunk is not held in the object:
 * Impl keeps only trunkId, and callers resolve it through a TranscriptionTrunkLocator, as
 * TranscriptionCorrections4User does.
 */
package com.fenvaza.businessobjects;

import com.fenvaza.businessobjects.decodingresults.TranscriptionUnitBase;
import com.fenvaza.businessobjects.decodingresults.TranscriptionUnitBaseImpl;
import com.fenvaza.businessobjects.faces.TrackableObject;
import com.fenvaza.resourceLocators.AudioResourceLocator;

import java.io.Serializable;

public interface TranscriptionCorrection extends TranscriptionUnitBase, TrackableObject
{

	public String getText4Adaptation();

	public CorrectionSource getCorrectionSource();

	public AudioResourceLocator getAudioSource();

	public String getComments();
	
	public long getAutoSpeakerId();

	public enum CorrectionSource
	{

		/**
		 * fromHuman is true for manual correction and forced alignment and false only for
		 * unsupervised training.
		 */
		MANUAL_CORRECTION(true), FORCE_ALIGNMENT(true), UNSUPERVISED_TRAINING(false);

		boolean fromHuman;

		public boolean isFromHuman()
		{
			return fromHuman;
		}

		private CorrectionSource(boolean fromHuman)
		{
			this.fromHuman = fromHuman;
		}

	}

	static public class Impl extends TranscriptionUnitBaseImpl implements TranscriptionCorrection
	{
		private static final long serialVersionUID = -1297465985619302308L;

		private long trunkId;
		private long trackingId;

		private CorrectionSource correctionSource;

		private AudioResourceLocator audioSource;

		private long autoSpeakerId;
		
		private String comments;
		
		public long getTrunkId()
		{
			return trunkId;
		}

		public void setTrunkId(long trunkId)
		{
			this.trunkId = trunkId;
		}

		public long getTrackingId()
		{
			return trackingId;
		}

		public void setTrackingId(long trackingId)
		{
			this.trackingId = trackingId;
		}

		@Override
		public String toString()
		{
			return super.toString() + " trackingId=" + trackingId + ", trunkId=" + this.trunkId + ", source=" + correctionSource;
		}

		/**
		 * Returns the fixed maximum, like getConfidence returning 1f, so a correction always ranks
		 * as fully certain.
		 */
		public int getConfidence_1_to_10()
		{
			return 10;
		}

		@Override
		public long getRecordingTrackingId()
		{
			return -1l;
		}

		/**
		 * Always null; use trunkId with a TranscriptionTrunkLocator instead.
		 */
		public TranscriptionTrunk getTrunkObjectIfAvailable()
		{
			return null;
		}

		@Override
		public float getConfidence()
		{
			return 1f;
		}

		@Override
		public String getText4Adaptation()
		{
			return getText();
		}

		public String getComments()
		{
			return comments;
		}

		public void setComments(String comments)
		{
			this.comments = comments;
		}

		public CorrectionSource getCorrectionSource()
		{
			return correctionSource;
		}

		public void setCorrectionSource(CorrectionSource correctionSource)
		{
			this.correctionSource = correctionSource;
		}

		public AudioResourceLocator getAudioSource()
		{
			return audioSource;
		}

		public void setAudioSource(AudioResourceLocator audioSource)
		{
			this.audioSource = audioSource;
		}

		public boolean isRawMachineResult()
		{
			return true;
		}

		@Override
		public long getAutoSpeakerId()
		{
			return autoSpeakerId;
		}

		public void setAutoSpeakerId(long autoSpeakerId)
		{
			this.autoSpeakerId = autoSpeakerId;
		}

		@Override
		public int getRepresentedBaseWords()
		{
			// Counts the pieces left after splitting on a single space: "a b" gives 2, "a  b"
			// gives 3 because of the empty piece, and empty text gives 1.
			return this.getText().split(" ").length;
		}

	}

	interface TranscriptionTrunkLocator extends Serializable
	{

		/**
		 * Throws whatever its implementation's lookup fails with; TranscriptionCorrections4User
		 * narrows this to no checked exception.
		 */
		TranscriptionTrunk getTrunk(long trunkId) throws Exception;
	}

}
