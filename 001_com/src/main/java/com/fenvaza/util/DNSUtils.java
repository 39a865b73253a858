/*
 * Resolves host names by running the dig command, with answers held in a static SimpleCache keyed
 * by lower-cased host name and record type. dig checks the cache, retries _dig on failure and
 * caches whatever it ends with. _dig builds the command and falls back from TCP. runDigCmd runs
 * the command and parses its short output into a list.
 */
package com.fenvaza.util;

import com.fenvaza.util.os.CommandRunnerUtil;

import java.io.File;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DNSUtils
{
	private static final Logger logger = Logger.getLogger(DNSUtils.class);
	
	private static final String RECORD_TYPE_A = "A";
	
	/**
	 * An empty answer list is reused only this long, so a missing record is looked up again after
	 * 10 minutes rather than after the full cache TTL.
	 */
	private static final long TTL_EMPTY_RESULTS = 10*60*1000L;	//10 minutes;
	
	private static final long TTL = 30*60*1000L;	//30 minutes;
	
	private static SimpleCache<List<String>> cache = new SimpleCache<List<String>>(TTL);
	
	public static List<String> digMX(String hostName) throws Exception
	{
		return digMX(hostName, true);
	}
	
	/**
	 * Keeps the last field of each MX answer, so '10 mx.example.com' becomes 'mx.example.com'; the
	 * trailing dot was already stripped by runDigCmd. With no MX answers, it runs dig with no
	 * record type, cached under hostname_null.
	 */
	public static List<String> digMX(String hostName, boolean removePriority) throws Exception
	{
		List<String> l = dig(hostName, "MX");
		
		if (l != null && l.size() != 0)
		{
			if (removePriority)
			{
				List<String> ll = new ArrayList<String>();
				for (String s: l)
				{
					String[] pp = s.split("\\s+");
					ll.add(pp[pp.length - 1]);
				}
				
				l = ll;
			}
		}
		else
			l = dig(hostName, null);	// no MX record: fall back to a plain lookup
		
		return l;
	}
	
	private static String makeCacheKey(String hostname, String recordType)
	{
		return hostname.toLowerCase() + "_" + recordType;
	}
	
	/**
	 * Puts a single answer into the cache as if it had been looked up, so dig returns it without
	 * running the command while that entry lasts.
	 */
	public static void registerDNSRecord(String hostname, String recordType, String ans)
	{
		List<String> l = new ArrayList<String>();
		l.add(ans);
		cache.put(makeCacheKey(hostname, recordType), l);
	}
	
	public static List<String> dig(String hostName) throws Exception
	{
		return dig(hostName, RECORD_TYPE_A);
	}
	
	public static List<String> dig(String hostName, String recordType) throws Exception
	{
		ObjectHolder<Long> cachedAt = new ObjectHolder<Long>();
		
		String cacheKey = makeCacheKey(hostName, recordType);
		
		List<String> l = cache.get(cacheKey, cachedAt);
		if (l != null && l.size() == 0 && System.currentTimeMillis() - cachedAt.value > TTL_EMPTY_RESULTS)
			l = null;
		
		if (l == null)
		{
			final int maxTries = PCNGConfig.getInstance().getConfigAsInt("quavibex.dns.query.max.tries", 5);
			int i = 0;
			// Each failed attempt except the last sleeps 30 seconds. With the default of 5 tries,
			// a host without network waits about 2 minutes before the final exception is rethrown.
			while (i < maxTries)
			{
				try
				{
					l = _dig(hostName, recordType);
				}
				catch (Exception e)
				{
					if (i + 1 >= maxTries)
						throw e;
					
					logger.error("Exception like: Dig " + hostName + " failed? This can ONLY happen if there is no network, eg, dig cannot reach any server. Sleep a bit and try again. lp=" + i
							+ " . DNS settings: " + PCNGUtil.readAll(new File("/etc/resolv.conf")), e);
					Thread.sleep(30000);

					i++;
					continue;
				}
				
				break;
			}
			
			cache.put(cacheKey, l);
			return l;
		}
		else
			return l;
	}

	private static List<String> _dig(String hostName, String recordType) throws Exception
	{
		//  +[no]tcp                Use [do not use] TCP when querying name servers.
		ExternalCmd cmd = new ExternalCmd("dig", new Object[]{"+tcp", "+short", hostName});

		boolean useTCP = PCNGConfig.getInstance().getConfigAsBoolean("quavibex.dns.dig.use.tcp",true);
		if (useTCP)
			cmd = new ExternalCmd("dig", new Object[]{"+tcp", "+short", hostName});
		else
			cmd = new ExternalCmd("dig", new Object[]{"+short", hostName});
		
		if (!StringUtil.getInstance().isEmpty(recordType))
			cmd.appendParams(new Object[]{recordType});
			
		try
		{
			return runDigCmd(recordType, cmd);
		} catch (Exception e)
		{
			if (cmd.getExecuteResult() == 10)	//cannot find the host.
				return null;

			if (cmd.getExecuteResult() == 9 && useTCP)	// using TCP failed. Run again without it
			{
				logger.warn("Use TCP to dig failed? Run without tcp:");
				
				cmd = new ExternalCmd("dig", new Object[]{"+short", hostName});
				if (!StringUtil.getInstance().isEmpty(recordType))
					cmd.appendParams(new Object[]{recordType});
				
				return runDigCmd(recordType, cmd);
			}

			throw e;
		}
	}

	private static List<String> runDigCmd(String recordType, ExternalCmd cmd) throws Exception
	{
		// Asks the given DNS server (and port) instead of the system resolver when one is set.
		String dnsServer = PCNGConfig.getInstance().getConfig("quavibex.dns.server");
		if (!StringUtil.getInstance().isEmpty(dnsServer))
			cmd.appendParams(new Object[]{"@" + dnsServer, "-p", PCNGConfig.getInstance().getConfig("quavibex.dns.port", "53")});
		String output = CommandRunnerUtil.execute4Output(cmd);
		LineNumberReader lnr = new LineNumberReader(new StringReader(output));
		
		List<String> l = new ArrayList<String>();
		String line;
		while ((line = lnr.readLine()) != null)
		{
			if(line.startsWith(";;"))
			{
				continue;
			}

			if (RECORD_TYPE_A.equalsIgnoreCase(recordType))
				line = parseDigAnswerForIP(line);

			while (line.endsWith("."))
				line = line.substring(0, line.length() - 1);
			if (!StringUtil.getInstance().isEmpty(line))
				l.add(line);
		}
		
		return l;
	}
	
	private static String parseDigAnswerForIP(String answerLine)
	{
		String[] ss = answerLine.trim().split("\\s+");
		return ss[ss.length - 1];
	}
}
