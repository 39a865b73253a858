/*
 * Groups one speaker's transcription corrections with the trunks they point to, and also acts as
 * the trunk locator for them. Impl collects both through storeCorrection and storeTrunk. The
 * static Util walks the corrections to total their audio length and to gather the distinct source
 * keys of their trunks' recordings. Impl.toString builds on those results, equals and hashCode
 * build on toString, and subclasses supply createNew, which shallowClone uses.
 */
package com.fenvaza.businessobjects;

import com.fenvaza.decodeconfig.ProcessorInfo;
import com.fenvaza.resourceLocators.AudioStreamLocator;
import com.fenvaza.util.CallBack_WithException;
import com.fenvaza.util.StringUtil;
import com.fenvaza.util.TimeDisplayUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public interface TranscriptionCorrections4User extends Serializable, TranscriptionCorrection.TranscriptionTrunkLocator
{

	long getSubscriberId();

	long getAutoSpeakerId();

	Locale getLocale();

	List<TranscriptionCorrection> getTranscriptionCorrections();

	TranscriptionTrunk getTrunk(long trunkId);
	
	void storeAudioStreamLocator(ProcessorInfo processor) throws Exception;

	AudioStreamLocator getAudioSource(long correctionId, ProcessorInfo processor) throws Exception;

	Impl shallowClone();

	void visitOriginalRequiredResource(CallBack_WithException<String> callback) throws Exception;

	public static class Util
	{

		/**
		 * Sums end minus start for each correction, so spans of 1000–4000 ms and 5000–5500 ms
		 * total 3500; a null list gives 0.
		 */
		public static long getTotalLengthInMS(TranscriptionCorrections4User tc4u)
		{

			long l = 0;

			if (tc4u.getTranscriptionCorrections() != null)
				for (TranscriptionCorrection tc : tc4u.getTranscriptionCorrections())
					l += tc.getEndTimeInAudioFileInMS() - tc.getOccurTimeInAudioFileInMS();

			return l;
		}

		/**
		 * Returns the key only when exactly one distinct key exists; none or several give null.
		 */
		public static String getSourceKey(TranscriptionCorrections4User tc4u)
		{

			final Set<String> set = getSourceKeys(tc4u);

			if (set.size() == 1)
				return set.iterator().next();
			else
				return null;
		}

		public static Set<String> getSourceKeys(TranscriptionCorrections4User tc4u)
		{

			HashSet<String> sourceKeys = new HashSet<String>();

			for (TranscriptionCorrection tc : tc4u.getTranscriptionCorrections())
			{

				if (tc.getTrunkId() <= 0)
					// corrections without a trunk are skipped
					continue;

				// A trunk missing from the locator, or one whose recording has an empty key, adds
				// nothing.
				TranscriptionTrunk tt = tc4u.getTrunk(tc.getTrunkId());

				if (tt != null && !StringUtil.getInstance().isEmpty(tt.getRecordingBO().getSourceKey()))
					sourceKeys.add(tt.getRecordingBO().getSourceKey());

			}

			return sourceKeys;

		}

	}

	static public abstract class Impl implements TranscriptionCorrections4User
	{

		private long autoSpeakerId;

		private ArrayList<TranscriptionCorrection> corrections = new ArrayList<TranscriptionCorrection>();

		/**
		 * Keyed by each trunk's tracking ID, so storing a second trunk with the same ID replaces
		 * the first.
		 */
		private HashMap<Long, TranscriptionTrunk> trunks = new HashMap<Long, TranscriptionTrunk>();

		private Locale locale;

		public Impl(long autoSpeakerId, Locale locale)
		{
			this.autoSpeakerId = autoSpeakerId;
			this.locale = locale;
		}

		public List<TranscriptionCorrection> getTranscriptionCorrections()
		{
			return corrections;
		}

		public TranscriptionTrunk getTrunk(long trunkId)
		{
			return trunks.get(trunkId);
		}

		public Set<Long> getTrunkIds()
		{
			// Returns the map's live key view, so removing an ID from it removes the trunk.
			return trunks.keySet();
		}

		public void storeCorrection(TranscriptionCorrection tc)
		{
			corrections.add(tc);
		}

		public void storeTrunk(TranscriptionTrunk trunk)
		{
			trunks.put(trunk.getTrackingId(), trunk);
		}

		public long getAutoSpeakerId()
		{
			return autoSpeakerId;
		}

		public Locale getLocale()
		{
			return locale;
		}

		public void setLocale(Locale locale)
		{
			this.locale = locale;
		}

		/**
		 * The copy shares this object's list and map, so later storeCorrection or storeTrunk calls
		 * show up in both; autoSpeakerId and locale come from whatever createNew sets.
		 */
		public Impl shallowClone()
		{
			Impl newObj = createNew();

			newObj.corrections = corrections;
			newObj.trunks = trunks;

			return newObj;
		}

		protected abstract Impl createNew();

		@Override
		public long getSubscriberId()
		{

			// Reads the subscriber of the first trunk in HashMap order, which is unspecified, and
			// returns 0 when no trunk is stored.
			Iterator<TranscriptionTrunk> iterator = trunks.values().iterator();

			if (iterator.hasNext())
			{
				TranscriptionTrunk tt = iterator.next();
				return tt.getRecordingBO().getSubscriberBO().getTrackingId();
			}
			else
			{
				return 0;
			}
		}

		@Override
		public String toString()
		{

			StringBuilder sb = new StringBuilder();

			sb.append("Acoustic Adaptation Data for subscriber ").append(this.getSubscriberId()).append(": ");
			sb.append("SourceKey ").append(Util.getSourceKey(this)).append(", --- ");
			sb.append(this.corrections.size()).append(" corrections, ");
			sb.append(TimeDisplayUtil.toLengthString4Debug(Util.getTotalLengthInMS(this)));

			return sb.toString();
		}

		@Override
		public boolean equals(Object obj)
		{
			// Equality compares toString output, so two objects with the same subscriber, source
			// key, correction count and total length are equal even when their corrections differ;
			// hashCode stays consistent because it hashes the same string.
			if (obj instanceof TranscriptionCorrections4User)
				return toString().equals(obj.toString());
			else
				return super.equals(obj);
		}

		@Override
		public int hashCode()
		{
			return toString().hashCode();
		}

	}

}
