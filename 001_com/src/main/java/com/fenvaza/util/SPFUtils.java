/*
 * Evaluates a domain's SPF DNS records in two ways: whether given sender IPs or hostnames are
 * authorized, and whether the domain delegates to the reference relay named in
 * ACTION_INCLUDE_QUAVIBEX. getSPFRecords fetches TXT records through DNSUtils and keeps those
 * starting with "v=spf1 ", and getSPFRecordAsSections splits them into terms. _visitSPF walks the
 * domain and its include/redirect targets depth first, expanding a and mx terms into ip4 terms
 * before handing each domain's terms to a callback. The first non-null callback answer ends the
 * walk, and SPFResult.from maps it, with the count of domains that had terms, to PERMITTED, DENIED
 * or NEUTRAL. Term lists and final results sit in two static time-limited caches.
 */
package com.fenvaza.util;

import com.fenvaza.util.os.CommandRunner_LinuxShell;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class SPFUtils {
	private final static Logger logger = Logger.getLogger(SPFUtils.class);
	/**
	 * Holds two kinds of entry for 30 minutes (30 * 60000 ms): term lists keyed by the bare
	 * domain, and raw record lists keyed by "spf-records-" plus the domain.
	 */
	private static SimpleCache<List<String>> spfCache = new SimpleCache<List<String>>(30 * 60000l);
	/**
	 * Keeps final results for six hours, keyed by the bare domain in isSPFConfigured2 and by
	 * "spf-authorization-" plus domain and senders in getSPFAuthorization.
	 */
	private static SimpleCache<SPFResult> spfResultsCache = new SimpleCache<SPFUtils.SPFResult>(6 * 60 * 60000l);
	
	private enum Modifier {
		Pass("+"), Fail("-"), SoftFail("~"), Neutral("?");
		private String str;
		private Modifier(String str){
			this.str=str;
		}
		/**
		 * Strips one leading qualifier: "-a" gives (Fail, "a"). A term with no qualifier comes
		 * back as (null, term) unchanged, and _visitSPF treats that like Pass.
		 */
		public static ObjectPair<Modifier, String> from(String spfSection){
			for(Modifier m: values()){
				if(spfSection.startsWith(m.str)){
					return new ObjectPair<Modifier, String>(m, spfSection.substring(1));
				}
			}
			return new ObjectPair<Modifier, String>(null, spfSection);
		}
	}
	
	public static enum SPFResult {
		PERMITTED, DENIED, NEUTRAL;
		/**
		 * A true answer gives PERMITTED and false gives DENIED. A null answer means no domain
		 * decided: it gives NEUTRAL only when no domain had any SPF terms, so null with
		 * metDomainCount 2 gives DENIED.
		 */
		public static SPFResult from(Boolean treturn, int metDomainCount){
			if(treturn == null){
				if(metDomainCount == 0 ){
					return NEUTRAL;
				}else{
					treturn = false;
				}
			}
			if(treturn){
				return PERMITTED;
			}else{
				return DENIED;
			}
		}
	}
	
	/**
	 * Returns PERMITTED if any sender appears in an ip-prefixed term of the domain's SPF tree: as
	 * the exact term value, inside the term's CIDR range, or among the addresses the value
	 * resolves to.
	 */
	public static SPFResult getSPFAuthorization(String emailDomain, final String ... senderIPOrHostnames) throws Exception{
		// A null varargs array is answered at once, without a lookup and without caching.
		if(senderIPOrHostnames == null){
			return SPFResult.DENIED;
		}
		// The key lists the senders in the given order, so the same senders in another order make
		// a separate cache entry.
		String cacheKey = "spf-authorization-" + emailDomain;
		if(senderIPOrHostnames != null){
			cacheKey += "-" + PCNGUtil.join2(senderIPOrHostnames, "-");
		}
		SPFResult spfResult = spfResultsCache.get(cacheKey);
		if(spfResult == null){
			ObjectHolder<Integer> metDomainCount = new ObjectHolder<Integer>(0);
			Boolean treturn = visitSPF(emailDomain, new ObjectCallBack2<String, List<String>, Boolean>(){
				@Override
				public Boolean get(String domain, List<String> spfSections) throws Exception {
					for(String spfSection: spfSections){
						if(StringUtil.getInstance().isEmpty(spfSection)){
							continue;
						}
						
						ObjectPair<String, String> parts = split(spfSection);
						if(parts.o2 != null){
							// This matches ip4 and ip6 terms, including the ip4 terms added by the
							// a/mx expansion. Terms that keep a qualifier, such as "-ip4:…", start
							// with the qualifier and do not match.
							if(parts.o1.startsWith("ip")){
								String ipOrHostname = parts.o2;
								//optimistic and faster checking if ip address.
								for(String ip: senderIPOrHostnames){
									if(ip.equals(ipOrHostname)){
										return true;
									}
								}
								
								try{
									// A null result is taken to mean the value is not a range, and
									// the value is then resolved as a hostname.
									CIDRUtils c = CIDRUtils.getInstance(ipOrHostname);
									if(c != null){
										for(String ip: senderIPOrHostnames){
											if(c.isInRange(ip)){
												return true;
											}
										}
									}else{
										//could be a hostname, resolve it
										InetAddress[] inetAddrs = InetAddress.getAllByName(ipOrHostname);
										if(inetAddrs != null){
											for(InetAddress inet: inetAddrs){
												for(String ip: senderIPOrHostnames){
													if(inet.getHostAddress().equals(ip)){
														return true;
													}
												}
											}
										}
									}
								}catch(Exception e){
									// Parse and resolution errors are logged and the loop moves
									// on, so one bad term does not end the check of this domain.
									logger.warn("Problem while checking ip or hostname: |" + ipOrHostname + "|, domain=|" + domain + "|\nspfSection=|" + spfSection + "|, \nspfSections=" + PCNGUtil.join(spfSections, "\n") + "|", e);
								}
							}
						}
					}
					// Null marks this domain as undecided, so _visitSPF goes on to follow its
					// include and redirect terms.
					return null;
				}
			}, metDomainCount);
			// If nothing matched but the root domain had terms, the result is DENIED. If the
			// domain has no SPF terms at all, the result is NEUTRAL.
			spfResult = SPFResult.from(treturn, metDomainCount.value);
			spfResultsCache.put(cacheKey, spfResult);
		}
		return spfResult;
	}
	
	private static final String ACTION_INCLUDE = "include";
	public static final String ACTION_INCLUDE_QUAVIBEX = "include:mail-relay.example";
	/**
	 * if non of the field is set, still considered false
	 * @param emailDomain
	 * @return
	 * @throws Exception
	 */
	public static boolean isSPFConfigured(String emailDomain) throws Exception {
		// Both DENIED and NEUTRAL count as not configured, and the result is logged.
		SPFResult r = isSPFConfigured2(emailDomain);
		if(!SPFResult.PERMITTED.equals(r)){
			logger.warn("SPF result for |" + emailDomain + "| is " + r);
			return false;
		}else{
			return true;
		}
	}
	
	
	/**
	 * Reports PERMITTED when the domain or any domain it includes or redirects to reaches the
	 * reference relay, either directly or by copying most of its terms.
	 */
	public static SPFResult isSPFConfigured2(String emailDomain) throws Exception {
		// The global config flag answers PERMITTED with no DNS lookup and nothing cached.
		if(PCNGConfig.getInstance().getConfigAsBoolean("quavibex.spf.manual.checked", false)){
			return SPFResult.PERMITTED;
		}
		// Cached under the bare domain, unlike the prefixed keys used by getSPFAuthorization.
		SPFResult spfResult = spfResultsCache.get(emailDomain);
		if(spfResult == null){
			ObjectHolder<Integer> metDomainCount = new ObjectHolder<Integer>(0);
			Boolean treturn = visitSPF(emailDomain, new ObjectCallBack2<String, List<String>, Boolean>(){
				@Override
				public Boolean get(String domain, List<String> spfSections) throws Exception {
					// Reaching the reference domain itself, as the starting domain or through
					// include/redirect, counts as delegation.
					if("mail-relay.example".equalsIgnoreCase(domain)){
						return true;
					}
					// This per-domain override is checked for every visited domain, so setting it
					// for an included domain also gives PERMITTED.
					if(PCNGConfig.getInstance().getConfigAsBoolean("quavibex.spf.manual.checked." + domain, false)){
						return true;
					}
					for(String spfSection: spfSections){
						// Only an exact, case-insensitive match counts, so a qualified
						// "+include:…" term does not match here.
						if(spfSection.equalsIgnoreCase(ACTION_INCLUDE_QUAVIBEX)){
							return true;
						}
					}
					//no direct include: accept if more than half of the reference sections, taken in order, are present
					List<String> quavibexSPFSections = SPFUtils.getSPFRecordAsSections("mail-relay.example");
					
					// Counting stops at the first reference term the domain lacks. With 5
					// reference terms and the first 3 present, 3 > 5/2 = 2 gives true. If the
					// second term is missing, the count stays at 1.
					int includedCount = 0;
					for(String quavibexSPFSection : quavibexSPFSections){
						if(spfSections.contains(quavibexSPFSection)){
							includedCount++;
						}else{
							break;
						}
					}
					
					// An empty reference list gives 0 > 0, which is false, so the answer is null.
					if(includedCount > (quavibexSPFSections.size()/2)){
						return true;
					}else{
						return null;
					}
				}
			}, metDomainCount);
			spfResult = SPFResult.from(treturn, metDomainCount.value);
			spfResultsCache.put(emailDomain, spfResult);
		}
		return spfResult;
	}
	
	
	
	/**
	 * Each top-level call starts a fresh visited set, and the recursion shares it, so include
	 * loops end.
	 */
	private static <T> T visitSPF(String domain, ObjectCallBack2<String, List<String>, T> cb, ObjectHolder<Integer> metDomainCount) throws Exception {
		return _visitSPF(domain, new HashSet<String>(), cb, metDomainCount);
	}
	
	private static <T> T _visitSPF(String domain, Set<String> alreadyCheckedDomains, ObjectCallBack2<String, List<String>, T> cb, ObjectHolder<Integer> metDomainCount) throws Exception {
		T treturn = null;
		// The domain is rejected before any DNS lookup. Null is returned and metDomainCount is not
		// incremented, so a rejected root domain can yield NEUTRAL.
		if(CommandRunner_LinuxShell.findUnSafeChar(domain) != null){
			logger.warn("Refuse to check spf for |" + domain + "|, as it contains unsafe linux bash chars.");
			return null;
		}
		// An empty domain, or one already visited, adds nothing and returns null.
		if(!StringUtil.getInstance().isEmpty(domain) && !alreadyCheckedDomains.contains(domain)){
			alreadyCheckedDomains.add(domain);
			List<String> spfSections = getSPFRecordAsSections(domain);
			//Expand `a` and `mx` into ip4 sections
			if(spfSections != null && spfSections.size() > 0){
				// Expanded terms are appended to a copy. This avoids changing the list being
				// iterated and leaves the cached list in spfCache unchanged.
				List<String> copy = new ArrayList<String>(spfSections);
				for(String spfSection: spfSections){
					ObjectPair<Modifier, String> modifierPair = Modifier.from(spfSection);
					// Only unqualified or "+" sections are expanded; "-a", "~a" and "?a" are skipped.
					if(modifierPair.o1 != null && modifierPair.o1 != Modifier.Pass){
						continue;
					}
					spfSection = modifierPair.o2;
					if(spfSection.equals("a") 
							|| spfSection.startsWith("a/")
							|| spfSection.startsWith("a:")
							|| spfSection.equals("mx")
							|| spfSection.startsWith("mx/")
							|| spfSection.startsWith("mx:")){
						/*
						 * For example:
						 * a/27
						   a:<Domain_Name> 
						   a:<Domain_Name>/32
						   
						   mx:<Domain_name> 
						   
						   cidr-length: i.e. "/24"
						    Specifies how many of the leftmost (most significant) bits of the address to use 
						    it is optionally followed by two cidr lengths, 
						    IPv4 addresses permit a cidr-length between 0 and 32 inclusive, 
						    IPv6 addresses permit a cidr-length between 0 and 128, and the default CIDR length is /32 for IPv4, /128 for IPv6, respectively. 
						    
						   				     	*/
						//process a and mx
						
						ObjectPair<String, String> parts = split(spfSection, "/");
						// For "a:example.org/24", splitting on "/" gives ("a:example.org", "24"),
						// and splitting on ":" then gives ("a", "example.org"). A bare "mx" falls
						// back to the current domain.
						spfSection = parts.o1;
						String prefixLength = parts.o2;

						parts = split(spfSection, ":");
						spfSection = parts.o1;
						String otherDomain = parts.o2;
						if(otherDomain == null){
							otherDomain = domain;
						}
						
						List<String> records;
						// MX terms are resolved through DNSUtils.digMX. A terms use dig with the
						// term name as the record type.
						if(spfSection.equalsIgnoreCase("mx")){
							records = DNSUtils.digMX(otherDomain);
						}else{ // a
							records = DNSUtils.dig(otherDomain, spfSection);
						}
						for(String record: records){
							String replace = "ip4:" + record;
							if(prefixLength != null){
								replace += "/" + prefixLength;
							}
							copy.add(replace);
						}
					}
					if(spfSection.startsWith("ptr")){
						
					}
				}
				// The copy is larger only when something was expanded. The callback then sees the
				// original terms followed by the added ip4 terms.
				if(copy.size() > spfSections.size()){
					spfSections = copy;
				}
				// Counts domains that had at least one term and reached the callback, which
				// SPFResult.from uses to tell NEUTRAL from DENIED.
				metDomainCount.value++;
				treturn = cb.get(domain, spfSections);
				if(treturn == null){
					for(String spfSection: spfSections){
						// The "[:=]" pattern splits both "include:x" and "redirect=x". Targets are
						// followed in listed order, lowercased, and the first non-null answer is
						// returned.
						ObjectPair<String, String> parts = split(spfSection, "[:=]");
						if(parts.o2 != null){
							String action = parts.o1;
							if(action.equalsIgnoreCase(ACTION_INCLUDE) || action.equalsIgnoreCase("redirect")){
								String includedDomain = parts.o2.toLowerCase();
								treturn = _visitSPF(includedDomain, alreadyCheckedDomains, cb, metDomainCount);
								if(treturn != null){
									return treturn;
								}
							}
						}
					}
				}
			}
		}
		
		return treturn;
	}

	/**
	 * Splits the SPF records of a domain into sections, skipping the leading version tag.
	 * @param domain
	 * @return
	 * @throws Exception
	 */
	public static List<String> getSPFRecordAsSections(String domain) throws Exception {
		// The cached list object itself is returned and shared by every caller within the 30
		// minutes.
		List<String> spfSections = spfCache.get(domain);
		if(spfSections == null){
			spfSections = new ArrayList<String>();
			for(String record : getSPFRecords(domain)){
				// Index 0 is the "v=spf1" tag and is skipped. Terms from several SPF records are
				// joined into one list.
				String[] ss = record.split("\\s+");
				for(int i=1; i< ss.length; i++){
					spfSections.add(ss[i]);
				}
			}
			
			spfCache.put(domain, spfSections);
		}
		return spfSections;
	}
	
	public static List<String> getSPFRecords(String domain) throws Exception {
		String key = "spf-records-" + domain;
		List<String> spfRecords = spfCache.get(key);
		if(spfRecords == null){
			spfRecords = new ArrayList<String>();
			List<String> records = DNSUtils.dig(domain, "TXT");
			if(records != null && records.size() > 0){
				logger.warn("Domain |" + domain + "| has " + records.size() + " TXT records");
				for(String s: records){
					if(!StringUtil.getInstance().isEmpty(s)){
						logger.warn("Checking TXT record: |" + s + "|");
						// Only one pair of surrounding quotes is removed.
						if(s.startsWith("\"") && s.length() > 1 && s.endsWith("\"")){
							s = s.substring(1, s.length() - 1);
						}
						// The trailing space is required, so a record that is exactly "v=spf1" is
						// not kept.
						if(s.startsWith("v=spf1 ")){
							spfRecords.add(s);
						}
					}
				}
			}else{
				logger.warn("Domain |" + domain + "| has no TXT records: |" + records + "|");
			}
			// An empty list is cached too, so a domain without records is not queried again for 30
			// minutes.
			spfCache.put(key, spfRecords);
		}
		return spfRecords;
	}
	

	private static ObjectPair<String, String> split(String s){
		return split(s, ":");
	}

	/**
	 * Splits at the first regex match. "ip4:" gives ("ip4", null) because an empty remainder
	 * becomes null. With no match, the result is (s, null).
	 */
	private static ObjectPair<String, String> split(String s, String regexSeperator){
		String s1 = null, s2 = null;
		Pattern p = Pattern.compile(regexSeperator);
		Matcher m = p.matcher(s);
		if(m.find()){
			s1 = s.substring(0, m.start());
			s2 = s.substring(m.end());
			if(StringUtil.getInstance().isEmpty(s2)){
				s2 = null;
			}
		}else{
			s1 = s;
		}
		return new ObjectPair<String, String>(s1, s2);
	}
}
