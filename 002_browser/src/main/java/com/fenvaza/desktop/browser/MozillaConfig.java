/*
 * Makes sure the Mozilla profile used by SWT's embedded browser holds this application's data. The
 * profile path is read through reflection from SWT's internal MozillaDelegate. isConfigured checks
 * that each file from config/mozilla.data is present and that prefs.js carries one of two signer
 * names. If that check fails, config either builds a new profile from an OS-specific zip or copies
 * the config files over an existing profile.
 */
package com.fenvaza.desktop.browser;

import com.fenvaza.util.OSChecker;
import com.fenvaza.util.zip.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;
import org.eclipse.swt.browser.Browser;

public class MozillaConfig {
	private static final Logger logger = Logger.getLogger(MozillaConfig.class);
	private static final String QUAVIBEX_FF_SIGNER=
			"CN=Firefox Signer,OU=quavibex,O=PC-NG Inc,L=Boston,ST=MA,C=US".toLowerCase();

	private static final String SMM_FF_SIGNER=
			"CN=Firefox Signer,OU=SearchMyMeetings,O=PC-NG Inc,L=Boston,ST=MA,C=US".toLowerCase();	
	
	public void config() throws Exception{
		logger.debug("Target xulrunner profile at: " + getProfileLoc());
		
		if(!isConfigured()){
			File loc = new File(getProfileLoc());
			if(!loc.exists()){
				// The archive path is lib-, then the lowercased string form of the OS type, then
				// /pcng.mozilla.data.zip, relative to the working directory.
				File data = new File("lib-" + OSChecker.getOSType().toString().toLowerCase() + "/pcng.mozilla.data.zip");
				logger.info("PCNG Profile not exist yet. Creating it from " + data.getAbsolutePath());
				loc.mkdirs();
				ZipUtil.unzip(data, loc);
			}else{
				// For an existing profile, each regular file is deleted and rewritten from
				// config/mozilla.data, directories are skipped, and other profile files stay
				// untouched.
				for(File data : new File("config/mozilla.data").listFiles()){
					if(data.isFile()){
						File fileInProfile = new File(getProfileLoc(), data.getName());
						if(fileInProfile.exists()){
							fileInProfile.delete();
						}
						copy(data, fileInProfile);	
					}
				}
			}
		}
	}
	
	private String getProfileLoc() throws Exception{
		// A delegate is built with a null Browser only so its non-public getProfilePath can be
		// called; both members are made accessible first.
		Class<?> delegateCls = Class.forName("org.eclipse.swt.browser.MozillaDelegate");
		Constructor<?> constructor = delegateCls.getDeclaredConstructor(Browser.class);
		constructor.setAccessible(true);
		Object delegate = constructor.newInstance((Browser)null);
		Method m = delegateCls.getDeclaredMethod("getProfilePath");
		m.setAccessible(true);
		return (String)m.invoke(delegate);
	}
	
	private boolean isConfigured() throws Exception{
		for(File data : new File("config/mozilla.data").listFiles()){
			if(!data.isDirectory()){
				File fileInProfile = new File(getProfileLoc(), data.getName());
				if(!fileInProfile.exists()){
					return false;
				}
			}
		}
		
		// The signer match ignores case because both the constants and each line are lowercased;
		// any line containing either name counts.
		File prefs = new File(getProfileLoc(), "prefs.js");
		FileReader fr = new FileReader(prefs);
		LineNumberReader lnr = new LineNumberReader(fr);
		try{
			String line = null;
			while((line = lnr.readLine()) != null){
				line = line.toLowerCase();
				if(line.contains(QUAVIBEX_FF_SIGNER) || line.contains(SMM_FF_SIGNER)){
					return true;
				}
			}
		}finally{
			lnr.close();
			fr.close();
		}
		return false;
	}
	
	private void copy(File from, File to) throws Exception{
		byte[] b = new byte[1024];
		int l;
		FileOutputStream out = new FileOutputStream(to);
		try{
			FileInputStream in = new FileInputStream(from);
			try{
				while((l = in.read(b)) >= 0){
					out.write(b, 0, l);
				}
			}finally{
				in.close();
			}
		}finally{
			out.close();
		}
	}
}
