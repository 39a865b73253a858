/*
 * Keeps the ordered list of transcription units for one trunk, plus two transient indexes: a set
 * behind contains and a map from text keys to the units carrying them. apply splices a correction
 * into the time-ordered list, replacing the units it overlaps and updating both indexes, while
 * addTranscriptionUnit indexes a unit by its whole text. append, setTranscriptionUnits and
 * clearWords change the list without touching the indexes. sortUnitsByTime, filterWords,
 * mergeSameConsecutiveWords and forceSqueezeTime rewrite the list in place, often by wrapping
 * units in Delegate subclasses that override their timing.
 */
package com.fenvaza.businessobjects;

import com.fenvaza.businessobjects.decodingresults.Delegate;
import com.fenvaza.businessobjects.decodingresults.TranscriptionFilter;
import com.fenvaza.businessobjects.decodingresults.TranscriptionUnit;
import com.fenvaza.businessobjects.decodingresults.TranscriptionUnitBase;
import com.fenvaza.businessobjects.decodingresults.TranscriptionUnitsProvider;
import com.fenvaza.recognizer.results.RecognitionResultToken;
import com.fenvaza.util.LazyLoadHelper;
import com.fenvaza.util.StringUtil;
import com.fenvaza.util.transcriptionstorage.KaldiUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public abstract class AbstractTranscriptionTrunk extends AbstractBO implements TranscriptionTrunkFace, TranscriptionUnitsProvider
{
	private static final long serialVersionUID = -6415724724882355405L;

	private String trunkName;

	private List< TranscriptionUnitBase > transcriptionUnits;

	private List< Collection< RecognitionResultToken > > nbestResults;
	/**
	 * Key is a text token and value is the units indexed under it: apply keys by each space- or
	 * comma-separated token, makeUnitHash by the full text; transient, so it is not written by
	 * serialization.
	 */
	private transient Hashtable< String, List< TranscriptionUnitBase > > unitsHash =
			new Hashtable< String, List< TranscriptionUnitBase > >();

	/**
	 * Set behind contains; transient like unitsHash, so it starts empty after deserialization.
	 */
	private transient HashSet< TranscriptionUnitBase > fastLookup = new HashSet< TranscriptionUnitBase >();

	/**
	 * Builds a new ArrayList of oldT's units and new top-level copies of both indexes, but the
	 * per-token lists inside unitsHash are the same list objects as oldT's; nothing is copied when
	 * oldT has no unit list.
	 */
	protected void copy(AbstractTranscriptionTrunk oldT)
	{
		super.copy( oldT );
		if ( oldT.transcriptionUnits != null )
		{
			transcriptionUnits = new ArrayList< TranscriptionUnitBase >();
			transcriptionUnits.addAll( oldT.get_load_transcription_units() );
			unitsHash = new Hashtable< String, List< TranscriptionUnitBase > >( oldT.unitsHash );
			fastLookup = new HashSet< TranscriptionUnitBase >( oldT.fastLookup );
		}
	}

	private void writeObject( ObjectOutputStream out ) throws IOException
	{
		out.defaultWriteObject();
	}

	/**
	 * The transient indexes would be null after default deserialization, making apply and contains
	 * throw NullPointerException; they are re-created empty, so contains is false and
	 * getUnitsMatch is null until units are indexed again.
	 */
	private void readObject( ObjectInputStream in ) throws IOException,
			ClassNotFoundException
	{
		in.defaultReadObject();
		unitsHash = new Hashtable< String, List< TranscriptionUnitBase > >();
		fastLookup = new HashSet< TranscriptionUnitBase >();
	}

	/**
	 * When the list is a LazyLoadHelper.LazyLoadObject proxy, swaps in the real list it wraps so
	 * later calls work on that list directly.
	 */
	public void force_load_transcription_units()
	{
		get_load_transcription_units();
		if ( transcriptionUnits instanceof LazyLoadHelper.LazyLoadObject )
		{
			transcriptionUnits = ( List< TranscriptionUnitBase > ) ( ( LazyLoadHelper.LazyLoadObject ) transcriptionUnits ).getLazyLoadedRealObject();
		}
	}

	/**
	 * A lazy proxy counts as possibly empty because its size is not known without loading;
	 * otherwise true only for a null or empty list.
	 */
	public boolean isMightBeEmpty()
	{
		if ( ! ( transcriptionUnits instanceof LazyLoadHelper.LazyLoadObject ) )
		{
			return transcriptionUnits == null ? true : transcriptionUnits.size() == 0;
		}
		else
		{
			return true;
		}
	}

	private List< TranscriptionUnitBase > get_load_transcription_units()
	{
		return transcriptionUnits;
	}

	public void setTranscriptionUnits( List< TranscriptionUnitBase > units )
	{
		this.transcriptionUnits = units;
	}

	/**
	 * startIndex is the first unit starting at or after the correction's start; the second scan
	 * stops at the first unit starting at or after the correction's end (excluded) or ending at or
	 * after it (included, hence i + 1).
	 */
	@Override
	public void apply( TranscriptionUnitBase correction )
	{
		fastLookup.add( correction );

		int startIndex = -1;
		for ( int i = 0; i < get_load_transcription_units().size(); i++ )
		{
			if ( get_load_transcription_units().get( i ).getOccurTimeInAudioFileInMS() >= correction.getOccurTimeInAudioFileInMS() )
			{
				startIndex = i;
				break;
			}
		}

		int endIndex = -1;
		for ( int i = ( startIndex >= 0 ? startIndex : 0 ); i < get_load_transcription_units().size(); i++ )
		{
			if ( get_load_transcription_units().get( i ).getOccurTimeInAudioFileInMS() >= correction.getEndTimeInAudioFileInMS() )
			{
				endIndex = i;
				break;
			}
			else if ( get_load_transcription_units().get( i ).getEndTimeInAudioFileInMS() >= correction.getEndTimeInAudioFileInMS() )
			{
				endIndex = i + 1;
				break;
			}
		}

		// Example: units 0-500, 500-1000, 1000-1500 and correction 500-1000 give startIndex 1 and
		// endIndex 2, so the middle unit is removed and the correction takes slot 1. If either
		// scan finds nothing, the correction is appended at the end instead.
		if ( startIndex >= 0 && endIndex > 0 )
		{
			for ( int i = 0; i < endIndex - startIndex; i++ )
			{
				TranscriptionUnitBase removed = get_load_transcription_units().remove( startIndex );
				fastLookup.remove( removed );
				removeFromUnitHash( removed );
			}

			get_load_transcription_units().add( startIndex, correction );
			fastLookup.add( correction );
		}
		else
		{
			get_load_transcription_units().add( correction );
		}

		// Indexes the correction under each token split on spaces and commas, so a correction "new
		// york" is found by getUnitsMatch for "new" and for "york".
		StringTokenizer st = new StringTokenizer( correction.getText(), " ," );
		while ( st.hasMoreTokens() )
		{
			String ss = st.nextToken();

			List< TranscriptionUnitBase > listUnits = unitsHash.get( ss );
			if ( listUnits == null )
			{
				listUnits = new ArrayList< TranscriptionUnitBase >();
				unitsHash.put( ss, listUnits );
			}
			listUnits.add( correction );
		}

	}

	/**
	 * Each list holding the unit is replaced by a copy without it rather than edited, so lists
	 * handed out earlier by getUnitsMatch keep their contents; a key whose list becomes empty is
	 * dropped through the iterator, which keeps iteration valid.
	 */
	private void removeFromUnitHash( TranscriptionUnitBase aUnit )
	{
		Iterator< Map.Entry< String, List< TranscriptionUnitBase > > > it = unitsHash.entrySet().iterator();
		while ( it.hasNext() )
		{
			Map.Entry< String, List< TranscriptionUnitBase > > e = it.next();
			if ( e.getValue().contains( aUnit ) )
			{
				List< TranscriptionUnitBase > rest = new ArrayList< TranscriptionUnitBase >( e.getValue() );
				rest.remove( aUnit );
				if ( rest.isEmpty() ) it.remove(); else e.setValue( rest );
			}
		}
	}

	/**
	 * Adds only to the list, so contains and getUnitsMatch will not see this unit.
	 */
	public void append( TranscriptionUnitBase correction )
	{
		get_load_transcription_units().add( correction );
	}

	@Override
	public void addTranscriptionUnit( TranscriptionUnit aUnit )
	{
		get_load_transcription_units().add( aUnit );
		fastLookup.add( aUnit );
		makeUnitHash( aUnit );
	}

	public void addTranscriptionUnit( int index, TranscriptionUnit aUnit )
	{
		get_load_transcription_units().add( index, aUnit );
		fastLookup.add( aUnit );
		makeUnitHash( aUnit );
	}

	/**
	 * Keys by the whole text, unlike apply: a unit "new york" is found only by the exact string
	 * "new york".
	 */
	private void makeUnitHash( TranscriptionUnitBase aUnit )
	{
		List< TranscriptionUnitBase > listUnits = unitsHash.get( aUnit.getText() );
		if ( listUnits == null )
		{
			listUnits = new ArrayList< TranscriptionUnitBase >();
			unitsHash.put( aUnit.getText(), listUnits );
		}
		listUnits.add( aUnit );
	}

	/**
	 * Never returns null; a null list becomes an immutable empty list, which callers must not
	 * modify.
	 */
	@Override
	public List< TranscriptionUnitBase > getTranscriptionUnits()
	{
		List< TranscriptionUnitBase > l = get_load_transcription_units();
		if ( l == null ) l = Collections.emptyList();
		return l;
	}

	public TranscriptionUnitBase getUnitAt( int index )
	{
		return get_load_transcription_units().get( index );
	}

	public boolean contains( TranscriptionUnitBase tub )
	{
		return fastLookup.contains( tub );
	}

	/**
	 * Exact-key lookup that returns the index's own list, not a copy, or null when no unit is
	 * indexed under aWord.
	 */
	public List< TranscriptionUnitBase > getUnitsMatch( String aWord )
	{
		if ( unitsHash.get( aWord ) != null )
		{
			System.out.println( "found " + aWord );
			return unitsHash.get( aWord );
		}

		return null;
	}

	/**
	 * Joins only units flagged as raw machine results, separated by single spaces and trimmed;
	 * other units are skipped.
	 */
	public String getPlainString()
	{
		StringBuffer sb = new StringBuffer();
		for ( TranscriptionUnitBase tub : get_load_transcription_units() )
		{
			if ( ! tub.isRawMachineResult() ) continue;
			String text = tub.getText();
			sb.append( text ).append( " " );
		}
		return sb.toString().trim();
	}

	public void clearWords()
	{
		if ( transcriptionUnits != null )
		{
			transcriptionUnits.clear();
		}
	}

	/**
	 * A negative start time marks a unit without timing, and one such unit makes the list
	 * unsortable; an empty list is sortable.
	 */
	@Override
	public boolean isSortable()
	{
		for ( TranscriptionUnitBase tub : get_load_transcription_units() )
		{
			if ( tub.getOccurTimeInAudioFileInMS() < 0 ) { return false; }
		}

		return true;
	}

	@Override
	public boolean sortUnitsByTime()
	{
		// A null list skips the check and falls through to return true without sorting.
		if ( get_load_transcription_units() != null && ! isSortable() )
			return false;

		get_load_transcription_units();
		if ( transcriptionUnits != null )
		{
			// Orders by start time, then by end time: units 100-400 and 100-300 sort as 100-300
			// first.
			Collections.sort( transcriptionUnits, new Comparator< TranscriptionUnitBase >()
			{

				@Override
				public int compare( TranscriptionUnitBase o1, TranscriptionUnitBase o2 )
				{
					long diff = o1.getOccurTimeInAudioFileInMS() - o2.getOccurTimeInAudioFileInMS();
					if ( diff < 0 )
						return - 1;
					else if ( diff == 0 )
						if ( o1.getEndTimeInAudioFileInMS() < o2.getEndTimeInAudioFileInMS() )
							return - 1;
						else if ( o1.getEndTimeInAudioFileInMS() == o2.getEndTimeInAudioFileInMS() )
							return 0;

					return 1;
				}
			} );

			// For each adjacent pair whose event types both prevent consecutive same events, the
			// earlier unit is removed, so such a run collapses to its last unit; the loop walks a
			// copy so removals don't disturb it.
			TranscriptionUnitBase prevTub = null;
			for ( TranscriptionUnitBase tub : new ArrayList< TranscriptionUnitBase >( transcriptionUnits ) )
			{
				if ( prevTub != null )
				{
					if ( tub.getSpeakEventType().isPreventConsecutiveSameEvents()
							&&
							prevTub.getSpeakEventType().isPreventConsecutiveSameEvents() )
					{
						transcriptionUnits.remove( prevTub );
					}
				}

				prevTub = tub;
			}
		}

		return true;
	}

	/**
	 * After a removal, i is stepped back so the unit that shifted into slot i is tested too.
	 */
	public void filterWords( TranscriptionFilter filter )
	{
		get_load_transcription_units();
		if ( transcriptionUnits != null )
		{
			for ( int i = 0; i < transcriptionUnits.size(); i++ )
			{
				if ( filter.shouldBeFiltered( transcriptionUnits.get( i ) ) )
				{
					transcriptionUnits.remove( i );
					i--;
				}
			}
		}
	}

	/**
	 * Adjacent units with equal text become one Delegate of the earlier unit spanning its start to
	 * the later unit's end, e.g. "yes" 100-300 and "yes" 300-600 become "yes" 100-600; stepping i
	 * back and keeping the merged unit as prevTUB lets a third repeat merge in as well.
	 */
	public void mergeSameConsecutiveWords()
	{
		get_load_transcription_units();
		if ( transcriptionUnits != null )
		{
			TranscriptionUnitBase prevTUB = null;
			for ( int i = 0; i < transcriptionUnits.size(); i++ )
			{
				TranscriptionUnitBase tub = transcriptionUnits.get( i );
				if ( prevTUB != null &&
						tub.getText().equals( prevTUB.getText() ) )
				{
					final long start = prevTUB.getOccurTimeInAudioFileInMS();
					final long end = tub.getEndTimeInAudioFileInMS();

					tub = new Delegate( prevTUB )
					{
						@Override
						public long getOccurTimeInAudioFileInMS()
						{
							return start;
						}

						@Override
						public long getEndTimeInAudioFileInMS()
						{
							return end;
						}
					};
					transcriptionUnits.set( i - 1, tub );
					transcriptionUnits.remove( i );
					i--;
				}
				prevTUB = tub;
			}
		}
	}

	/**
	 * Fills in negative start and end times so every unit gets timing, by wrapping untimed units
	 * in Delegates.
	 */
	public void forceSqueezeTime()
	{
		getTranscriptionUnits();
		if ( transcriptionUnits != null )
		{
			for ( int i = 0; i < transcriptionUnits.size(); i++ )
			{
				TranscriptionUnitBase tub = transcriptionUnits.get( i );
				// A missing start becomes 0 for the first unit, otherwise the previous unit's end,
				// read on each call through ptub; that unit may already be a Delegate fixed
				// earlier in this pass.
				if ( tub.getOccurTimeInAudioFileInMS() < 0 )
				{
					if ( i == 0 )
					{
						tub = new Delegate( tub )
						{
							@Override
							public long getOccurTimeInAudioFileInMS()
							{
								return 0;
							}
						};
					}
					else
					{
						final TranscriptionUnitBase ptub = transcriptionUnits.get( i - 1 );

						tub = new Delegate( tub )
						{
							@Override
							public long getOccurTimeInAudioFileInMS()
							{
								return ptub.getEndTimeInAudioFileInMS();
							}
						};
					}

					transcriptionUnits.set( i, tub );
				}

				// For a unit that is not last, scans forward to the first unit with a positive
				// start, summing base words of the untimed units on the way; with no such unit,
				// the anchor stays the last unit.
				if ( tub.getEndTimeInAudioFileInMS() < 0 )
				{
					if ( i != transcriptionUnits.size() - 1 )
					{
						TranscriptionUnitBase ptub = transcriptionUnits.get( transcriptionUnits.size() - 1 );
						int numberOfWordsWithoutTiming = tub.getRepresentedBaseWords();
						for ( int indexWhereHasTiming = i + 1; indexWhereHasTiming < transcriptionUnits.size(); indexWhereHasTiming++ )
						{
							TranscriptionUnitBase ptub1 = transcriptionUnits.get( indexWhereHasTiming );
							if ( ptub1.getOccurTimeInAudioFileInMS() > 0 )
							{
								ptub = ptub1;
								break;
							}

							numberOfWordsWithoutTiming += ptub1.getRepresentedBaseWords();
						}

						// The gap to the anchor is split in proportion to base words: start 1000,
						// one word, one more untimed word, anchor at 3000 gives 2000 * 1 / 2 =
						// 1000, so the end is 2000. A zero word total throws ArithmeticException.
						long totalLen = ptub.getOccurTimeInAudioFileInMS() - tub.getOccurTimeInAudioFileInMS();
						final long guessedLen = ( totalLen * tub.getRepresentedBaseWords() ) /
								( numberOfWordsWithoutTiming );

						tub = new Delegate( tub )
						{
							@Override
							public long getEndTimeInAudioFileInMS()
							{
								return guessedLen + getOccurTimeInAudioFileInMS();
							}
						};
					}
					else
					{
						tub = new Delegate( tub )
						{
							@Override
							public long getEndTimeInAudioFileInMS()
							{
								return AbstractTranscriptionTrunk.this.getLengthInMs();
							}
						};
					}

					transcriptionUnits.set( i, tub );
				}
			}
		}
	}

	/**
	 * Total trunk length, used as the end time of a last unit that has none.
	 */
	public abstract long getLengthInMs();

	/**
	 * Counts units whose text is non-empty and not rejected by KaldiUtils.isFiltered.
	 */
	public int getNumberOfWords()
	{
		List< TranscriptionUnitBase > l = getTranscriptionUnits();
		if ( l == null ) return 0;

		int count = 0;
		for ( TranscriptionUnitBase tub : l )
		{
			if ( ! StringUtil.getInstance().isEmpty( tub.getText() ) &&
					! KaldiUtils.isFiltered( tub.getText() ) )
				count++;
		}

		return count;
	}

	public List< Collection< RecognitionResultToken > > getNbestResults()
	{
		return this.nbestResults;
	}

	public void setNbestResults( List< Collection< RecognitionResultToken > > nbestResults )
	{
		this.nbestResults = nbestResults;
	}

	@Override
	public Iterator< TranscriptionUnitBase > getTranscript() throws Exception
	{
		return getTranscriptionUnits().iterator();
	}

	public String getTrunkName()
	{
		return trunkName;
	}

	public void setTrunkName( String trunkName )
	{
		this.trunkName = trunkName;
	}
}
