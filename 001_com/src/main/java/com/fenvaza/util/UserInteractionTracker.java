/*
 * Rewrites links in HTML so that clicks and image loads go through an encrypted tracking URL, and
 * adds a hidden one-pixel image that records views. prepareLinkTracking runs the anchor processor
 * and then the image processor, and each match passes through convertTarget, which leaves local
 * links and links shown as their own text unchanged and sends the rest to makeTrack. makeTrack
 * packs target, sub-target, user, action and destination into a combined field string, encrypts it
 * and appends it to a configured prefix; decryptLinkTracking turns such a string back into a bean.
 * Processors, the action set and the listener are static and shared.
 */
package com.fenvaza.util;

import com.fenvaza.businessobjects.AbstractBO;
import com.fenvaza.businessobjects.UserInteractionTracking;
import com.fenvaza.crypto.CryptoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;

public class UserInteractionTracker {
	private static final Logger logger = Logger.getLogger(UserInteractionTracker.class);
	
	public static final String WEB_APP_CONTEXT_LINK_TRACKING = "nlt2";

	private final static String CIPHER_NAME = "LinkTracking";
	
	private static ArrayList<PatternProcessor> patternProcessors1 = new ArrayList<PatternProcessor>();
	private static final String ACTION_VIEW = "view";
	private static final String ACTION_CLICK = "click";
	private static final HashSet<String> knownActions = new HashSet<String>();
	static {
		// Groups are the attribute prefix, URL, closing quote and link text; only URLs starting
		// with http match, so relative links are left as they are.
		patternProcessors1.add(new PatternProcessor("(<a\\s+[^>]*href=\")(http[^\"]+)(\")[^>]*>([^<]*)<", ACTION_CLICK));
		patternProcessors1.add(new PatternProcessor("(<img\\s+[^>]*src=\")(http[^\"]+)(\")", ACTION_VIEW));
		//Remember to register cipher
	    try {
	    	// The cipher must be registered before makeTrack or decryptLinkTracking run. A failure
	    	// here is logged as an error.
	    	CryptoUtils.getInstance().registerCipher(CIPHER_NAME);
	    }catch (Exception e) {
	        logger.error("Unable to register cipher " + CIPHER_NAME + "; link tracking encrypt/decrypt will fail", e);
	    }
	}
	
	private static class PatternProcessor extends HtmlPatternProcessor{
		private String actionType;
		public PatternProcessor(String regex, String actionType) {
			super(regex);
			this.actionType = actionType;
			knownActions.add(actionType);
		}
		
		public String process(final String trackTarget, final String trackSubTarget, final String trackUser, String html, final boolean makeItShort, ObjectHolder<Integer> count) throws Exception {
			return super.process(html, new Converter() {
				public String convert(String target, Matcher m) throws Exception {
					String enclosedText = null;
					// Only the anchor pattern has a fourth group, so image matches pass null text
					// and skip the text check in convertTarget.
					if(m.groupCount()==4) {
						enclosedText = m.group(4);
					}
					
					return convertTarget(trackTarget, trackSubTarget, trackUser, target, enclosedText, makeItShort);
				}
			}, count);
		}
		
		
		protected String convertTarget(final String trackTarget, final String trackSubTarget, final String trackUser, String target, String enclosedText, final boolean makeItShort) throws Exception {
			//make sure text is not also link for ex: <a href="xyz">xyz</a>: cannot shrink enclosedText if it is a link
			if(enclosedText!=null && target!=null) {
				enclosedText = enclosedText.toLowerCase().trim();
				if(enclosedText.contains("http") || enclosedText.equals(target.toLowerCase().trim())) {
					return target; 
				}
			}
			
			//make sure not local link
			if(isUnTrackedUrl(target)) {
				return target;
			}
			
			return makeTrack(trackTarget, trackSubTarget, trackUser, actionType, target, makeItShort);
		}
		
	}
	
	private static String makeTrack(String trackTarget, String trackSubTarget, String trackUser, String actionType, String target, boolean makeItShort) throws Exception{
		UserInteractionTracking t = new UserInteractionTracking();
		t.setTrackTarget(trackTarget);
		t.setTrackSubTarget(trackSubTarget);
		t.setTrackUser(trackUser);
		t.setAction(actionType);
		t.setDestination(target);
		// The bean becomes a property map and then one combined string, the form that
		// splitComboConfig reads back in decryptLinkTracking.
		Map<String, String> m = BeanUtils2.describe(t, true);
		ComboFieldBuilder cfb = new ComboFieldBuilder().append(m);
		
		target = cfb.toString();
		target = CryptoUtils.getInstance().generalEncrypt(target, CIPHER_NAME, false);
		// The result is the prefix, then "/nlt2/", then the encrypted text; with makeItShort it
		// also goes through the URL shortener.
		target = PCNGConfig.getInstance().getConfig("network.marketing.tracking.https.prefix")+"/"+WEB_APP_CONTEXT_LINK_TRACKING+"/"+ target;
		if(makeItShort) {
			target = URLShortener.Util.getInstance().shorten(target, 0, 0L, null, null, 30);
		}
		knownActions.add(actionType);
		return target;
	}
	
	public static Set<String> getKnownActions(){
		// The view is read-only but shows later additions to the shared set.
		return Collections.unmodifiableSet(knownActions);
	}
	
	/**check whether url is to localhost or 10.x.x.x
	 * 
	 * @param s
	 * @return
	 */
	public static boolean isUnTrackedUrl(String s) {
		return s!=null && SKIP_TRACK.matcher(s).matches();
	}
	
	/**target is like ClassName-trackingId
	 * 
	 * @param claz
	 * @param trackingId
	 * @return
	 */
	public static String toTrackTarget(Class claz, Long trackingId) {
		return claz.getSimpleName()+"-"+trackingId;
	}
	public static String toTrackTarget(AbstractBO sbo) {
		String trackTarget = null;
		if(sbo!=null) {
			trackTarget = toTrackTarget(sbo.getClass(), sbo.getTrackingId());
		}
		return trackTarget;
	}
	
	/**Transparent image used as the hidden tracker that catches any view.
	 */
	private final static String TRACK_ALL_IMG_URL = "https://tracking.example/static/images/transparent.gif";
	private final static Pattern SKIP_TRACK = Pattern.compile("^https?://(10\\.\\d+\\.\\d+\\.\\d+|localhost|127\\.0\\.0\\.1)[/$]?.*$", Pattern.CASE_INSENSITIVE);
	/**
	 * The hidden image is always tracked as a view and always shortened.
	 */
	private static String makeHiddenTracking(String trackTarget, String trackSubTarget, String trackUser) throws Exception{
		return "<div>"+
		"<img src=\""+makeTrack(trackTarget, trackSubTarget, trackUser, ACTION_VIEW, TRACK_ALL_IMG_URL, true) + "\" "
		+"style=\"border:none;width:1px;height:1px;visibility: hidden;\" "
		+"width=\"1px\" "
		+"height=\"1px\" "
		+ "alt='image'/"
		+ ">"+
		"</div>";
	}
	
	private static String insertTrackAll(String trackTarget, String trackSubTarget, String trackUser, String html) throws Exception{
		// The tracker goes just before "</body>" when that tag is found after index 0; otherwise
		// it is appended only to content MimeUtil takes as HTML.
		if(html.indexOf(TRACK_ALL_IMG_URL)<0) {
			int i = html.indexOf("</body>");
			if(i>0) {
				html = html.substring(0, i)+ makeHiddenTracking(trackTarget, trackSubTarget, trackUser)+"\n"+html.substring(i);
			}else {
				//this method can be call on text
				if(MimeUtil.isHtmlContent(html)) {
					html = html + makeHiddenTracking(trackTarget, trackSubTarget, trackUser);
				}else {
					logger.debug("No track all image and unable to insert track all, as content is likely not html");
				}
			}
		}
		
		return html;
	}
	
	/**Modify links so they are tracked. Select to give the option of using track all only or standard link tracking
	 * as well.
	 *  
	 * @param trackTarget
	 * @param trackSubTarget
	 * @param trackUser
	 * @param html
	 * @param insertHiddenTrackAllOnly
	 * @param makeItShort
	 * @return
	 * @throws Exception
	 */
	public static String prepareLinkTracking(final String trackTarget, final String trackSubTarget, final String trackUser, String html, boolean insertHiddenTrackAllOnly, boolean makeItShort) throws Exception {
		if(!insertHiddenTrackAllOnly) {
			// One counter is shared by both processors, so it counts over anchors and images for
			// this call.
			ObjectHolder<Integer> count = new ObjectHolder<Integer>(0);
			for(PatternProcessor pp : patternProcessors1) {
				html = pp.process(trackTarget, trackSubTarget, trackUser, html, makeItShort, count);
			}
		}
		
		html = insertTrackAll(trackTarget, trackSubTarget, trackUser, html);
		// Fires on every call, track-all-only calls included.
		if(onNewTrackMadeListener!=null) {
			onNewTrackMadeListener.fired(trackTarget, trackSubTarget);
		}
		return html;
	}
	
	public static UserInteractionTracking decryptLinkTracking(String s) throws Exception{
		// Uses the same cipher name as makeTrack; map keys are copied onto bean properties by
		// name.
		s = CryptoUtils.getInstance().generalDecrypt(s, 0L, CIPHER_NAME, true);
		Map<String, String> m = ComboFieldBuilder.splitComboConfig(s);
		UserInteractionTracking t = new UserInteractionTracking();
		BeanUtils.populate(t, m);
		return t;
	}
	
	public static boolean isDisableAllUserInteractionTracking() {
		// False when the setting is absent.
		return PCNGConfig.getInstance().getConfigAsBoolean("quavibex.link.tracking.disable.all", false);
	}
	
	private static Listener<String, String> onNewTrackMadeListener;
	public static void setOnNewTrackMadeListener(Listener<String, String> onNewTrackMadeListener) {
		UserInteractionTracker.onNewTrackMadeListener = onNewTrackMadeListener;
	}
}
