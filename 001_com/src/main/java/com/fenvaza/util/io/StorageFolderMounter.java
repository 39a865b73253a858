/*
 * Tracks by relative path which folders this instance has mounted, and stores each folder's last
 * entry time. Mounting happens only if the folder exists, its filesystem type is not "fuseblk",
 * and a sibling ".zip" file exists.
 */
package com.fenvaza.util.io;

import com.fenvaza.util.ExternalCmd;
import com.fenvaza.util.ObjectHolder;
import com.fenvaza.util.PCNGConfig;
import com.fenvaza.util.os.CommandRunnerUtil;

import java.io.File;
import java.util.HashMap;

// Mounts a storage folder's zip bundle via fuse-zip when the folder is entered.

public class StorageFolderMounter {
	/**
	 * A key is present only after a mount command has run; the value is the time of the latest
	 * `onEnter`.
	 */
	private HashMap<String, ObjectHolder<Long>> lastUsage = new HashMap<String, ObjectHolder<Long>>();
	
	public void onEnter(String relativePath) {
		ObjectHolder<Long> l = lastUsage.get(relativePath);
		if(l == null) {
			try {
				File fullPath2Month = PCNGConfig.getInstance().getFullAudioFilePath(relativePath);
				
				if(!fullPath2Month.exists()){
					return;
				}
				
				// `stat -f -c %T` prints the filesystem type of the folder.
				ExternalCmd cmd = new ExternalCmd("stat", "-f", "-c", "%T", fullPath2Month.getAbsolutePath());
				String result = CommandRunnerUtil.execute4Output(cmd);
				if("fuseblk".equals(result)){
					return; // already fuse mounted...
				}
				
				File zipFile = new File(fullPath2Month.getAbsolutePath() + ".zip");
				if(!zipFile.exists()){
					return;  // no relevant zip files...
				}
				
				cmd = new ExternalCmd("fuse-zip", zipFile.getAbsolutePath(), fullPath2Month.getAbsolutePath());
				CommandRunnerUtil.executeCmd(cmd);
				
				l = new ObjectHolder<Long>(0L);
				lastUsage.put(relativePath, l);
			}catch(Exception ex) {
				ex.printStackTrace();
				return;
			}
		}
		
		l.value = System.currentTimeMillis();
	}
}
