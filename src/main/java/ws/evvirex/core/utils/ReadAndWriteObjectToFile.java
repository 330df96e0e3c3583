package ws.evvirex.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialisation of one object to or from a file.
 */
public class ReadAndWriteObjectToFile {

	/**
	 * Returns the object stored in file, or null when it is missing or unreadable.
	 */
	public static Object readObjectFromFile(File file) {
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Debug.logException("readObjectFromFile", e);
			return null;
		}
	}

	public static void writeObjectToFile(File file, Object object) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
		try {
			out.writeObject(object);
		} finally {
			out.close();
		}
	}
}
