/*
 * Provides read access to named headers that may repeat. HeadersBase derives getOne and contains
 * from get, so implementations supply only keySet and get. CollectionBasedHeaders parses raw
 * header text or takes add calls, storing each value list in both a case-preserving map and a
 * case-insensitive map. MessageWrapper reads a javax.mail Message, listing the header names once
 * at construction and fetching values on each get.
 */
package com.fenvaza.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;

public interface Headers {

	public Iterable<String> keySet() throws Exception;

	public Collection<String> get(String k) throws Exception;

	public String getOne(String k) throws Exception;

	public boolean contains(String k) throws Exception;

	public abstract static class HeadersBase implements Headers {

		public String getOne(String k) throws Exception {

			Collection<String> l = get(k);

			if (l == null || l.size() == 0) {

				return null;

			} else {

				return l.iterator().next();

			}

		}

		public boolean contains(String k) throws Exception {

			// A header counts as present only if its first value is non-null.
			return getOne(k) != null;

		}

	}


	public static class CollectionBasedHeaders extends HeadersBase {

		/**
		 * Keeps keys in the spelling first added, for keySet; the same list objects are shared
		 * with the case-insensitive map used for lookups.
		 */
		private HashMap<String, List<String>> headers = new HashMap<String, List<String>>();

		private CaseInsensitiveMap<List<String>> caseInsensitiveHeaders = new CaseInsensitiveMap<List<String>>();

		public CollectionBasedHeaders(String s) {

			if (!StringUtil.getInstance().isEmpty(s)) {

				String accumulated=null;

				// Lines are split on LF or CRLF. Each finished header is parsed when the next one
				// starts, and once more after the loop.
				for (String ss : s.split("\r?\n")) {

					if (ss.matches("^\\s.*$")) {

						// continuation line of the previous header
						accumulated += "\n" + ss;

					} else {

						if (accumulated != null) {

							processAccumulated(accumulated);

						}

						accumulated = ss;

					}

				}

				processAccumulated(accumulated);

			}

		}

		private void processAccumulated(String accumulated) {

			if (!StringUtil.getInstance().isEmpty(accumulated)) {

				int i = accumulated.indexOf(":");

				// The key ends at the first colon and the value is trimmed; a line with no colon,
				// or a colon at index 0, is dropped.
				if (i>0) {

					String k = accumulated.substring(0, i);

					add(k, accumulated.substring(i+1).trim());

				}

			}

		}


		public CollectionBasedHeaders() {

		}

		public void add(String k, String v) {

			// Lookup ignores case, so adding "to" after "To" appends to the existing list while
			// keySet still shows "To".
			List<String> l = caseInsensitiveHeaders.get(k);

			if (l == null) {

				l = new ArrayList<String>();

				headers.put(k, l);

				caseInsensitiveHeaders.put(k, l);

			}

			l.add(v);

		}

		public Iterable<String> keySet() throws Exception {

			return headers.keySet();

		}

		public Collection<String> get(String k) throws Exception {

			Collection<String> l = caseInsensitiveHeaders.get(k);

			if (l == null) {

				return Collections.emptyList();

			} else {

				// Callers get a read-only view of the live list, or an empty list for an unknown
				// key, never null.
				return Collections.unmodifiableCollection(l);

			}

		}

		public void merge(Headers other) throws Exception {

			for (String k : other.keySet()) {

				for (String v : other.get(k)) {

					// Values are appended, so merging the same headers twice keeps duplicates.
					add(k, v);

				}

			}

		}

	}


	public static class MessageWrapper extends HeadersBase {

		private Message m;

		private HashSet<String> headerNames = new HashSet<String>();

		public MessageWrapper(Message m) throws MessagingException {

			this.m = m;

			// Header names are captured once here, while values are read from the message on every
			// get.
			Enumeration enum1 = m.getAllHeaders();

			while (enum1.hasMoreElements()) {

				Header h = (Header) enum1.nextElement();

				headerNames.add(h.getName());

			}

		}

		public Iterable<String> keySet() throws Exception {

			return headerNames;

		}

		public Collection<String> get(String k) throws Exception {

			String[] ss = m.getHeader(k);

			if (ss == null || ss.length == 0) {

			  return Collections.emptyList();

			}

			return Arrays.asList(ss);

		}

	}



}
