/*
 * Stand-in for the app's backend (the loyalty API under /api, the push registry under /push, the
 * survey API under /survey) and its contents host (/contents/<appId>/fields.json, beacon.json):
 * a small working replacement that keeps users, tokens, balances, codes, cards, purchases, gifts,
 * notifications and surveys in memory, answering the calls of ../shared/gaps/api.md. Its
 * catalogue is catalog.json beside this file. Codes it would e-mail or text are read with
 * sentCode(to); pushes it would send through GCM are taken with takePushes(regId); sendNotifications()
 * plays the brand's console sending the catalogue's campaign and store notifications.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

	public static final int PORT = 8089;
	private static final String RUNNING = "stubserver.running";
	private static final long DAY = 86400000L;
	private static final Set<String> RESERVED = new LinkedHashSet<String>(Arrays.asList("application_id", "device_id",
			"json_device_data", "apn_token", "login", "email", "password", "json_data", "uid", "auth_token", "token"));

	private static HttpServer http;
	private static ExecutorService pool;
	private static String base;
	private static JSONObject cat;
	private static String catText;
	private static final SecureRandom rnd = new SecureRandom();
	private static int seq;
	/** The last notification's timestamp: each one gets its own, as a real backend stamps each when it creates it. */
	private static long lastStamp;
	private static final List<User> users = new ArrayList<User>();
	private static final Map<String, User> tokens = new HashMap<String, User>();
	private static final Map<Integer, JSONObject> codes = new HashMap<Integer, JSONObject>();
	private static final Map<String, String> outbox = new HashMap<String, String>();
	private static final Map<String, List<Map<String, String>>> pushes = new HashMap<String, List<Map<String, String>>>();
	private static final List<JSONObject> gifts = new ArrayList<JSONObject>();
	private static final Map<String, byte[]> files = new HashMap<String, byte[]>();

	static class User {
		final int id = ++seq;
		final String hex = hex(8);
		String password, fb = "", avatar = "";
		JSONObject profile = new JSONObject();
		final Set<String> regIds = new LinkedHashSet<String>();
		final Map<Integer, double[]> balance = new HashMap<Integer, double[]>();
		final List<JSONObject> history = new ArrayList<JSONObject>(), notifications = new ArrayList<JSONObject>(),
				cards = new ArrayList<JSONObject>(), purchases = new ArrayList<JSONObject>(),
				mappings = new ArrayList<JSONObject>(), brandGifts = new ArrayList<JSONObject>();
		final Map<Integer, Map<Integer, Integer>> surveys = new HashMap<Integer, Map<Integer, Integer>>();

		String email() {
			return profile.optString("email");
		}
	}

	/** Starts the server on 127.0.0.1:8089; a second call while it runs does nothing. */
	public static void start() throws IOException {
		start(PORT);
	}

	public static synchronized void start(int port) throws IOException {
		// each Robolectric sandbox loads its own copy of this class: the last one started holds the port
		Object running = System.getProperties().get(RUNNING);
		if (http != null && running == http)
			return;
		if (running instanceof HttpServer)
			((HttpServer) running).stop(0);
		try {
			catText = new String(Files.readAllBytes(catalogFile().toPath()), StandardCharsets.UTF_8);
			cat = new JSONObject(catText);
		} catch (JSONException e) {
			throw new IOException("catalog.json: " + e.getMessage());
		}
		base = "http://127.0.0.1:" + port;
		try {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (java.net.BindException e) {
			throw new IOException("127.0.0.1:" + port + " is taken by another run; run each in its own network namespace: unshare -n sh -c 'ip link set lo up && mvn -o ...'", e);
		}
		http.createContext("/", StubServer::handle);
		if (pool == null)
			pool = Executors.newCachedThreadPool();
		http.setExecutor(pool);
		http.start();
		System.getProperties().put(RUNNING, http);
	}

	/** Stops the server and forgets everything it held. */
	public static synchronized void stop() {
		if (http == null)
			return;
		System.getProperties().remove(RUNNING, http);
		http.stop(0);
		pool.shutdownNow();
		pool = null;
		http = null;
		users.clear();
		tokens.clear();
		codes.clear();
		outbox.clear();
		pushes.clear();
		gifts.clear();
		files.clear();
	}

	/** The last code e-mailed (lostPassword: to = the e-mail) or texted (msisdn: to = the number). */
	public static synchronized String sentCode(String to) {
		return outbox.get(to);
	}

	/** Takes the pushes sent to a registration id, oldest first: GCM extras "message" and "jsonData". */
	public static synchronized List<Map<String, String>> takePushes(String regId) {
		List<Map<String, String>> l = pushes.remove(regId);
		return l == null ? new ArrayList<Map<String, String>>() : l;
	}

	/** The brand's console: sends the catalogue's "notifications" (campaigns, stores) to every user. */
	public static synchronized void sendNotifications() throws JSONException {
		for (User u : users)
			for (JSONObject n : list(cat, "notifications"))
				notify(u, n.getString("type"), n.getString("title"), n.getString("text"), null, n.getJSONObject("action"));
	}

	/** The brand's console: the form that fields.json serves (sign-up and profile); a change shows on the next load. */
	public static synchronized JSONObject fields() throws JSONException {
		return cat.getJSONObject("fields");
	}

	private static File catalogFile() {
		String rel = "stubs/server/catalog.json";
		File f = new File(rel);
		try {
			// <base>/<buildDir>/classes holds this class when the cwd is elsewhere
			File classes = new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			if (!f.exists())
				f = new File(classes.getParentFile().getParentFile(), rel);
		} catch (Exception e) {
			// keep the cwd-relative file
		}
		return f;
	}

	// ---------------------------------------------------------------- HTTP

	private static void handle(HttpExchange ex) throws IOException {
		String type = "application/json; charset=utf-8";
		int code = 200;
		byte[] out;
		try {
			String path = ex.getRequestURI().getRawPath();
			byte[] body = readAll(ex.getRequestBody());
			if (path.startsWith("/files/")) {
				out = file(path.substring(7));
				// the JVM's getContent() gives an image source for image/* types; the app reads an InputStream
				type = "application/octet-stream";
				if (out == null) {
					code = 404;
					out = new byte[0];
				}
			} else if (path.startsWith("/contents/")) {
				String[] p = path.split("/");
				JSONObject doc = p.length == 4 && p[2].equals(cat.getString("appId"))
						? (p[3].equals("fields.json") ? cat.getJSONObject("fields") : p[3].equals("beacon.json") ? cat.getJSONObject("beacon") : null)
						: null;
				if (doc == null)
					code = 404;
				out = (doc == null ? "{}" : doc.toString()).getBytes(StandardCharsets.UTF_8);
			} else {
				Req r = new Req(ex, body);
				JSONObject res;
				synchronized (StubServer.class) {
					res = route(ex.getRequestMethod(), path, r);
				}
				out = (res.has("internal") ? res : new JSONObject().put("result", res)).toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			out = ("{\"result\":{\"status\":-1,\"message\":" + JSONObject.quote("Erro: " + e) + "}}").getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			b.write(buf, 0, n);
		return b.toByteArray();
	}

	/** Query and form parameters, repeated keys kept in order ("ids[]" counts as "ids"). */
	static class Req {
		final Map<String, List<String>> p = new LinkedHashMap<String, List<String>>();
		final String headerToken, contentType;
		final byte[] body;

		Req(HttpExchange ex, byte[] body) {
			this.body = body;
			headerToken = ex.getRequestHeaders().getFirst("EVVIREX-Token");
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			contentType = ct == null ? "" : ct;
			parse(ex.getRequestURI().getRawQuery());
			if (!contentType.startsWith("multipart/"))
				parse(new String(body, StandardCharsets.ISO_8859_1));
		}

		private void parse(String s) {
			if (s == null)
				return;
			for (String pair : s.split("&")) {
				if (pair.isEmpty())
					continue;
				int i = pair.indexOf('=');
				String k = dec(i < 0 ? pair : pair.substring(0, i)), v = i < 0 ? "" : dec(pair.substring(i + 1));
				if (k.endsWith("[]"))
					k = k.substring(0, k.length() - 2);
				p.computeIfAbsent(k, x -> new ArrayList<String>()).add(v);
			}
		}

		/** Percent-decodes as UTF-8, or as Latin-1 when the bytes are no valid UTF-8. */
		private static String dec(String s) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9a-fA-F]{2}")) {
					b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
					i += 2;
				} else
					b.write(c == '+' ? ' ' : c);
			}
			byte[] bytes = b.toByteArray();
			try {
				return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
			} catch (CharacterCodingException e) {
				return new String(bytes, StandardCharsets.ISO_8859_1);
			}
		}

		String get(String k) {
			List<String> v = p.get(k);
			return v == null ? "" : v.get(0).trim();
		}

		/** An e-mail sent unencoded: its "+" arrived as a space. */
		String email(String k) {
			return get(k).replace(' ', '+');
		}

		List<String> all(String k) {
			List<String> l = new ArrayList<String>();
			if (p.containsKey(k))
				for (String v : p.get(k))
					for (String x : v.split(","))
						if (!x.trim().isEmpty())
							l.add(x.trim());
			return l;
		}

		int num(String k, int def) {
			try {
				return Integer.parseInt(get(k));
			} catch (NumberFormatException e) {
				return def;
			}
		}

		String token() {
			return headerToken != null && !headerToken.isEmpty() ? headerToken : get("token");
		}
	}

	// ---------------------------------------------------------------- routes

	private static JSONObject route(String method, String path, Req r) throws Exception {
		String[] parts = path.split("/", 3);
		String sub = parts.length < 3 ? "" : "/" + parts[2];
		String call = method + " " + sub;
		User u = tokens.get(r.token());
		if (parts.length < 3 || !Arrays.asList("api", "push", "survey").contains(parts[1]))
			return res(-1, "Chamada desconhecida: " + path);
		if (parts[1].equals("push")) {
			if (!call.equals("POST /register"))
				return res(-1, "Chamada desconhecida: " + path);
			if (u == null)
				return res(-1, "Token inválido");
			if (r.get("uniqueId").isEmpty())
				return res(-1, "uniqueId ausente");
			u.regIds.add(r.get("uniqueId"));
			return res(1, "uniqueId registrado");
		}
		if (parts[1].equals("survey"))
			return survey(call, r, u);
		switch (call) {
		case "POST /signin": {
			User f = byEmail(r.email("login"));
			if (f == null || f.password == null || !f.password.equalsIgnoreCase(r.get("password")))
				return res(-1, "Usuário ou senha inválidos");
			return session(f, "Login efetuado");
		}
		case "POST /signinFacebook": {
			if (r.get("uid").isEmpty() || r.get("token").isEmpty())
				return res(-1, "Dados do Facebook ausentes");
			User f = byFacebook(r.get("uid"));
			return f == null ? res(-5, "Usuário não cadastrado") : session(f, "Login efetuado");
		}
		case "POST /signup":
		case "POST /signupFacebook":
			return signup(r, call.endsWith("Facebook"));
		case "POST /lostPassword":
			return lostPassword(r.email("login"));
		case "POST /changeLostPassword": {
			JSONObject c = codes.get(r.num("code_id", -1));
			if (c == null || !c.getString("kind").equals("email") || c.getBoolean("used") || c.getLong("expires") < now()
					|| !c.getString("code").equals(r.get("code")))
				return res(-1, "Código inválido ou expirado");
			c.put("used", true);
			byId(c.getInt("userId")).password = r.get("new_password");
			return res(1, "Senha alterada com sucesso.");
		}
		case "POST /changePassword":
			if (u == null)
				return res(-1, "Token inválido");
			if (u.password == null || !u.password.equalsIgnoreCase(r.get("old_password")))
				return res(-1, "Senha atual incorreta");
			u.password = r.get("new_password");
			return res(1, "Senha alterada com sucesso.");
		case "POST /msisdn/sendcode": {
			if (u == null)
				return res(-1, "Token inválido");
			String phone = r.get("value");
			if (!phone.matches("\\d{10,15}"))
				return res(-1, "Número de celular inválido");
			return res(1, "Código enviado por SMS").put("jsonData", new JSONObject().put("code_id", newCode(u, "sms", phone)));
		}
		case "POST /msisdn/validate": {
			if (u == null)
				return res(-1, "Token inválido");
			JSONObject c = codes.get(r.num("code_id", -1));
			if (c == null || !c.getString("kind").equals("sms") || c.getInt("userId") != u.id || c.getBoolean("used")
					|| !c.getString("code").equals(r.get("code")))
				return res(-1, "Código inválido");
			c.put("used", true);
			u.profile.put("phone", c.getString("to")).put("phoneValidated", "Y");
			return res(1, "Celular validado");
		}
		case "POST /usuario.php": {
			int status = 0;
			if (r.get("a").equals("V") && tokens.containsKey(r.get("t")))
				status = 122;
			else if (r.get("a").equals("E") && lostPassword(r.email("u")).getInt("status") == 1)
				status = 124;
			return new JSONObject().put("internal", new JSONObject().put("status", new JSONObject().put("code", status)));
		}
		case "POST /user": {
			if (u == null)
				return res(-1, "Token inválido");
			String email = r.email("email");
			if (!email.isEmpty() && !email.equalsIgnoreCase(u.email())) {
				if (byEmail(email) != null)
					return res(-1, "E-mail já cadastrado");
				u.profile.put("email", email);
			}
			setProfile(u, r);
			return res(1, "Dados atualizados").put("jsonData", userData(u, r.token()));
		}
		case "POST /upload/avatar":
		case "POST /upload/image": {
			if (u == null)
				return res(-1, "Token inválido");
			String url = upload(u, r);
			if (url == null)
				return res(-1, "Arquivo ausente");
			if (call.endsWith("avatar"))
				u.avatar = url;
			return res(0, "ok").put("imageURL", url);
		}
		case "GET /notifications": {
			if (u == null)
				return res(-1, "Token inválido");
			long from = 0;
			try {
				from = Long.parseLong(r.get("from"));
			} catch (NumberFormatException e) {
				// from the start
			}
			JSONArray a = new JSONArray();
			for (JSONObject n : u.notifications)
				if (n.getLong("timestamp") >= from && a.length() < r.num("qtd", 500))
					a.put(n);
			return res(1, "ok").put("notifications", a);
		}
		case "GET /notification":
			for (JSONObject n : u == null ? Collections.<JSONObject>emptyList() : u.notifications)
				if (n.getInt("id") == r.num("id", -1))
					return res(1, "ok").put("notifications", n);
			return res(-1, "Notificação não encontrada");
		case "POST /notifications":
		case "DELETE /notifications": {
			if (u == null)
				return res(-1, "Token inválido");
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (String id : r.all("ids"))
				for (JSONObject n : u.notifications)
					if (String.valueOf(n.getInt("id")).equals(id))
						found.add(n);
			if (found.isEmpty() || found.size() != r.all("ids").size())
				return res(-1, "Notificação não encontrada");
			for (JSONObject n : found)
				if (method.equals("DELETE"))
					n.put("status", 0);
				else if (n.getInt("status") != 0)
					n.put("status", 2);
			return res(1, "ok");
		}
		case "GET /stores":
		case "GET /campaign/stores": {
			Set<Integer> ids = null;
			if (call.endsWith("campaign/stores")) {
				ids = new LinkedHashSet<Integer>();
				for (String c : r.all("campaign_id"))
					for (JSONObject camp : activeCampaigns())
						if (String.valueOf(camp.getInt("id")).equals(c))
							for (int i = 0; i < camp.getJSONArray("storeIds").length(); i++)
								ids.add(camp.getJSONArray("storeIds").getInt(i));
			}
			double lat = dbl(r.get("latitude")), lng = dbl(r.get("longitude"));
			List<JSONObject> near = new ArrayList<JSONObject>();
			for (JSONObject s : list(cat, "stores"))
				if (s.getInt("status") == 1 && (ids == null || ids.contains(s.getInt("id"))))
					near.add(store(s, u, lat, lng));
			near.sort((x, y) -> Long.compare(x.optLong("distance"), y.optLong("distance")));
			return res(1, "ok").put("stores", new JSONArray(near));
		}
		case "GET /campaigns":
			return campaigns(r, u);
		case "GET /store/categories":
			return res(1, "ok").put("storeCategories", cat.getJSONArray("categories"));
		case "POST /exchange/code":
			return exchangeCode(r, u);
		case "POST /store/fake/earnpoints":
			return earnPoints(r);
		case "POST /store/fake/exchange":
			return fakeExchange(r);
		case "GET /authorizer":
			return res(1, "ok").put("authorizers", cat.getJSONArray("authorizers"));
		case "GET /creditcard":
			if (u == null)
				return res(-1, "Token inválido");
			return res(1, "ok").put("creditCards", new JSONArray(u.cards));
		case "POST /creditcard": {
			if (u == null)
				return res(-1, "Token inválido");
			String err = cardError(r, false);
			if (err != null)
				return res(-1, err);
			return res(1, "Cartão adicionado.").put("id", saveCard(u, r).getInt("id"));
		}
		case "POST /buy":
		case "POST /buyhash":
			return buy(r, u, call.endsWith("hash"));
		case "GET /purchaseHistory": {
			if (u == null)
				return res(-1, "Token inválido");
			JSONArray a = new JSONArray();
			for (int i = u.purchases.size() - 1; i >= 0; i--) {
				JSONObject p = u.purchases.get(i);
				long age = now() - p.getLong("transactionDate");
				if (age > r.num("filter_day", 0) * DAY)
					continue;
				boolean used = false;
				for (JSONObject l : list(p, "packages"))
					used |= l.getBoolean("hasBeenUsed");
				a.put(new JSONObject(p.toString()).put("canBeCanceled", p.getInt("status") == 1 && age <= 7 * DAY && !used));
			}
			return res(1, "ok").put("purchaseHistory", a);
		}
		case "POST /gift/send":
			return giftSend(r, u);
		case "POST /gift/redeem":
			return giftRedeem(r, u);
		case "GET /gifts": {
			if (u == null)
				return res(-1, "Token inválido");
			JSONArray a = new JSONArray();
			for (int i = gifts.size() - 1; i >= 0; i--) {
				JSONObject g = gifts.get(i);
				if (g.getInt("fromUserId") != u.id)
					continue;
				User to = g.has("toClientId") ? byId(g.getInt("toClientId")) : null;
				JSONObject o = new JSONObject(g.toString());
				o.remove("fromUserId");
				o.remove("recipient");
				a.put(o.put("fromClient", client(u, null)).put("toClient", client(to, g)));
			}
			return res(1, "ok").put("gifts", a);
		}
		case "GET /clientHistory": {
			if (u == null)
				return res(-1, "Token inválido");
			int days = r.num("filter_day", 0);
			Calendar since = Calendar.getInstance();
			if (days == 0) {
				since.set(Calendar.HOUR_OF_DAY, 0);
				since.set(Calendar.MINUTE, 0);
				since.set(Calendar.SECOND, 0);
				since.set(Calendar.MILLISECOND, 0);
			} else
				since.setTimeInMillis(now() - days * DAY);
			JSONArray a = new JSONArray();
			for (int i = u.history.size() - 1; i >= 0; i--)
				if (u.history.get(i).getLong("timestamp") >= since.getTimeInMillis())
					a.put(u.history.get(i));
			return res(1, "ok").put("history", a);
		}
		default:
			if (method.equals("DELETE") && sub.startsWith("/creditcard/")) {
				if (u == null)
					return res(-1, "Token inválido");
				for (Iterator<JSONObject> it = u.cards.iterator(); it.hasNext();)
					if (String.valueOf(it.next().getInt("id")).equals(sub.substring(12))) {
						it.remove();
						return res(1, "ok");
					}
				return res(-1, "Cartão não encontrado");
			}
			return res(-1, "Chamada desconhecida: " + call);
		}
	}

	// ---------------------------------------------------------------- accounts

	private static JSONObject signup(Req r, boolean facebook) throws JSONException {
		String email = r.email("email").isEmpty() ? r.email("login") : r.email("email");
		String uid = r.get("uid");
		if (facebook) {
			if (uid.isEmpty() || r.get("auth_token").isEmpty())
				return res(-1, "Dados do Facebook ausentes");
			if (byFacebook(uid) != null)
				return session(byFacebook(uid), "Login efetuado");
		}
		JSONObject data = jsonData(r);
		for (JSONObject f : list(cat.getJSONObject("fields"), "fields")) {
			String k = f.getString("jsonName");
			boolean given = k.equals("email") ? !email.isEmpty() : !r.get(k).isEmpty() || !data.optString(k).isEmpty();
			if (f.optBoolean("mandatory") && !given && !(facebook && k.equals("password")))
				return res(-1, "Campo obrigatório: " + f.getString("name"));
		}
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return res(-1, "E-mail inválido");
		if (byEmail(email) != null)
			return res(-1, "E-mail já cadastrado");
		User u = new User();
		u.password = facebook ? null : r.get("password");
		u.fb = facebook ? uid : "";
		u.profile.put("email", email);
		setProfile(u, r);
		String apn = r.get("apn_token");
		if (!apn.isEmpty() && !apn.equals("null"))
			u.regIds.add(apn);
		users.add(u);
		JSONObject bg = cat.optJSONObject("brandGift");
		if (bg != null) {
			JSONObject g = new JSONObject(bg.toString()).put("id", ++seq).put("used", false);
			u.brandGifts.add(g);
			notify(u, "BRAND_TO_USER", bg.getString("title"), bg.getString("text"), null, new JSONObject().put("giftId", g.getInt("id"))
					.put("giftPoints", g.getInt("giftPoints")).put("prizeName", prize(g.getInt("prizeId")).getString("name")));
		}
		for (JSONObject s : list(cat, "surveys"))
			notify(u, "SURVEY", s.getString("name"), "Responda e ganhe pontos", s.optString("imageURL", null),
					new JSONObject().put("survey", s.getInt("id")));
		for (JSONObject g : gifts)
			if (!g.has("toClientId") && recipient(g) == u)
				deliver(g);
		return session(u, "Cadastro efetuado com sucesso");
	}

	private static JSONObject lostPassword(String email) throws JSONException {
		User u = byEmail(email);
		if (u == null)
			return res(-1, "Usuário não encontrado");
		for (Map.Entry<Integer, JSONObject> c : codes.entrySet())
			if (c.getValue().getInt("userId") == u.id && c.getValue().getString("kind").equals("email")
					&& !c.getValue().getBoolean("used") && c.getValue().getLong("expires") > now()) {
				outbox.put(u.email(), c.getValue().getString("code"));
				return res(1, "Código reenviado por e-mail").put("jsonData", new JSONObject().put("code_id", c.getKey()));
			}
		return res(1, "Código enviado por e-mail").put("jsonData", new JSONObject().put("code_id", newCode(u, "email", u.email())));
	}

	private static int newCode(User u, String kind, String to) throws JSONException {
		String code = String.format("%06d", rnd.nextInt(1000000));
		int id = ++seq;
		codes.put(id, new JSONObject().put("userId", u.id).put("kind", kind).put("to", to).put("code", code).put("used", false)
				.put("expires", now() + DAY));
		outbox.put(to, code);
		return id;
	}

	private static JSONObject session(User u, String message) throws JSONException {
		String token = hex(16);
		tokens.put(token, u);
		return res(1, message).put("jsonData", userData(u, token));
	}

	private static JSONObject userData(User u, String token) throws JSONException {
		return new JSONObject(u.profile.toString()).put("token", token).put("id", u.id).put("clientIdHex", u.hex)
				.put("thumbnail", thumbnail(u)).put("avatar", u.avatar);
	}

	private static JSONObject jsonData(Req r) {
		try {
			return new JSONObject(r.get("json_data"));
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	private static void setProfile(User u, Req r) throws JSONException {
		for (String k : r.p.keySet())
			if (!RESERVED.contains(k) && !k.startsWith("EVVIREX-"))
				u.profile.put(k, r.get(k));
		JSONObject data = jsonData(r);
		for (Iterator<String> it = data.keys(); it.hasNext();) {
			String k = it.next();
			u.profile.put(k, data.get(k).toString());
		}
	}

	private static String upload(User u, Req r) {
		String ct = r.contentType;
		int b = ct.indexOf("boundary=");
		if (b < 0)
			return null;
		String boundary = ct.substring(b + 9).replace("\"", "");
		String text = new String(r.body, StandardCharsets.ISO_8859_1);
		int start = text.indexOf("\r\n\r\n");
		// the part ends at the closing line: CRLF + "--" + boundary + "--"
		int end = text.lastIndexOf("\r\n--" + boundary + "--");
		if (start < 0 || end < start + 4)
			return null;
		String head = text.substring(0, start);
		// Only the part after the body's first blank line is kept, up to the closing boundary. The
		// extension is .jpg only when the text before that blank line mentions .jpg or image/jpeg;
		// otherwise it is .png. The bytes are held in memory and served from /files/ by this
		// server.
		String name = "u" + u.id + "-" + (++seq) + (head.contains(".jpg") || head.contains("image/jpeg") ? ".jpg" : ".png");
		files.put(name, Arrays.copyOfRange(r.body, start + 4, end));
		return base + "/files/" + name;
	}

	/** A Facebook user's picture, served as a plain image; others have none. */
	private static String thumbnail(User u) {
		return u.fb.isEmpty() ? "" : base + "/files/fb-" + u.fb + ".png";
	}

	private static byte[] file(String name) throws IOException {
		boolean facebook;
		synchronized (StubServer.class) {
			if (files.containsKey(name))
				return files.get(name);
			facebook = name.startsWith("fb-") && name.endsWith(".png") && byFacebook(name.substring(3, name.length() - 4)) != null;
		}
		if (!facebook && (!catText.contains("/files/" + name) || !name.endsWith(".png")))
			return null;
		// a catalogue or Facebook image: a plain square of a colour drawn from its name
		BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		int rgb = new Color(name.hashCode() | 0x404040).getRGB();
		for (int x = 0; x < 96; x++)
			for (int y = 0; y < 96; y++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- stores, campaigns, codes

	private static JSONObject store(JSONObject s, User u, double lat, double lng) throws JSONException {
		JSONObject o = new JSONObject(s.toString());
		JSONArray catIds = (JSONArray) o.remove("categoryIds"), cats = new JSONArray();
		for (JSONObject c : list(cat, "categories"))
			for (int i = 0; i < catIds.length(); i++)
				if (catIds.getInt(i) == c.getInt("id"))
					cats.put(c);
		int visits = 0;
		if (u != null)
			for (JSONObject h : u.history)
				if (h.optInt("storeId", -1) == s.getInt("id") && h.getString("actionDescription").equals("Acúmulo"))
					visits++;
		double dLat = Math.toRadians(s.getDouble("latitude") - lat), dLng = Math.toRadians(s.getDouble("longitude") - lng);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(s.getDouble("latitude")))
				* Math.pow(Math.sin(dLng / 2), 2);
		double distance = 2 * 6371000 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return o.put("categories", cats).put("userTotalPurchases", visits).put("distance", Math.round(distance));
	}

	private static JSONObject campaigns(Req r, User u) throws JSONException {
		if (u == null && !r.token().isEmpty())
			return res(-10, "Token inválido");
		String storeId = r.get("store_id"), filter = r.get("filter_by");
		JSONArray a = new JSONArray();
		for (JSONObject c : activeCampaigns()) {
			JSONArray storeIds = c.getJSONArray("storeIds");
			if (!filter.isEmpty() && !filter.equals(String.valueOf(c.getInt("typeId"))))
				continue;
			if (!storeId.isEmpty() && !storeId.equals("-1") && (storeById(num(storeId)) == null || !linked(c, storeById(num(storeId)))))
				continue;
			JSONObject o = new JSONObject(c.toString());
			o.remove("storeIds");
			o.remove("instantPrize");
			double[] b = u == null || !u.balance.containsKey(c.getInt("id")) ? new double[2] : u.balance.get(c.getInt("id"));
			o.put("clientFreePurchasePoints", b[0]).put("clientUsedPurchasePoints", b[1]);
			if (storeId.equals("-1"))
				o.put("stores", store(storeById(storeIds.getInt(0)), u, 0, 0));
			a.put(o);
		}
		return res(1, "ok").put("clientIdHex", u == null ? "" : u.hex).put("campaigns", a);
	}

	private static JSONObject exchangeCode(Req r, User u) throws JSONException {
		if (u == null)
			return res(-1, "Token inválido");
		String t = r.token();
		String[] p = r.get("code").split("-");
		int n = p.length;
		// The code is checked locally against the caller's own session token. Its first piece must
		// start with the token's characters 0-1, 8-9, 14-15 and 20-21. Anything past those eight
		// characters must equal the user's hex, and the last piece must be the catalogue's appId.
		String tag = t.length() < 22 ? null : t.substring(0, 2) + t.substring(8, 10) + t.substring(14, 16) + t.substring(20, 22);
		if (n < 3 || !p[n - 1].equals(cat.getString("appId")) || tag == null || !p[0].startsWith(tag)
				|| !(p[0].length() == 8 || p[0].substring(8).equals(u.hex)))
			return res(-1, "Código inválido");
		JSONObject m = new JSONObject().put("id", ++seq).put("status", "pending").put("rawCode", r.get("code")).put("createdAt", now());
		if (n == 3) {
			JSONObject c = campaign(num(p[1]));
			if (c == null || c.getInt("typeId") != 1)
				return res(-1, "Campanha inválida");
			m.put("type", "accumulate").put("campaignId", c.getInt("id"));
		} else if (n % 2 == 0) {
			JSONArray items = new JSONArray();
			for (int i = 1; i < n - 1; i += 2)
				items.put(new JSONObject().put("prizeId", num(p[i])).put("qty", num(p[i + 1])));
			String err = affordable(u, items);
			if (err != null)
				return res(-1, err);
			m.put("type", "exchange").put("items", items);
		} else
			return res(-1, "Código inválido");
		String number;
		// The eight-digit number is redrawn while it appears anywhere in the catalogue text or
		// matches a pending mapping of any user.
		do
			number = String.format("%08d", rnd.nextInt(100000000));
		while (catText.contains(number) || pendingMapping(number));
		u.mappings.add(m.put("uniqueNumber", number));
		return res(1, "Código gerado").put("mappingExchange", new JSONObject().put("uniqueNumber", number).put("id", m.getInt("id"))
				.put("type", m.getString("type")).put("status", "pending"));
	}

	private static boolean pendingMapping(String number) throws JSONException {
		for (User o : users)
			for (JSONObject m : o.mappings)
				if (m.getString("uniqueNumber").equals(number) && m.getString("status").equals("pending"))
					return true;
		return false;
	}

	/** null when the user's balance covers the items ({prizeId, qty}) in each prize's campaign. */
	private static String affordable(User u, JSONArray items) throws JSONException {
		Map<Integer, Double> need = new HashMap<Integer, Double>();
		for (int i = 0; i < items.length(); i++) {
			JSONObject it = items.getJSONObject(i), pr = prize(it.getInt("prizeId"));
			if (pr == null || it.getInt("qty") < 1)
				return "Prêmio inválido";
			need.merge(pr.getInt("campaignId"), pr.getDouble("points") * it.getInt("qty"), Double::sum);
		}
		for (Map.Entry<Integer, Double> e : need.entrySet())
			if (!u.balance.containsKey(e.getKey()) || u.balance.get(e.getKey())[0] < e.getValue())
				return "Saldo insuficiente";
		return null;
	}

	private static JSONObject earnPoints(Req r) throws JSONException {
		User u = byHex(r.get("clientHash"));
		JSONObject s = storeById(r.num("storeId", -1));
		double points = dbl(r.get("points"));
		if (u == null || s == null || points <= 0)
			return res(-1, "Cliente, loja ou pontos inválidos");
		List<JSONObject> targets = new ArrayList<JSONObject>();
		for (int i = u.mappings.size() - 1; i >= 0 && targets.isEmpty(); i--) {
			JSONObject m = u.mappings.get(i);
			if (m.getString("type").equals("accumulate") && m.getString("status").equals("pending") && linked(campaign(m.getInt("campaignId")), s)) {
				m.put("status", "used");
				targets.add(campaign(m.getInt("campaignId")));
			}
		}
		if (targets.isEmpty())
			for (JSONObject c : activeCampaigns())
				if (c.getInt("typeId") == 1 && linked(c, s))
					targets.add(c);
		if (targets.isEmpty())
			return res(-1, "Nenhuma campanha ativa nesta loja");
		push(u, "Você ganhou " + fmt(points) + " pontos em " + s.getString("name"), new JSONObject().put("action", "earpoints"));
		for (JSONObject c : targets) {
			credit(u, c.getInt("id"), points);
			record(u, c, "Acúmulo", points, s).put("termDescription", s.getString("name"));
			JSONObject ip = c.optJSONObject("instantPrize");
			int earns = 0;
			for (JSONObject h : u.history)
				earns += h.getInt("campaignId") == c.getInt("id") && h.has("storeId") && h.getString("actionDescription").equals("Acúmulo") ? 1 : 0;
			if (ip != null && earns % ip.getInt("every") == 0)
				push(u, ip.getString("title"), new JSONObject().put("actionId", ip.getInt("actionId")).put("title", ip.getString("title")).put("imageURL", ip.getString("imageURL")));
		}
		return res(1, "Pontos creditados").put("points", points);
	}

	private static JSONObject fakeExchange(Req r) throws JSONException {
		User u = byHex(r.get("clientHash"));
		JSONObject s = storeById(r.num("storeId", -1));
		if (u == null || (s == null && !r.get("storeId").isEmpty()))
			return res(-1, "Cliente ou loja inválidos");
		JSONObject m = null;
		for (JSONObject x : u.mappings)
			if (x.getString("type").equals("exchange") && x.getString("status").equals("pending"))
				m = x;
		if (m == null)
			return res(-1, "Nenhum resgate pendente");
		JSONArray items = m.getJSONArray("items");
		String err = affordable(u, items);
		if (err != null)
			return res(-1, err);
		for (int i = 0; i < items.length(); i++) {
			JSONObject pr = prize(items.getJSONObject(i).getInt("prizeId"));
			int qty = items.getJSONObject(i).getInt("qty");
			credit(u, pr.getInt("campaignId"), -pr.getDouble("points") * qty);
			record(u, campaign(pr.getInt("campaignId")), "Resgate", pr.getDouble("points") * qty, s).put("prizeId", pr.getInt("id"))
					.put("prizeName", pr.getString("name")).put("total", qty).put("termDescription", pr.getString("name"));
		}
		m.put("status", "used");
		push(u, "Resgate efetuado" + (s == null ? "" : " em " + s.getString("name")), new JSONObject().put("action", "exchange"));
		return res(1, "Resgate efetuado");
	}

	// ---------------------------------------------------------------- clube

	private static String cardError(Req r, boolean cvv) throws JSONException {
		String n = r.get("creditcard");
		int sum = 0;
		for (int i = 0; i < n.length() && n.matches("\\d{13,19}"); i++) {
			int d = n.charAt(n.length() - 1 - i) - '0';
			sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
		}
		// Cards are checked only here, with no payment network: 13 to 19 digits that pass the sum
		// above (digits counted from the right, every second one doubled, less 9 when over 9), an
		// expiry no earlier than the current month, and an authorizer id from the catalogue. For
		// example, 4111111111111111 sums to 30 and passes.
		if (!n.matches("\\d{13,19}") || sum % 10 != 0)
			return "Número de cartão inválido";
		int month = r.num("exp_month", 0), year = 2000 + r.num("exp_year", -2001);
		Calendar c = Calendar.getInstance();
		if (month < 1 || month > 12 || year * 12 + month < c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH) + 1)
			return "Cartão vencido";
		boolean known = false;
		for (JSONObject a : list(cat, "authorizers"))
			known |= String.valueOf(a.getInt("id")).equals(r.get("authorizer_id"));
		if (!known)
			return "Bandeira não suportada no momento.";
		return cvv && !r.get("cvv").matches("\\d{3,4}") ? "CVV inválido" : null;
	}

	private static JSONObject saveCard(User u, Req r) throws JSONException {
		String n = r.get("creditcard");
		JSONObject c = new JSONObject().put("id", ++seq).put("authorizerId", r.num("authorizer_id", 1))
				.put("cardExpiration", String.format("%02d%02d", r.num("exp_month", 0), r.num("exp_year", 0))).put("cardSuffix", n.substring(n.length() - 4));
		u.cards.add(c);
		return c;
	}

	private static JSONObject buy(Req r, User u, boolean saved) throws JSONException {
		if (u == null)
			return res(-1, "Token inválido");
		if (saved) {
			boolean mine = false;
			for (JSONObject c : u.cards)
				mine |= String.valueOf(c.getInt("id")).equals(r.get("creditcardid"));
			if (!mine)
				return res(-1, "Cartão não encontrado");
			if (!r.get("cvv").matches("\\d{3,4}"))
				return res(-1, "CVV inválido");
		} else {
			String err = cardError(r, true);
			if (err != null)
				return res(-1, err);
		}
		List<String> ids = r.all("package_id"), qtds = r.all("qtd_package");
		if (ids.isEmpty() || ids.size() != qtds.size())
			return res(-1, "Carrinho vazio");
		JSONArray lines = new JSONArray();
		double total = 0;
		for (int i = 0; i < ids.size(); i++) {
			JSONObject pk = null, camp = null;
			for (JSONObject c : activeCampaigns())
				for (JSONObject x : c.getInt("typeId") == 2 ? list(c, "packages") : new ArrayList<JSONObject>())
					if (String.valueOf(x.getInt("id")).equals(ids.get(i))) {
						pk = x;
						camp = c;
					}
			int q = num(qtds.get(i));
			if (pk == null || q < 1)
				return res(-1, "Pacote inválido");
			total += pk.getDouble("currencyValue") * q;
			lines.put(new JSONObject().put("packageId", pk.getInt("id")).put("name", pk.getString("name")).put("points", pk.getDouble("points"))
					.put("amount", pk.getDouble("currencyValue")).put("quanitty", q).put("hasBeenUsed", false)
					.put("expirationDate", now() + camp.getInt("purchaseExpirationDays") * DAY).put("campaignId", camp.getInt("id")));
		}
		if (!saved && r.get("saveCard").equals("true"))
			saveCard(u, r);
		for (JSONObject l : list(lines)) {
			double pts = l.getDouble("points") * l.getInt("quanitty");
			credit(u, l.getInt("campaignId"), pts);
			record(u, campaign(l.getInt("campaignId")), "Acúmulo", pts, null).put("termDescription", "Compra: " + l.getString("name"));
		}
		// A purchase that passes the card and cart checks is always stored as approved (status 1,
		// "APROVADA"). No payment is made and nothing after these checks can decline it. Its
		// points were credited in the loop above.
		JSONObject p = new JSONObject().put("id", ++seq).put("amount", total).put("status", 1).put("transactionStatus", "APROVADA")
				.put("transactionDate", now()).put("customerReceipt", "Compra " + seq + " aprovada: R$ " + String.format(Locale.US, "%.2f", total))
				.put("packages", lines);
		u.purchases.add(p);
		return res(1, "Compra efetuada com sucesso!").put("id", p.getInt("id"));
	}

	// ---------------------------------------------------------------- gifts

	private static JSONObject giftSend(Req r, User u) throws JSONException {
		if (u == null)
			return res(-1, "Token inválido");
		String[][] ids = { { "1", r.email("email") }, { "2", r.get("mobile") }, { "3", r.get("facebookUID") } };
		String[] to = null;
		int given = 0;
		for (String[] i : ids)
			if (!i[1].isEmpty()) {
				to = i;
				given++;
			}
		if (given != 1)
			return res(-1, "Informe um destinatário");
		List<String> prizeIds = r.all("prizeId");
		Map<Integer, Integer> count = new LinkedHashMap<Integer, Integer>();
		for (String p : prizeIds)
			count.merge(num(p), 1, Integer::sum);
		JSONArray items = new JSONArray();
		for (Map.Entry<Integer, Integer> e : count.entrySet())
			items.put(new JSONObject().put("prizeId", e.getKey()).put("qty", e.getValue()));
		String err = prizeIds.isEmpty() ? "Escolha um presente" : affordable(u, items);
		if (err != null)
			return res(-2, err);
		for (JSONObject it : list(items)) {
			JSONObject pr = prize(it.getInt("prizeId"));
			credit(u, pr.getInt("campaignId"), -pr.getDouble("points") * it.getInt("qty"));
			record(u, campaign(pr.getInt("campaignId")), "Resgate", pr.getDouble("points") * it.getInt("qty"), null).put("gift", true)
					.put("prizeId", pr.getInt("id")).put("prizeName", pr.getString("name")).put("total", it.getInt("qty"))
					.put("termDescription", "Presente: " + pr.getString("name"));
		}
		JSONObject g = gift(u, Integer.parseInt(to[0]), to[1], new JSONArray(prizeIds), r.get("imageURL"));
		return res(1, "Presente enviado").put("id", g.getInt("id"));
	}

	private static JSONObject giftRedeem(Req r, User u) throws JSONException {
		if (u == null)
			return res(-1, "Token inválido");
		JSONObject bg = null;
		for (JSONObject b : u.brandGifts)
			if (b.getInt("id") == r.num("giftId", -1) && !b.getBoolean("used"))
				bg = b;
		List<String> emails = r.all("email"), fbs = r.all("facebookUID");
		if (bg == null)
			return res(-1, "Presente indisponível");
		if (emails.size() + fbs.size() == 0 || emails.size() + fbs.size() > bg.getInt("giftPoints"))
			return res(-1, "Escolha até " + bg.getInt("giftPoints") + " amigos");
		for (String e : emails)
			gift(u, 1, e.replace(' ', '+'), new JSONArray().put(bg.getInt("prizeId")), r.get("imageURL"));
		for (String f : fbs)
			gift(u, 3, f, new JSONArray().put(bg.getInt("prizeId")), r.get("imageURL"));
		bg.put("used", true);
		return res(1, "Presentes enviados");
	}

	private static JSONObject gift(User from, int type, String recipient, JSONArray prizeIds, String imageURL) throws JSONException {
		JSONArray prizes = new JSONArray();
		for (int i = 0; i < prizeIds.length(); i++) {
			JSONObject pr = prize(num(prizeIds.getString(i)));
			prizes.put(new JSONObject().put("id", pr.getInt("id")).put("name", pr.getString("name")).put("points", pr.getDouble("points")));
		}
		JSONObject g = new JSONObject().put("id", ++seq).put("fromUserId", from.id).put("userIdentifierType", type).put("recipient", recipient)
				.put("prizes", prizes).put("imageURL", imageURL).put("status", 1)
				.put("createdDate", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date())).put("usedDate", "");
		gifts.add(g);
		if (recipient(g) != null)
			deliver(g);
		return g;
	}

	private static User recipient(JSONObject g) throws JSONException {
		String to = g.getString("recipient");
		for (User u : users)
			switch (g.getInt("userIdentifierType")) {
			case 1:
				if (u.email().equalsIgnoreCase(to))
					return u;
				break;
			case 2:
				String a = u.profile.optString("phone").replaceAll("\\D", ""), b = to.replaceAll("\\D", "");
				if (a.length() >= 8 && b.length() >= 8 && (a.endsWith(b) || b.endsWith(a)))
					return u;
				break;
			default:
				if (u.fb.equals(to))
					return u;
			}
		return null;
	}

	/** Credits the gift's prizes to its registered receiver and tells them in the inbox. */
	private static void deliver(JSONObject g) throws JSONException {
		User to = recipient(g), from = byId(g.getInt("fromUserId"));
		g.put("toClientId", to.id).put("status", 2);
		for (JSONObject p : list(g, "prizes")) {
			JSONObject pr = prize(p.getInt("id"));
			credit(to, pr.getInt("campaignId"), pr.getDouble("points"));
			record(to, campaign(pr.getInt("campaignId")), "Acúmulo", pr.getDouble("points"), null).put("gift", true)
					.put("termDescription", "Presente de " + from.profile.optString("name", from.email()));
		}
		notify(to, "SOCIAL_GIFT", "Você ganhou um presente!", from.profile.optString("name", from.email()) + " enviou um presente",
				g.optString("imageURL", null), new JSONObject());
	}

	private static JSONObject client(User u, JSONObject gift) throws JSONException {
		if (u == null)
			return new JSONObject().put("name", gift.getInt("userIdentifierType") == 3 ? "Amigo do Facebook" : gift.getString("recipient"));
		JSONObject c = new JSONObject().put("id", u.id).put("name", u.profile.optString("name", u.email())).put("email", u.email());
		return u.fb.isEmpty() ? c : c.put("thumbnail", thumbnail(u));
	}

	// ---------------------------------------------------------------- surveys

	private static JSONObject survey(String call, Req r, User u) throws JSONException {
		JSONObject s = null;
		for (JSONObject x : list(cat, "surveys"))
			if (x.getInt("id") == r.num("id", -1))
				s = x;
		if (s == null)
			return res(-1, "Quiz não encontrado");
		if (call.equals("GET /quiz"))
			return res(1, "ok").put("quiz", new JSONObject().put("id", s.getInt("id")).put("name", s.getString("name"))
					.put("imageURL", s.optString("imageURL")).put("userContextExpirationMinutes", s.optInt("userContextExpirationMinutes")));
		if (!call.equals("POST /quiz/activate") && !call.equals("POST /quiz/answer"))
			return res(-1, "Chamada desconhecida: " + call);
		if (u == null)
			return res(-1, "Token inválido");
		List<JSONObject> qs = list(s, "questions");
		Map<Integer, Integer> done = u.surveys.computeIfAbsent(s.getInt("id"), k -> new LinkedHashMap<Integer, Integer>());
		if (done.size() == qs.size())
			return res(-4, "Você já respondeu esse quiz! Obrigado.");
		if (date(s.getString("endDate")) < now())
			return res(-6, "Esse quiz já terminou! Obrigado.");
		String feedback = "";
		if (call.endsWith("answer")) {
			JSONObject q = null, a = null;
			for (JSONObject x : qs)
				if (x.getInt("questionId") == r.num("question_id", -1))
					q = x;
			for (JSONObject x : q == null ? new ArrayList<JSONObject>() : list(q, "answers"))
				if (x.getInt("answerId") == r.num("answer_id", -1))
					a = x;
			if (a == null)
				return res(-1, "Resposta inválida");
			if (!done.containsKey(q.getInt("questionId"))) {
				done.put(q.getInt("questionId"), a.getInt("answerId"));
				int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
				for (JSONObject x : list(q, "answers"))
					if (!x.optBoolean("isTime") && !x.optBoolean("isSkip")) {
						min = Math.min(min, x.getInt("value"));
						max = Math.max(max, x.getInt("value"));
					}
				feedback = min == max ? "" : a.getInt("value") == max ? "Resposta correta!" : "Resposta errada";
			}
		}
		int score = 0;
		for (JSONObject q : qs)
			for (JSONObject a : list(q, "answers"))
				if (done.containsKey(q.getInt("questionId")) && done.get(q.getInt("questionId")) == a.getInt("answerId"))
					score += a.getInt("value");
		JSONObject action = new JSONObject().put("feedbackMessage", feedback).put("totalScore", score).put("totalInteractions", qs.size())
				.put("userInteractions", done.size());
		for (JSONObject q : qs)
			if (!done.containsKey(q.getInt("questionId")))
				return res(1, "ok").put("action", action.put("status", 1).put("question", new JSONObject().put("questionId", q.getInt("questionId"))
						.put("text", q.getString("text"))).put("answers", q.getJSONArray("answers")));
		for (JSONObject range : list(s, "ranges"))
			if (score >= range.getInt("min") && score <= range.getInt("max"))
				action.put("rangeMessage", range.getString("message"));
		if (s.optInt("rewardPoints") > 0) {
			credit(u, s.getInt("rewardCampaignId"), s.getInt("rewardPoints"));
			record(u, campaign(s.getInt("rewardCampaignId")), "Pesquisa", s.getInt("rewardPoints"), null).put("surveyRuleId", s.getInt("id"))
					.put("termDescription", s.getString("name"));
		}
		return res(1, "ok").put("action", action.put("status", 3));
	}

	// ---------------------------------------------------------------- helpers

	private static JSONObject res(int status, String message) throws JSONException {
		return new JSONObject().put("status", status).put("message", message);
	}

	private static void credit(User u, int campaignId, double delta) {
		double[] b = u.balance.computeIfAbsent(campaignId, k -> new double[2]);
		b[0] += delta;
		if (delta < 0)
			b[1] -= delta;
	}

	/** Appends a ledger row (clientHistory) and returns it for the caller to complete. */
	private static JSONObject record(User u, JSONObject c, String action, double points, JSONObject store) throws JSONException {
		JSONObject h = new JSONObject().put("id", ++seq).put("timestamp", now()).put("actionDescription", action).put("points", points)
				.put("total", 1).put("gift", false).put("campaignId", c.getInt("id")).put("campaignName", c.getString("name"))
				.put("campaignPurchaseRuleId", c.getInt("purchaseRuleId")).put("campaignType", c.getInt("typeId"))
				.put("storeName", store == null ? "" : store.getString("name"));
		if (store != null)
			h.put("storeId", store.getInt("id"));
		u.history.add(h);
		return h;
	}

	private static void notify(User u, String type, String title, String text, String image, JSONObject action) throws JSONException {
		lastStamp = Math.max(now(), lastStamp + 1);
		JSONObject n = new JSONObject().put("id", ++seq).put("status", 1).put("timestamp", lastStamp).put("type", type)
				.put("content", new JSONObject().put("title", title).put("pushMessage", text).put("text", text)
						.put("jsonImages", image == null ? "" : new JSONArray().put(image).toString().replace("\\/", "/"))
						.put("jsonAction", action.toString()));
		u.notifications.add(n);
		push(u, text, new JSONObject().put("inbox", n.getInt("id")));
	}

	private static void push(User u, String message, JSONObject jsonData) {
		for (String regId : u.regIds) {
			Map<String, String> extras = new LinkedHashMap<String, String>();
			extras.put("message", message);
			extras.put("jsonData", jsonData.toString());
			pushes.computeIfAbsent(regId, k -> new ArrayList<Map<String, String>>()).add(extras);
		}
	}

	private static List<JSONObject> activeCampaigns() throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject c : list(cat, "campaigns"))
			if (c.getInt("status") == 1 && date(c.getString("startDate")) <= now() && now() <= date(c.getString("endDate")))
				l.add(c);
		return l;
	}

	private static JSONObject campaign(int id) throws JSONException {
		for (JSONObject c : list(cat, "campaigns"))
			if (c.getInt("id") == id)
				return c;
		return null;
	}

	/** A catalogue prize, with the id of its campaign. */
	private static JSONObject prize(int id) throws JSONException {
		for (JSONObject c : list(cat, "campaigns"))
			for (JSONObject p : list(c, "prizes"))
				if (p.getInt("id") == id)
					return new JSONObject(p.toString()).put("campaignId", c.getInt("id"));
		return null;
	}

	private static boolean linked(JSONObject c, JSONObject store) throws JSONException {
		JSONArray ids = c.getJSONArray("storeIds");
		for (int i = 0; i < ids.length(); i++)
			if (ids.getInt(i) == store.getInt("id"))
				return true;
		return false;
	}

	private static JSONObject storeById(int id) throws JSONException {
		for (JSONObject s : list(cat, "stores"))
			if (s.getInt("id") == id)
				return s;
		return null;
	}

	private static User byEmail(String email) {
		for (User u : users)
			if (!email.isEmpty() && u.email().equalsIgnoreCase(email))
				return u;
		return null;
	}

	private static User byFacebook(String uid) {
		for (User u : users)
			if (u.fb.equals(uid))
				return u;
		return null;
	}

	private static User byHex(String hex) {
		for (User u : users)
			if (u.hex.equals(hex))
				return u;
		return null;
	}

	private static User byId(int id) {
		for (User u : users)
			if (u.id == id)
				return u;
		return null;
	}

	private static List<JSONObject> list(JSONObject o, String key) throws JSONException {
		return o.has(key) ? list(o.getJSONArray(key)) : new ArrayList<JSONObject>();
	}

	private static List<JSONObject> list(JSONArray a) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++)
			l.add(a.getJSONObject(i));
		return l;
	}

	/**
	 * A date that does not parse counts as 0, the epoch. A campaign with such a startDate is
	 * treated as already started, and one with such an endDate as ended.
	 */
	private static long date(String iso) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			return f.parse(iso).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static double dbl(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String fmt(double d) {
		return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
	}

	private static long now() {
		return System.currentTimeMillis();
	}

	private static String hex(int bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes; i++)
			sb.append(String.format("%02x", rnd.nextInt(256)));
		return sb.toString();
	}
}
