/*
 * A process-wide preference store backed by .pcng.prefs in the user's home directory. init loads
 * the file, and getPref and setPref work on keys under an appName prefix. save first lets each
 * registered callback push its current values, then writes the file.
 */
package com.fenvaza.desktop.browser;

import com.fenvaza.util.CallBack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Properties;

public class PreferenceManager {
	private static final PreferenceManager instance = new PreferenceManager();
	private Properties props = new Properties();
	private String appName = "none"; 
	private HashSet<CallBack<PreferenceManager>> preferenceSavers = 
		new HashSet<CallBack<PreferenceManager>>();
	
	private PreferenceManager(){
		
	}

	public void addPreferenceSaver(CallBack<PreferenceManager> callback){
		this.preferenceSavers.add(callback);
	}
	
	public String getPref(String key, String defval){
		// appName stays none in this class, so getPref("pcng.browser.width", ...) looks up
		// none.pcng.browser.width.
		String val = props.getProperty(appName + "." + key);
		if(val == null){
			return defval;
		}else{
			return val;
		}
	}
	
	public void setPref(String key, String val){
		props.setProperty(appName + "." + key, val);
	}
	
	public void init(){
		File f = getStorage();
		if(f.exists()){
			try{
				FileInputStream fis = new FileInputStream(f);
				try{
					props.load(fis);
				}finally{
					fis.close();
				}
			}catch(Exception e){}
		}
	}
	
	public void save(){
		for(CallBack<PreferenceManager> callback : preferenceSavers){
			// Each callback's exception is swallowed, so one failing saver does not stop the
			// others or the file write.
			try{
				callback.onCallBack(this);
			}catch(Exception e){}
		}
		
		File f = getStorage();
		try{
			FileOutputStream fos = new FileOutputStream(f);
			try{
				props.store(fos, "");
			}finally{
				fos.close();
			}
		}catch(Exception e){}
	}
	
	private File getStorage(){
		return new File(System.getProperty("user.home"), ".pcng.prefs");
	}
	
	public static PreferenceManager getInstance(){
		return instance;
	}
}
