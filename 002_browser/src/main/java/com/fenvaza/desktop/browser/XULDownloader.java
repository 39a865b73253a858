/*
 * Picks a directory for XULRunner. If that directory lacks a LICENSE file, the configurer for the
 * current OS downloads and unpacks XULRunner into it while an info dialog is shown. Returns the
 * directory, or null if no usable directory can be made.
 */
package com.fenvaza.desktop.browser;

import com.fenvaza.desktop.browser.gui.InfoMessageBox;
import com.fenvaza.util.OSChecker;
import com.fenvaza.util.PCNGUtil;

import java.io.File;

public class XULDownloader {
	private boolean isXULRunnerLoc(File dir){
		return dir.exists() && new File(dir, "LICENSE").exists();
	}

	/**
	 * Find the place where we can alloc xulrunner
	 * @return null if failed
	 */
	public File getXULRunnerLoc(){
		// Prefers xulrunner under the working directory; if that directory cannot be created or
		// written, the fallback is .pcng.xulrunner in the user's home.
		File pcngLoc = new File("xulrunner");
		if(isXULRunnerLoc(pcngLoc)){
			return pcngLoc;
		}else{
			if(!pcngLoc.exists()){
				if(pcngLoc.mkdirs()){
					return pcngLoc;
				}else{
					return getPrivateHomeLoc();
				}
			}else if(pcngLoc.canWrite()){
				return pcngLoc;
			}else{
				return getPrivateHomeLoc();
			}
		}
	}

	private File getPrivateHomeLoc() {
		File privateHome = new File(System.getProperty("user.home"), ".pcng.xulrunner");
		if(privateHome.exists()){
			return privateHome;
		}else if(privateHome.mkdirs()){
			return privateHome;
		}else{
			return null;
		}
	}

	public File config() throws Exception{
		File xulrunnerLoc = getXULRunnerLoc();
		if(xulrunnerLoc == null){
			return null;
		}else if(isXULRunnerLoc(xulrunnerLoc)){
			return xulrunnerLoc;
		}else{
			System.out.println("Preparing XULRunner for the first time run....");
			InfoMessageBox d = InfoMessageBox.create();
			try{
				// For the default relative location getParentFile() is null, so this resolves to
				// .tmp in the working directory.
				File parent = new File(xulrunnerLoc.getParentFile(), ".tmp");
				parent.mkdir();
				switch(OSChecker.getOSType()){
				case Linux:
					new XULConfigurer_Linux().config(parent);
					break;
				case Windows:
					new XULConfigurer_Windows().config(parent);
					break;
				case MaxOSX:
					new XULConfigurer_MacOSX().config(parent);
					break;
				default:
					break;
				}
				// The archive is expected to unpack into a xulrunner subdirectory of .tmp; the
				// target directory is removed first so that subdirectory can be moved into its
				// place.
				xulrunnerLoc.delete();
				PCNGUtil.moveFile(new File(parent, "xulrunner"), xulrunnerLoc);
				parent.delete();
			}finally{
				d.getDialogShell().dispose();
				d.getShell().dispose();
			}
			return xulrunnerLoc;
		}
	}
}
