/*
 * Sends a serialized job to a backend by HTTP POST and retries until it gets an answer or a
 * configured wait runs out; for queries it also decodes a base64 object result. obtainResponse
 * puts the encoded job in a form field and an encrypted token in the URL. It sends through a
 * pooled client, or through a short-lived client when the time left is less than the default
 * timeout. Jobs that must survive a restart sit in sendingJobs while they are sent, and a
 * registered restart checker reads that set to give the reason a restart should wait.
 */
package com.fenvaza.media.query;

import com.fenvaza.crypto.CryptoUtils;
import com.fenvaza.exceptions.PCNGException;
import com.fenvaza.util.Base64;
import com.fenvaza.util.CallBack2;
import com.fenvaza.util.DisasterUtil;
import com.fenvaza.util.Executable_WithReturn;
import com.fenvaza.util.ObjectCallBack;
import com.fenvaza.util.ObjectObtainer;
import com.fenvaza.util.ObjectPool;
import com.fenvaza.util.PCNGConfig;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.StringUtil;
import com.fenvaza.util.ThreadLocalBase;
import com.fenvaza.util.TimeDisplayUtil;
import com.fenvaza.util.closers.CloseHelper;
import com.fenvaza.util.restarters.RestartChecker;
import com.fenvaza.util.restarters.RestartManager;
import com.fenvaza.util.restarters.RestartMarkedException;
import com.fenvaza.web.util.HttpURLBuilder;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;

public class RemoteQueryUtil {

	private static final Logger logger = Logger.getLogger(RemoteQueryUtil.class);

	public static final String SHARED_SECRET = "<shared-secret>";
	private static final String PROP_QUERY_QUERY_WAIT = "quavibex.query.wait.in.minutes";
	// Results may hold only JDK and the project's own classes; any other class is refused.
	private static final ObjectInputFilter RESULT_FILTER = ObjectInputFilter.Config
			.createFilter("java.**;javax.**;com.fenvaza.**;com.quavibex.**;!*");

	/**
	 * Entries are added before the first attempt and removed in obtainResponse's finally block.
	 * Membership goes by the job's equals and hashCode, so equal jobs share one entry.
	 */
	private static Set<Serializable> sendingJobs = Collections
			.synchronizedSet(new HashSet<Serializable>());

	/**
	 * Each client the pool creates uses the default timeout for connect, socket and
	 * connection-request waits.
	 */
	private static ObjectPool<CloseableHttpClient> cachedHttpClients = new ObjectPool<CloseableHttpClient>(new ObjectObtainer<CloseableHttpClient>() {
		@Override
		public CloseableHttpClient obtain() throws Exception {
			return create(getDefaultConnectTimeoutInMS());
		}
		
	});

	static {
		RestartManager.getInstance().add(new RestartChecker.AbstractRestartChecker() {
			@Override
			public void prepare4Restart() {
			}

			@Override
			public String getNonRestartableReason() throws Exception {
				if (sendingJobs.size() > 0) {
					StringBuffer sb = new StringBuffer("Still sending " + sendingJobs.size()
							+ " jobs to backend. ");
					int count = 0;
					for (Serializable ss : new HashSet<Serializable>(sendingJobs)) {
						sb.append(ss).append(", ");
						// Lists at most 13 jobs. With 20 jobs, the thirteenth append raises count
						// to 13, then "(7 more)" is added.
						if (++count > 12) {
							sb.append("(").append(sendingJobs.size() - count).append(" more)");
							break;
						}
					}
					return sb.toString();
				}
				// A null result means nothing here blocks a restart.
				return null;
			}

			@Override
			public String getName() {
				return "RemoteQuerySender";
			}
		});
	}
	
	/**
	 * Null until first use; init fills it early.
	 */
	private static Integer defaultConnectTimeoutInMS;

	public static void init(){
		getDefaultConnectTimeoutInMS();
	}
	private static int getDefaultConnectTimeoutInMS(){
		if(defaultConnectTimeoutInMS == null){
			// For example, a configured 2 becomes 2 * 60000 = 120000 ms. The multiplication is
			// done in long before the cast to int.
			defaultConnectTimeoutInMS = (int) (PCNGConfig.getInstance().getConfigAsInt("quavibex.query.timeout.in.min", 2)
					* 60000L);
		}
		return defaultConnectTimeoutInMS;
	}
	
	private static CloseableHttpClient create(long maxTimeoutInMS) throws Exception {
		logger.warn("Creating a new http client...");

		RequestConfig.Builder requestBuilder = RequestConfig.custom();
		// Callers pass either the int default or a remaining time smaller than it, so these int
		// casts keep the value.
		requestBuilder.setConnectTimeout((int) maxTimeoutInMS);
		requestBuilder.setSocketTimeout((int) maxTimeoutInMS);
		requestBuilder.setConnectionRequestTimeout((int) maxTimeoutInMS);

		return HttpClientBuilder.create().setDefaultRequestConfig(requestBuilder.build()).build();
	}

	public static <T> T wrap4QueryTimeout(Executable_WithReturn<T> e, float queryTimeOutInMin) throws Exception{
		// Runs e with the query-wait key set to the given minutes, as a string, through
		// PCNGConfig's thread-local wrapper. obtainResponse reads the same key for its total retry
		// window.
		return PCNGConfig.getInstance().wrap4ThreadLocal(e, PROP_QUERY_QUERY_WAIT, queryTimeOutInMin + "");
	}
	
	public static Object query(String fullQueryUrl, RemoteQuery query) throws Exception {
		return query(fullQueryUrl, query, null);
	}
	public static Object query(String fullQueryUrl, RemoteQuery query, CallBack2<HttpResponse> responseCheckerExt) throws Exception {

		String result = obtainResponse(fullQueryUrl, null, query, RemoteQuery.TARGET_ACTION, resultSanityChecker, responseCheckerExt);

		if(StringUtil.getInstance().isEmpty(result)){
			return null;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Received remote query result (base64 encoded as:|" + result + "|");
		}
		// Decoding goes through RESULT_FILTER, and the decoded object is stored on the query as
		// well as returned.
		Object obj = Base64.decodeToObject(result, RESULT_FILTER);
		if (logger.isDebugEnabled()) {
			logger.debug("Base64 decoded as " + obj);
		}
		query.setResult(obj);
		return obj;
	}

	private static final CallBack2<String> resultSanityChecker = new CallBack2<String>() {
		@Override
		public void onCallBack(String src) throws Exception {
			// results are base 64 encoded, so an empty one is not valid
			if (StringUtil.getInstance().isEmpty(src)) {
				throw new PCNGException(
						"Expecting the result to be base 64 encoded and therefore non-empty string. Whereas we received empty results");
			}
		}
	};

	/**
	 * Retries every 10 seconds. It returns the first response that is not the freeze marker and
	 * that passes responseChecker. When the wait runs out, it throws the latest exception. A null
	 * handlerAction means "/remoteQuery.do".
	 */
	public static String obtainResponse(String queryUrl, String handlerAction, Serializable work, String targetAction, CallBack2<String> responseChecker, CallBack2<HttpResponse> responseCheckerExt) throws Exception {

		Exception lastException = null;
		int count = 0;
		long intervalInMS = 10000L;
		
		boolean trackThis = true;
		if(work instanceof RemoteQuery) {
			RemoteQuery q = (RemoteQuery)work;
			// Queries marked discard-on-restart are not tracked, so they never hold off a restart.
			// Any work that is not a RemoteQuery is always tracked. The attempt count rises once
			// per call, not once per retry.
			trackThis = !q.isDiscardWhenRestart();
			q.increaseQueryAttemptCount();
		}

		CloseableHttpClient r = null;
		if (trackThis) {
			sendingJobs.add(work);
		}
		
		if(handlerAction == null){
			handlerAction = "/remoteQuery.do";
		}
		
		try {
			long start = System.currentTimeMillis();
			while (true) {
				int defaultMaxAge = 20;
				// Read on every pass, so a changed setting applies to the next retry. The default
				// of 20 minutes gives 1200000 ms; zero or less falls back to that.
				long maxAge = (long) (PCNGConfig.getInstance().getConfigAsFloat("quavibex.query.wait.in.minutes",
						defaultMaxAge) * 60000);
				if (maxAge <= 0) {
					PCNGUtil.warn("Insane max age " + maxAge + "ms from config |" + PROP_QUERY_QUERY_WAIT
							+ "|. Force override to " + defaultMaxAge + "min");
					maxAge = defaultMaxAge * 60000L;
				}

				long thisStart = System.currentTimeMillis();
				long age = thisStart - start;
				long remainAgeInMS = maxAge - age;

				// This catches a window that ran out during the sleep. With 20 minutes allowed, a
				// failure at 19m55s sleeps 10 s, and this check then sees -5000 ms and stops
				// without another try.
				if (remainAgeInMS <= 0) {
					logger.error("Remain age " + remainAgeInMS + "ms is already less than 0.");
					break;
				}
				Exception thisException = null;
				String serverResponse = null;
				String targetURL = null;
				try {
					count++;

					// The target action goes in the "action" parameter. The shared secret,
					// encrypted by CryptoUtils, goes in "authToken".
					targetURL = new HttpURLBuilder(queryUrl + handlerAction)
							.addParam("action", targetAction)
							.addParam("authToken", CryptoUtils.getInstance().generalEncrypt(SHARED_SECRET)).toString();

					HttpPost post = new HttpPost(targetURL);

					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					// The whole job is Java-serialized, base64 encoded, and posted as the UTF-8
					// form field jobStr.
					nvps.add(new BasicNameValuePair("jobStr", Base64.encodeObject(work)));
					post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

					// BasicResponseHandler returns the body as a string and throws
					// HttpResponseException for a status of 300 or above. The extra checker runs
					// first, and its failure is wrapped as an IOException, so it also counts as a
					// failed attempt.
					ResponseHandler<String> responseHandler = new BasicResponseHandler() {
						@Override
						public String handleResponse(final HttpResponse resp) throws HttpResponseException, IOException {

							if (responseCheckerExt != null) {
								try {
									responseCheckerExt.onCallBack(resp);
								} catch (Exception e) {
									throw new IOException(e);
								}
							}

							return super.handleResponse(resp);
						}
					};

					String logMsg = "Sending a query of " + work + " to " + targetURL + " , remainAgeInMS="
							+ remainAgeInMS + ", maxAge=" + maxAge;
					if (count > 1) {
						logger.warn(logMsg);
					} else {
						logger.info(logMsg);
					}

					//When the query is close to expire (ie, the max timeout to wait), we have to finish it so we'll use a temporary one-time use client
					if (remainAgeInMS > 0 && getDefaultConnectTimeoutInMS() > remainAgeInMS){
						logger.warn("Creating a one-time use http client since request timeout " + remainAgeInMS
								+ " is already smaller than default timeout " + getDefaultConnectTimeoutInMS());
						CloseableHttpClient client = create(remainAgeInMS);
						try {
							serverResponse = client.execute(post, responseHandler);
						} finally {
							CloseHelper.close(client);
						}
					}else{
						serverResponse = cachedHttpClients.work(new ObjectCallBack<CloseableHttpClient, String>() {
							@Override
							public String get(CloseableHttpClient t) throws Exception {
								return t.execute(post, responseHandler);
							}
							
						});
					}

					logger.info("Used " + TimeDisplayUtil.toLengthString4Debug(System.currentTimeMillis() - thisStart)
							+ " to receive backend query result for " + work + " from " + targetURL);

					// "Server.Frozen.4.Restart" is never returned. It becomes a
					// RestartMarkedException only if no earlier failure was recorded, and the loop
					// tries again. The checker runs only on other responses, and any exception it
					// throws lands in the catch below.
					if (!"Server.Frozen.4.Restart".equals(serverResponse)) {
						if(responseChecker != null){
							responseChecker.onCallBack(serverResponse);
						}
						return serverResponse;
					} else {
						if (lastException == null) {
							lastException = new RestartMarkedException("Server response: " + serverResponse);
						}
					}
				} catch (Exception th) {
					thisException = th;
					lastException = th;
				}

				String name = work.getClass().getSimpleName();
				// Anonymous classes have an empty simple name, so the full class text is used
				// instead.
				if (StringUtil.getInstance().isEmpty(name)) {
					name = work.getClass() + "";
				}
				long myAge = System.currentTimeMillis() - PCNGConfig.PCNG_STARTED_AT;
				String msg = "Received Exception when sending a " + name + " (" + work + ") to backend via url: "
						+ targetURL + ". Used "
						+ TimeDisplayUtil.toLengthString4Debug(System.currentTimeMillis() - thisStart)
						+ ". Count is: " + count + " (" + age + "ms out of " + maxAge + "ms). " + "Will sleep "
						+ intervalInMS + "ms (if any left) and re-try. I was restarted "
						+ TimeDisplayUtil.toLengthString4Debug(myAge) + " ago. ";
				msg += " Server response " + serverResponse + ". ";

				if (thisException != null) {
					msg += "Exception msg: " + thisException + "\n";
					String stack = PCNGUtil.getPrintableStackTrace(thisException);
					if (PCNGUtil.isLikelyRecentlyRestarted()) {
						stack = PCNGUtil.prependToLines("Ignorable Exception: ", stack);
					}
					msg += stack;
				}

				// Marks the whole message as ignorable when PCNGUtil judges that a restart
				// happened lately.
				if (PCNGUtil.isLikelyRecentlyRestarted()) {
					msg = "Ignorable Exception: " + msg;
				}
				logger.warn(msg);

				age = (System.currentTimeMillis() - start);
				// Once the window is used up, a final email goes out with this message and the
				// loop stops.
				if (age >= maxAge) {
					DisasterUtil.sendSysAdminEmail(msg, msg);
					break;
				}

				// Otherwise every failed attempt sends an email, except the freeze-for-restart
				// reply.
				if (!"Server.Frozen.4.Restart".equals(serverResponse)) {
					//if the error is due to the backend just restarting, skip sending email
					DisasterUtil.sendSysAdminEmail(msg, msg);
				}

				Thread.sleep(intervalInMS);
			}
			// This is the latest exception, or the restart marker if every attempt got the freeze
			// reply.
			if (lastException != null) {
				throw lastException;
			}

			throw new RuntimeException("No exception received");
		} finally {
			// Runs after every call, whatever the outcome. Removing an untracked job changes
			// nothing.
			sendingJobs.remove(work);
			ThreadLocalBase.commitTransaction(true);
		}
	}
	
}
