/*
 * A servlet filter that gives each request thread its own map of named values and empties it when
 * the request ends. Static helpers read and write that map: a delay-start-transaction marker, the
 * subscriber, the locale, and lazily computed entries. doFilter records the HTTP request in
 * WrappedHttpEnvironmentRegistry. If the request carries the expireChecked parameter and it
 * decrypts to non-null, the rest of the chain runs inside CryptoUtils.disableExpireCheck.
 * Afterwards it calls back or closes stored values, drops the map, clears the registry and calls
 * ThreadLocalBase.closeThreadLocal.
 */
package com.fenvaza.web.util.filters;

import com.fenvaza.businessobjects.SubscriberBO;
import com.fenvaza.crypto.CryptoUtils;
import com.fenvaza.decodeconfig.DecodeInfoUtil;
import com.fenvaza.util.Executable_WithReturn;
import com.fenvaza.util.ThreadLocalBase;
import com.fenvaza.util.URLUtil;
import com.fenvaza.util.closers.CloseHelper;
import com.fenvaza.util.closers.Closeable;
import com.fenvaza.web.util.WrappedHttpEnvironmentRegistry;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class GeneralThreadLocalFilter implements Filter
{
	private static final String PARAM_EXPIRE_CHECKED = "expireChecked";
	/**
	 * Null until getGeneralLocalStore first runs on a thread, and set back to null after each
	 * filtered request.
	 */
	private static final ThreadLocal<HashMap<String, Object>> threadLocalStorage_General = new ThreadLocal<HashMap<String, Object>>();

	public static boolean isDelayStartTransaction()
	{
		// Reading the raw thread local first avoids creating an empty map just to answer false.
		if(threadLocalStorage_General.get() == null)
			return false;
		return getGeneralLocalStore().get("delay.start.transaction") != null;
	}

	public static void clearDelayStartTransactionStatus()
	{
		if(threadLocalStorage_General.get() == null)
			return;

		getGeneralLocalStore().remove("delay.start.transaction");
	}

	public static void markDelayStartTransaction()
	{
		// Only the key's presence is tested, so any non-null value marks the flag.
		getGeneralLocalStore().put("delay.start.transaction", Closeable.NULL_CLOSEABLE);
	}

	public static Map<String, Object> getGeneralLocalStore()
	{
		// Creates and binds the map on first use, so calls outside a filtered request also get
		// one; only doFilter's finally block clears it.
		HashMap<String, Object> hm = threadLocalStorage_General.get();
		if(hm == null)
		{
			hm = new HashMap<String, Object>();
			threadLocalStorage_General.set(hm);
		}

		return hm;
	}

	@SuppressWarnings(
	{ "unchecked" })
	public static <T> T get(String name, Executable_WithReturn<T> cb) throws Exception
	{
		Map<String, Object> m = getGeneralLocalStore();
		// A null result from cb is stored as null, so cb runs again on every later call until it
		// returns a value.
		T t = (T) m.get(name);
		if(t == null)
		{
			t = cb.run();
			m.put(name, t);
		}

		return t;
	}

	@Override
	public void destroy()
	{
	}

	@Override
	public void doFilter(final ServletRequest req, final ServletResponse resp, final FilterChain chain) throws IOException, ServletException
	{
		try
		{
			_doFilter(req, resp, chain);
		}
		catch (Exception e)
		{
			// Every exception from the chain is wrapped here, including IOException,
			// ServletException and runtime exceptions.
			throw new ServletException(e);
		}
		finally
		{
			try
			{
				HashMap<String, Object> hm = threadLocalStorage_General.get();
				if(hm != null)
				{
					for (Object o : hm.values())
					{
						// A value implementing both interfaces is called back and then closed; if
						// either throws, later values are skipped and the map is not cleared.
						if(o instanceof CallBackOnClear)
						{
							((CallBackOnClear) o).onCallBack();
						}

						if(o instanceof CloseHelper)
						{
							((CloseHelper) o).close();
						}
					}

					hm.clear();
					// Setting null lets the next request on this thread start without a map, so
					// the flag checks answer without allocating.
					threadLocalStorage_General.set(null);
				}
			}
			finally
			{
				// Runs even when the cleanup above throws.
				WrappedHttpEnvironmentRegistry.setRequest(null);
				ThreadLocalBase.closeThreadLocal();
			}
		}
	}

	public static String appendDisableExpireCheck(String url) throws UnsupportedEncodingException
	{
		return URLUtil.appendParam(url, PARAM_EXPIRE_CHECKED, CryptoUtils.getInstance().generalEncrypt("true"));
	}

	private void _doFilter(final ServletRequest req, final ServletResponse resp, final FilterChain chain) throws Exception
	{
		String disableCryptoExpireCheck = null;
		if(req instanceof HttpServletRequest)
		{
			HttpServletRequest httpRequest = (HttpServletRequest) req;
			// Set before the chain runs so downstream code can reach the request; reset in
			// doFilter's finally block.
			WrappedHttpEnvironmentRegistry.setRequest(httpRequest);
			String expireValue = httpRequest.getParameter(PARAM_EXPIRE_CHECKED);
			if(expireValue != null)
			{
				disableCryptoExpireCheck = CryptoUtils.getInstance().generalDecrypt(expireValue);
			}
		}

		if(disableCryptoExpireCheck == null)
		{
			chain.doFilter(req, resp);
		}
		else
		{
			// The whole downstream chain runs inside this callback.
			CryptoUtils.disableExpireCheck(new Executable_WithReturn<Void>()
			{
				@Override
				public Void run() throws Exception
				{
					chain.doFilter(req, resp);
					return null;
				}
			});
		}
	}

	@Override
	public void init(FilterConfig config) throws ServletException
	{
	}

	public static SubscriberBO getSubscriber()
	{
		// Prefers the key written by setThreadLocalSubscriber and falls back to "subscriber".
		SubscriberBO sbo = (SubscriberBO) getGeneralLocalStore().get("subscriberObj");
		if(sbo == null)
			sbo = (SubscriberBO) getGeneralLocalStore().get("subscriber");
		return sbo;
	}

	public static SubscriberBO setThreadLocalSubscriber(SubscriberBO sbo)
	{
		// Returns the previous value whether removing or replacing, as Map.put and Map.remove do.
		if(sbo == null)
		{
			return (SubscriberBO) getGeneralLocalStore().remove("subscriberObj");
		}
		else
		{
			return (SubscriberBO) getGeneralLocalStore().put("subscriberObj", sbo);
		}
	}

	public static Locale getThreadLocalLocale()
	{
		Locale locale = (Locale) getGeneralLocalStore().get("threadLocal.locale");
		// A locale derived from the subscriber is not stored, so each call repeats the lookup;
		// null when neither a locale nor a subscriber is present.
		if(locale == null)
		{
			SubscriberBO sbo = getSubscriber();
			if(sbo != null)
			{
				try
				{
					locale = DecodeInfoUtil.getTargetProcessorInfo(sbo, null).getLocale();
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
		}

		return locale;
	}

	public static Locale setThreadLocalLocale(Locale locale)
	{
		if(locale == null)
		{
			return (Locale) getGeneralLocalStore().remove("threadLocal.locale");
		}
		else
		{
			return (Locale) getGeneralLocalStore().put("threadLocal.locale", locale);
		}
	}

	/**
	 * Values in the general map implementing this are called during request cleanup, before the
	 * map is cleared.
	 */
	public static interface CallBackOnClear
	{
		public void onCallBack();
	}
}
