// Stand-in for the trade server behind the app's http://…/*.php addresses and the chat server
// behind ws://…:8282, written for this project from the app's requests (README): one small in-memory
// program; the SMS codes and mails it "sends" go to its log. Alone (as root, port 80):
// java -cp target/test-classes:<gson jar>:<Java-WebSocket jar> -Dtrade.stub.ip=127.0.0.1 tradestub.TradeServer
package tradestub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class TradeServer {
	private static final String[] TYPES = { "电脑", "手机", "相机", "数码配件", "家具用品", "交通工具", "电脑配件",
			"书籍周刊", "男装", "女装", "个性物品", "运动器材" };
	private static final String[] PROFILE = { "email", "tel", "username", "sex", "prov", "school", "telhide",
			"information" };
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final Random RND = new Random();

	// One store per JVM, of JDK types only, kept in the system properties: Robolectric loads this
	// class once per sandbox, and every copy must use the one running server and its store.
	private static final Map<String, Object> STORE = shared();
	private static final Map<String, Map<String, String>> USERS = part("users", new HashMap<>());
	private static final List<Map<String, String>> PRODUCTS = part("products", new ArrayList<>());
	private static final Map<String, Map<String, String>> DRAFTS = part("drafts", new HashMap<>());
	private static final Map<String, Map<String, String>> SEARCHES = part("searches", new HashMap<>());
	private static final Map<String, String> CODES = part("codes", new HashMap<>());
	private static final Map<String, byte[]> PICS = part("pictures", new HashMap<>());
	private static final Map<String, List<Map<String, String>>> HISTORY = part("history", new HashMap<>());
	private static final Map<String, List<Map<String, String>>> KEPT = part("kept", new HashMap<>());
	private static final List<String> LOG = part("log", new ArrayList<>());
	private static final AtomicInteger SEQ = part("seq", new AtomicInteger(1000));
	private static final Map<String, String> DOWN = part("down", new HashMap<>());
	// uid → connection; used by the copy that runs the chat server
	private static final Map<String, WebSocket> ONLINE = new HashMap<>();
	private static boolean echo;

	private TradeServer() {
	}

	public static void main(String[] args) throws InterruptedException {
		echo = true;
		start();
		System.out.println("trade stand-in on " + System.getProperty("trade.stub.ip", "127.0.0.1") + ":80 and :8282");
		Thread.currentThread().join();
	}

	/** Starts HTTP on trade.stub.ip:80 and the chat on :8282, once per JVM. */
	public static void start() {
		synchronized (STORE) {
			if (STORE.containsKey("started")) {
				return;
			}
			String ip = System.getProperty("trade.stub.ip", "127.0.0.1");
			try {
				HttpServer http = HttpServer.create(new InetSocketAddress(ip, 80), 0);
				http.createContext("/", TradeServer::handle);
				http.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "tradestub-http");
					t.setDaemon(true);
					return t;
				}));
				http.start();
				new Chat(new InetSocketAddress(ip, 8282)).start();
				for (int i = 0;; i++) { // Java-WebSocket 1.3.0 binds on its own thread: wait for it
					try (Socket s = new Socket()) {
						s.connect(new InetSocketAddress(ip, 8282), 500);
						break;
					} catch (IOException e) {
						if (i == 50) {
							throw e;
						}
						Thread.sleep(100);
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException("trade stand-in cannot start on " + ip, e);
			}
			STORE.put("started", Boolean.TRUE);
		}
	}

	/** While down, every HTTP request fails with 500 and a plain-text body, as a broken server does. */
	public static void down(boolean down) {
		synchronized (STORE) {
			if (down) {
				DOWN.put("down", "yes");
			} else {
				DOWN.clear();
			}
		}
	}

	/** Empties users, products, drafts, searches, codes, pictures, chats and the log, and brings it up. */
	public static void reset() {
		synchronized (STORE) {
			for (Object o : STORE.values()) {
				if (o instanceof Map) {
					((Map<?, ?>) o).clear();
				} else if (o instanceof List) {
					((List<?>) o).clear();
				}
			}
		}
	}

	public static List<String> log() {
		synchronized (STORE) {
			return new ArrayList<>(LOG);
		}
	}

	public static void addUser(String uid, String password, String username, String prov, String school) {
		synchronized (STORE) {
			Map<String, String> u = newUser(uid, md5(password), prov, school);
			if (username != null) {
				u.put("username", username);
			}
		}
	}

	public static String addProduct(String uid, String type, String title, String price, String school,
			String content, String addTime, byte[]... pictures) {
		synchronized (STORE) {
			Map<String, String> p = new LinkedHashMap<>();
			words(p, uid, type, title, price, school, content);
			for (byte[] b : pictures) {
				addPicture(p, b);
			}
			return product(p, addTime);
		}
	}

	public static Map<String, String> user(String uid) {
		synchronized (STORE) {
			Map<String, String> u = USERS.get(uid);
			return u == null ? null : new LinkedHashMap<>(u);
		}
	}

	public static List<Map<String, String>> products() {
		synchronized (STORE) {
			List<Map<String, String>> l = new ArrayList<>();
			for (Map<String, String> p : PRODUCTS) {
				l.add(new LinkedHashMap<>(p));
			}
			return l;
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> shared() {
		System.getProperties().putIfAbsent("tradestub.store", new HashMap<String, Object>());
		return (Map<String, Object>) System.getProperties().get("tradestub.store");
	}

	@SuppressWarnings("unchecked")
	private static <T> T part(String key, T empty) {
		synchronized (STORE) {
			STORE.putIfAbsent(key, empty);
			return (T) STORE.get(key);
		}
	}

	private static void log(String line) {
		synchronized (STORE) {
			LOG.add(line);
		}
		if (echo) {
			System.out.println(line);
		}
	}

	// ---- HTTP ----

	private static void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			byte[] body = read(ex.getRequestBody());
			String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
			String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Map<String, String> m = form(query);
			String line = ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + dec(query));
			if (ct.startsWith("application/x-www-form-urlencoded")) {
				String f = new String(body, "UTF-8");
				m.putAll(form(f));
				line += " " + dec(f);
			}
			byte[] file = ct.startsWith("multipart/form-data") ? upload(ct, body) : null;
			synchronized (STORE) {
				log(line);
				if (!DOWN.isEmpty()) {
					throw new IOException("server down");
				}
				if (path.startsWith("/upload/")) {
					out = PICS.get(path.substring(8));
					if (out == null) {
						throw new FileNotFoundException(path);
					}
					type = imageType(out) != null ? imageType(out) : "application/octet-stream";
				} else {
					String client = ex.getRemoteAddress().getAddress().getHostAddress();
					out = json(route(path, m, file, client)).getBytes("UTF-8");
				}
			}
		} catch (Exception e) {
			log("error: " + e);
			status = e instanceof FileNotFoundException ? 404 : 500;
			type = "text/plain; charset=utf-8";
			out = e.toString().getBytes("UTF-8");
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private static Object route(String path, Map<String, String> m, byte[] file, String client) throws IOException {
		String uid = m.get("uid");
		Map<String, String> u = uid == null ? null : USERS.get(uid);
		switch (path + "?" + m.get("action")) {
		case "/index.php?newPro": {
			List<Map<String, String>> l = new ArrayList<>();
			for (Map<String, String> p : newest()) {
				if ("1".equals(p.get("inFrame")) && l.size() < 10) {
					l.add(p);
				}
			}
			return list(l);
		}
		case "/classify.php?findPro":
			return find(m, client);
		case "/classify.php?delCookie":
			SEARCHES.remove(client);
			return res("cookieDeleted");
		case "/user.php?sendCode": {
			String tel = m.get("tel");
			boolean known = USERS.containsKey(tel);
			if ("register".equals(m.get("type")) == known) {
				return res(known ? "exist" : "nonexist");
			}
			String code = String.format("%06d", RND.nextInt(1000000));
			CODES.put(tel, code);
			log("SMS to " + tel + ": code " + code);
			return res("success");
		}
		case "/user.php?register": {
			boolean phone = "phone".equals(m.get("type"));
			String id = m.get(phone ? "tel" : "email");
			if (USERS.containsKey(id)) {
				return res("exist");
			}
			if (phone && !code(id, m.get("code"))) {
				return res("codeError");
			}
			newUser(id, m.get("pwd"), m.get("prov"), m.get("school"));
			return res("success");
		}
		case "/user.php?login": {
			u = USERS.get(m.get("user"));
			if (u == null) {
				return res("nonexist");
			}
			if (!u.get("pwd").equals(m.get("pwd"))) {
				return res("pwdError");
			}
			Map<String, String> d = new LinkedHashMap<>(u);
			d.remove("pwd");
			return res("success", "resData", d);
		}
		case "/user.php?retrieve":
			if ("email".equals(m.get("type"))) {
				u = USERS.get(m.get("email"));
				if (u == null) {
					return res("nonexist");
				}
				String pwd = Long.toString(RND.nextLong() & Long.MAX_VALUE, 36).substring(0, 8);
				u.put("pwd", md5(pwd));
				log("Mail to " + m.get("email") + ": your new password is " + pwd);
				return res("sendOk");
			}
			u = USERS.get(m.get("tel"));
			if (u == null) {
				return res("nonexist");
			}
			if (!code(m.get("tel"), m.get("code"))) {
				return res("codeError");
			}
			u.put("pwd", m.get("newPwd"));
			return res("updateSuccess");
		case "/user.php?pwdForget":
			if (u == null) {
				return res("updateErr");
			}
			if (!u.get("pwd").equals(m.get("oldPwd"))) {
				return res("oldPwdError");
			}
			u.put("pwd", m.get("newPwd"));
			return res("success");
		case "/user.php?myPro": {
			List<Map<String, String>> l = new ArrayList<>();
			for (Map<String, String> p : newest()) {
				if (p.get("uid").equals(uid)) {
					l.add(p);
				}
			}
			return list(l);
		}
		case "/user.php?update":
			if ("img".equals(m.get("type"))) {
				String url = addPicture(new HashMap<>(), need(file));
				if (u != null) {
					u.put("icon", url);
				}
				return Collections.singletonMap("img", url);
			}
			if (u == null) {
				return res("nonexist");
			}
			for (String k : PROFILE) {
				if (m.containsKey(k)) {
					u.put(k, m.get(k));
				}
			}
			return res("success");
		case "/user.php?userInfo": {
			if (u == null) {
				return res("nonexist");
			}
			Map<String, String> d = new LinkedHashMap<>();
			for (String k : new String[] { "username", "sex", "school", "email", "information", "icon" }) {
				d.put(k, u.get(k));
			}
			return res("success", "resData", d);
		}
		case "/product.php?inFrameChange":
			for (Map<String, String> p : PRODUCTS) {
				if (p.get("orderNum").equals(m.get("orderNum"))) {
					p.put("inFrame", "1".equals(p.get("inFrame")) ? "2" : "1");
					return res("success", "inFrame", p.get("inFrame"));
				}
			}
			return res("notData");
		case "/product.php?launch":
			words(draft(uid), uid, m.get("type"), m.get("title"), m.get("price"), m.get("school"), m.get("content"));
			finish(uid);
			return res("success");
		case "/product.php?uploadImg": {
			Map<String, String> d = draft(uid);
			String url = addPicture(d, need(file));
			d.put("picNum", m.get("picNum"));
			finish(uid);
			return res("success", "img", url);
		}
		default:
			throw new FileNotFoundException(path + "?action=" + m.get("action"));
		}
	}

	/** findPro: type/school/keywords start a new search for this client; without them its last one is used. */
	private static Object find(Map<String, String> m, String client) {
		Map<String, String> f = new HashMap<>();
		for (String k : new String[] { "type", "school", "keywords" }) {
			if (m.containsKey(k)) {
				f.put(k, m.get(k));
			}
		}
		if (f.isEmpty() && SEARCHES.containsKey(client)) {
			f = SEARCHES.get(client);
		} else {
			SEARCHES.put(client, f);
		}
		String type = f.get("type"), school = f.get("school"), kw = f.get("keywords");
		if (type != null && !Arrays.asList(TYPES).contains(type)) {
			return res("notType");
		}
		double min = num(m.get("priceMin"), Double.NEGATIVE_INFINITY);
		double max = num(m.get("priceMax"), Double.POSITIVE_INFINITY); // absent or "∞": no limit
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> p : newest()) {
			double price = num(p.get("price"), 0);
			if ("1".equals(p.get("inFrame")) && (type == null || type.equals(p.get("type")))
					&& (school == null || school.equals(p.get("dealSchool")))
					&& (kw == null || has(p.get("title"), kw) || has(p.get("content"), kw)) && price >= min
					&& price <= max) {
				l.add(p);
			}
		}
		String order = m.get("order");
		if ("minmax".equals(order) || "maxmin".equals(order)) {
			Comparator<Map<String, String>> c = Comparator.comparingDouble(p -> num(p.get("price"), 0));
			l.sort("minmax".equals(order) ? c : c.reversed());
		}
		return l.isEmpty() ? res(type != null ? "notHaveType" : "notData") : res("success", "resData", l);
	}

	private static List<Map<String, String>> newest() {
		List<Map<String, String>> l = new ArrayList<>(PRODUCTS);
		Collections.reverse(l); // the later one first among equal times
		l.sort((a, b) -> b.get("addTime").compareTo(a.get("addTime")));
		return l;
	}

	private static Map<String, String> newUser(String uid, String pwd, String prov, String school) {
		boolean mail = uid.contains("@");
		Map<String, String> u = new LinkedHashMap<>();
		u.put("uid", uid);
		u.put("pwd", pwd);
		u.put("username", uid);
		u.put("tel", mail ? "" : uid);
		u.put("email", mail ? uid : "");
		u.put("sex", "");
		u.put("prov", prov);
		u.put("school", school);
		u.put("information", "");
		u.put("telhide", "2");
		u.put("icon", "");
		USERS.put(uid, u);
		return u;
	}

	private static boolean code(String tel, String code) {
		boolean ok = code != null && code.equals(CODES.get(tel));
		if (ok) {
			CODES.remove(tel);
		}
		return ok;
	}

	private static Map<String, String> draft(String uid) {
		return DRAFTS.computeIfAbsent(uid, k -> new LinkedHashMap<>());
	}

	private static void words(Map<String, String> p, String uid, String type, String title, String price,
			String school, String content) {
		p.put("uid", uid);
		p.put("type", type);
		p.put("title", title);
		p.put("price", price);
		p.put("dealSchool", school);
		p.put("content", content);
	}

	/** A draft becomes a product once it has its words and picNum pictures (img1..imgK). */
	private static void finish(String uid) {
		Map<String, String> d = DRAFTS.get(uid);
		String k = d.get("picNum");
		if (d.containsKey("title") && k != null && d.containsKey("img" + k)) {
			DRAFTS.remove(uid);
			d.remove("picNum");
			product(d, null);
		}
	}

	private static String product(Map<String, String> p, String addTime) {
		String n = String.valueOf(SEQ.incrementAndGet());
		p.put("orderNum", n);
		p.put("addTime", addTime != null ? addTime : now());
		p.put("inFrame", "1");
		p.put("proIco", p.getOrDefault("img1", ""));
		PRODUCTS.add(p);
		return n;
	}

	/** Stores a picture, puts its URL under the next free imgN of d and returns it. */
	private static String addPicture(Map<String, String> d, byte[] b) {
		String t = imageType(b);
		String name = SEQ.incrementAndGet() + (t == null ? ".bin" : "." + t.substring(6));
		PICS.put(name, b);
		int n = 1;
		while (d.containsKey("img" + n)) {
			n++;
		}
		d.put("img" + n, "http://trade.example/upload/" + name);
		return d.get("img" + n);
	}

	private static String imageType(byte[] b) {
		try {
			return URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(b));
		} catch (IOException e) {
			return null;
		}
	}

	private static Map<String, Object> res(String result, Object... more) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("result", result);
		for (int i = 0; i < more.length; i += 2) {
			r.put((String) more[i], more[i + 1]);
		}
		return r;
	}

	private static Object list(List<Map<String, String>> l) {
		return l.isEmpty() ? res("notData") : res("success", "resData", l);
	}

	/** JSON with everything beyond ASCII written as \\uXXXX, readable in any client charset. */
	private static String json(Object o) {
		StringBuilder b = new StringBuilder();
		for (char c : GSON.toJson(o).toCharArray()) {
			b.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		}
		return b.toString();
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static double num(String s, double none) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return none;
		}
	}

	private static boolean has(String s, String part) {
		return s != null && s.contains(part);
	}

	private static String md5(String s) { // as util/MD5Password
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes())) {
				b.append(String.format("%02x", x & 255));
			}
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String dec(String s) throws IOException {
		return URLDecoder.decode(s, "UTF-8");
	}

	private static Map<String, String> form(String s) throws IOException {
		Map<String, String> m = new HashMap<>();
		if (s != null) {
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				if (!kv.isEmpty()) {
					m.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
				}
			}
		}
		return m;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) != -1;) {
			o.write(buf, 0, n);
		}
		return o.toByteArray();
	}

	/** The bytes of the multipart part named uploadFile, or null. */
	private static byte[] upload(String ct, byte[] b) throws IOException {
		String s = new String(b, "ISO-8859-1"); // one char per byte
		String d = "--" + ct.substring(ct.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		for (int i = s.indexOf(d), j; i >= 0; i = j) {
			j = s.indexOf(d, i + d.length());
			int h = s.indexOf("\r\n\r\n", i);
			if (j < 0 || h < 0 || h > j) {
				break;
			}
			if (s.substring(i, h).matches("(?s).*[;\\s]name=\"?uploadFile\\b.*")) {
				return Arrays.copyOfRange(b, h + 4, j - 2);
			}
		}
		return null;
	}

	private static byte[] need(byte[] file) throws IOException {
		if (file == null) {
			throw new IOException("no part uploadFile");
		}
		return file;
	}

	// ---- Chat ----

	private static String pair(String a, String b) {
		return a.compareTo(b) < 0 ? a + "\n" + b : b + "\n" + a;
	}

	private static String str(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static void chat(WebSocket c, String text) {
		log("chat " + text);
		JsonObject o = JsonParser.parseString(text).getAsJsonObject();
		String type = str(o, "type"), from = String.valueOf(str(o, "fromUid")), to = String.valueOf(str(o, "toUid"));
		if ("login".equals(type)) {
			String uid = str(o, "loginUid");
			ONLINE.put(uid, c);
			List<Map<String, String>> kept = KEPT.remove(uid);
			if (kept != null) {
				c.send(json(Collections.singletonMap("isCheckMsg", kept)));
			}
		} else if ("chat".equals(type)) {
			Map<String, String> m = new LinkedHashMap<>();
			m.put("msg", str(o, "msg"));
			m.put("fromUid", from);
			m.put("toUid", to);
			m.put("username", str(o, "username"));
			m.put("time", now());
			HISTORY.computeIfAbsent(pair(from, to), k -> new ArrayList<>()).add(m);
			o.addProperty("time", m.get("time"));
			WebSocket t = ONLINE.get(to);
			if (t != null && t.isOpen()) {
				t.send(json(o));
			} else {
				KEPT.computeIfAbsent(to, k -> new ArrayList<>()).add(m);
			}
		} else if ("chatExist".equals(type)) {
			List<Map<String, String>> h = HISTORY.get(pair(from, to));
			c.send(json(h == null ? res("notData") : res("success", "resData", h)));
		}
	}

	private static final class Chat extends WebSocketServer {
		Chat(InetSocketAddress address) {
			super(address);
		}

		@Override
		public void onOpen(WebSocket c, ClientHandshake handshake) {
		}

		@Override
		public void onMessage(WebSocket c, String text) {
			synchronized (STORE) {
				try {
					chat(c, text);
				} catch (RuntimeException e) {
					log("chat error: " + e);
				}
			}
		}

		@Override
		public void onClose(WebSocket c, int code, String reason, boolean remote) {
			synchronized (STORE) {
				ONLINE.values().removeAll(Collections.singleton(c));
			}
		}

		@Override
		public void onError(WebSocket c, Exception e) {
			log("chat error: " + e);
		}
	}
}
