/*
 * Lazily created singleton that wraps a Gson skipping every field annotated with ExcludeJSON;
 * fromJSON parses a string into the given type and returns it as Object for the caller to cast.
 */
package gz.demo.trade.util;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

/**
 * JSON转换工具，跳过标记了@ExcludeJSON的字段
 */
public class JsonUtil {
	private static JsonUtil instance;
	private Gson gson;

	private JsonUtil() {
		gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
			@Override
			public boolean shouldSkipField(FieldAttributes f) {
				// Only the annotation decides; no whole class is ever skipped.
				return f.getAnnotation(ExcludeJSON.class) != null;
			}

			@Override
			public boolean shouldSkipClass(Class<?> clazz) {
				return false;
			}
		}).create();
	}

	public static synchronized JsonUtil getInstance() {
		if (instance == null) {
			instance = new JsonUtil();
		}
		return instance;
	}

	/**
	 * For example, fromJSON(PersonalInfomation.class, text) returns a PersonalInfomation that the
	 * caller casts.
	 */
	public Object fromJSON(Type type, String json) {
		return gson.fromJson(json, type);
	}
}
