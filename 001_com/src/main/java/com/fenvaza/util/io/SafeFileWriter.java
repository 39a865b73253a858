/*
 * Lets a callback write to a temporary sibling file and then moves that file onto the target. The
 * temp name adds a counter and the current milliseconds to the target path. If the callback or the
 * move fails, the `finally` block deletes any leftover temp file.
 */
package com.fenvaza.util.io;

import com.fenvaza.util.CallBack_WithException;
import com.fenvaza.util.PCNGUtil;

import java.io.File;

public class SafeFileWriter {
	private static long write_id = 0;
	
	public static void safeWrite(File target, CallBack_WithException<File> writeTask) throws Exception {
		File tmp = new File(target.getAbsolutePath() + "." + (write_id ++) + "." + System.currentTimeMillis());
		
		try {
			writeTask.onCallBack(tmp);
			PCNGUtil.moveFile(tmp, target);
		}finally {
			if(tmp.exists()) {
				PCNGUtil.warn("During safe file write, " + tmp.getAbsolutePath() + " still exists when finish. It seems the write has failed somehow. Will delete it anyway.");
				tmp.delete();
			}
		}
	}
	
	public interface FileWriteTask{
		void doWrite(File target) throws Exception;
	}
}
