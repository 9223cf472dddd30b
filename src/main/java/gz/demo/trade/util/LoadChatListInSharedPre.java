/*
 * Converts a List<String> to and from Base64 text using Java object serialization, so a list can
 * be stored as a string. Feeding the output of listToString to stringToList gives back an equal
 * list. Results pass through static fields shared by all callers.
 */
package gz.demo.trade.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class LoadChatListInSharedPre {
	private static List<String> sceneList;// 序列化对象
	private static String sceneString;// 序列化字符串

	/**
	 * 字符串转成LIST
	 * 
	 * @param data
	 * @return
	 */

	public static List<String> stringToList(String data) {
		// Any failure, such as bad Base64 or a stream that does not hold a list, is swallowed. The
		// method then returns whatever sceneList last held, or null if nothing has been read yet.
		try {
			byte[] mobileBytes = Base64.decode(data.getBytes(), Base64.DEFAULT);
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(mobileBytes);
			ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
			sceneList = (List<String>) objectInputStream.readObject();
			objectInputStream.close();
		} catch (Exception e) {
		}
		return sceneList;
	}

	/**
	 * list转成String 序列化
	 * 
	 * @param list
	 * @return
	 */

	public static String listToString(List<String> list) {
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
			objectOutputStream.writeObject(list);
			// Base64.DEFAULT puts line breaks into long output; stringToList decodes with the same
			// flag.
			sceneString = new String(Base64.encode(byteArrayOutputStream.toByteArray(), Base64.DEFAULT));
			objectOutputStream.close();
		} catch (Exception e) {
		}
		return sceneString;
	}
}
