/*
 * Appends a string to a named file under a folder on external storage, creating the folder when
 * absent.
 */
package ws.evvirex.core.utils;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class WriteStringToSdCard {
	
	
	public static void writeLogStringToFile(String folder, String fileName, String text){
		// folder is appended directly to the external storage root, so it needs a leading
		// separator, e.g. "/evvirex/logs".
		String path =  String.format("%s%s",
		Environment.getExternalStorageDirectory().toString(), folder);
		
		File folderFile = new File(path);
		if (!folderFile.exists()) {
			folderFile.mkdirs();
		}	
		
		try{
			File logFile = new File(path, fileName);
			if (logFile != null && logFile.canWrite()) {
				logFile.createNewFile();
			}
			// The FileWriter opens in append mode, so each call adds to the end and creates the
			// file if missing; 1024 is the buffer size in characters.
			Writer out = new BufferedWriter(new FileWriter(logFile, true), 1024);
			
			out.write(text);
			
			out.close();
		}catch(IOException e){
			Log.wtf("wtf", "wtf", e);
		}
	}


}
