// Stands for the app's backend: every v2/ path of ApiInterface and msisdn/json of MsisdnApiInterface, in memory.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import ru.fensazo.android.util.settings.ApiSettings;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves 127.0.0.1 on a free port. State lives in memory, seeded from stubs/backend/data/seed.json
 * (read relative to the working directory, the repository root); files/ there holds the pages,
 * PDF pages and audio it serves. Every v2/ request must carry the app id and signature that
 * SignatureInterceptor adds. A reply is {"response": ...}; a failure is {"error": {"code", "message"}}
 * with that code as HTTP status when it is one (403 no access, 409 buy error, 299 already bought,
 * 498 bad token, 401 bad signature), else with status 200 (5 wrong password, 1007 unknown user).
 */
public class BackendServer {

	static final Path DATA = Paths.get("stubs/backend/data");
	static final Gson GSON = new Gson();

	HttpServer http;
	final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r);
		t.setDaemon(true);
		return t;
	});
	final String base;
	// Read once from the app's settings, as SignatureInterceptor signs with them.
	final String appId = ApiSettings.APP_CONTENT_ID, key = ApiSettings.APP_CONTENT_KEY;
	final JsonObject seed;
	final Map<String, User> users = new HashMap<>(), tokens = new HashMap<>();
	final Map<Integer, JsonObject> magazines = new LinkedHashMap<>(), issues = new LinkedHashMap<>(), articles = new LinkedHashMap<>();
	final Map<Integer, Integer> opens = new HashMap<>(), reads = new HashMap<>();
	final Map<String, Map<Integer, Float>> rates = new HashMap<>();
	final Map<String, JsonArray> comments = new HashMap<>();
	final Map<String, JsonObject> devices = new HashMap<>();
	final Map<String, Session> sessions = new HashMap<>();
	final Map<String, int[]> sizes = new HashMap<>();
	final List<String> requests = new ArrayList<>();
	volatile boolean answering = true;
	volatile java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(0);

	static class User {
		JsonObject profile;
		String password, partner;
		int logins;
		final Set<Integer> favIssues = new HashSet<>(), favArticles = new HashSet<>(), bought = new HashSet<>();
		final Map<Integer, Set<Integer>> bookmarks = new HashMap<>();
		final LinkedList<Integer> issueHistory = new LinkedList<>(), articleHistory = new LinkedList<>();

		int id() {
			return num(profile, "id");
		}
	}

	static class Session {
		final User user;
		final List<String> entries = new ArrayList<>();
		boolean closed;

		Session(User user) {
			this.user = user;
		}
	}

	static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	static class Query {
		final List<String[]> pairs = new ArrayList<>();

		Query(String raw) {
			if (raw == null) return;
			for (String p : raw.split("&")) {
				if (p.isEmpty()) continue;
				int e = p.indexOf('=');
				// A name without a value signs as "name=null", as OkHttp hands it to the interceptor.
				pairs.add(new String[]{ URLDecoder.decode(e < 0 ? p : p.substring(0, e), UTF_8),
						e < 0 ? "null" : URLDecoder.decode(p.substring(e + 1), UTF_8) });
			}
		}

		String s(String name) {
			for (String[] p : pairs) if (p[0].equals(name)) return p[1];
			return null;
		}

		Integer i(String name) {
			String v = s(name);
			return v == null || v.isEmpty() ? null : Integer.valueOf(v);
		}

		boolean on(String name) {
			return Integer.valueOf(1).equals(i(name));
		}
	}

	BackendServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		seed = JsonParser.parseString(Files.readString(DATA.resolve("seed.json")).replace("{base}", base)).getAsJsonObject();
		for (JsonElement e : seed.getAsJsonArray("magazines")) magazines.put(num(e.getAsJsonObject(), "id"), e.getAsJsonObject());
		for (JsonElement e : seed.getAsJsonArray("issues")) issues.put(num(e.getAsJsonObject(), "id"), e.getAsJsonObject());
		for (JsonElement e : seed.getAsJsonArray("articles")) articles.put(num(e.getAsJsonObject(), "id"), e.getAsJsonObject());
		for (JsonElement e : seed.getAsJsonArray("users")) {
			JsonObject p = e.getAsJsonObject();
			User u = new User();
			u.password = str(p, "password");
			u.partner = str(p, "partner");
			u.logins = num(p, "logins");
			// Users typed on the login screen get the app's prefix; partner users log in as they are.
			p.addProperty("username", u.partner == null ? ApiSettings.prefix + str(p, "login") : str(p, "login"));
			for (String k : new String[]{ "password", "partner", "logins", "login" }) p.remove(k);
			u.profile = p;
			users.put(str(p, "username"), u);
		}
		// Width and height of each page image, from its PNG header.
		try (DirectoryStream<Path> files = Files.newDirectoryStream(DATA.resolve("files"), "*.png")) {
			for (Path f : files) {
				try (DataInputStream d = new DataInputStream(Files.newInputStream(f))) {
					d.skipBytes(16);
					sizes.put(f.getFileName().toString(), new int[]{ d.readInt(), d.readInt() });
				}
			}
		}
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	public static BackendServer start() throws IOException {
		return new BackendServer();
	}

	public String apiUrl() {
		return base;
	}

	public String msisdnUrl() {
		return base;
	}

	public void stop() {
		http.stop(0);
		pool.shutdown();
	}

	/** Stops answering (connections are refused, held answers dropped) until up(); the state stays. */
	public void down() {
		answering = false;
		http.stop(0);
	}

	/** Answers again on the same port, with the state it had. */
	public void up() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", java.net.URI.create(base).getPort()), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
		answering = true;
	}

	// Test hooks, reachable from Java only, never over HTTP.

	/**
	 * Profile status: 0 none, 1 basic, 4 try and buy, 6 premium. username as user.info gives it
	 * (ApiSettings.prefix in front of an e-mail).
	 */
	public synchronized void setStatus(String username, int status) {
		users.get(username).profile.addProperty("status", status);
	}

	public synchronized void giveCredit(String username, int amount) {
		JsonObject p = users.get(username).profile;
		p.addProperty("credit", num(p, "credit") + amount);
	}

	/** A new magazine of that type and category with one free issue, a copy of issue 101; gives the issue's id. */
	public synchronized int addMagazine(String name, int type, String category) {
		int id = Collections.max(magazines.keySet()) + 1;
		JsonObject m = magazines.get(1).deepCopy(), i = issues.get(101).deepCopy();
		merge(m, obj("id", id, "name", name, "type", type, "categories", List.of(category)));
		merge(i, obj("id", id * 100 + 1, "magazine_id", id));
		magazines.put(id, m);
		issues.put(id * 100 + 1, i);
		return id * 100 + 1;
	}

	/** Holds the answers to file requests, as a slow network would, until release(). */
	public void hold() {
		held = new java.util.concurrent.CountDownLatch(1);
	}

	public void release() {
		held.countDown();
	}

	/** The v2 requests that passed the signature check, as "method?query", in order. */
	public synchronized List<String> requests() {
		return new ArrayList<>(requests);
	}

	/** Reading statistics entries the user's sessions sent, in order. */
	public synchronized List<String> statistics(String username) {
		List<String> l = new ArrayList<>();
		for (Session s : sessions.values()) if (s.user == users.get(username)) l.addAll(s.entries);
		return l;
	}

	void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		String type = "application/json; charset=utf-8";
		int status = 200;
		JsonElement r;
		byte[] body;
		try {
			if (path.startsWith("locked/")) {
				throw new Fail(403, "No access");
			} else if (path.startsWith("files/")) {
				held.await();
				if (!answering) {
					ex.close();
					return;
				}
				Path f = DATA.resolve(path);
				if (!Files.isRegularFile(f)) throw new Fail(404, "No such file");
				body = Files.readAllBytes(f);
				type = path.endsWith(".png") ? "image/png" : path.endsWith(".pdf") ? "application/pdf" : "audio/wav";
			} else {
				Query q = new Query(ex.getRequestURI().getRawQuery());
				if (path.equals("msisdn/json")) {
					// No number is detected here.
					r = obj("msisdn", "");
				} else if (path.startsWith("v2/")) {
					checkSign(q);
					synchronized (this) {
						requests.add(path.substring(3) + "?" + ex.getRequestURI().getQuery());
						r = call(path.substring(3), q);
					}
				} else {
					throw new Fail(404, "No such path");
				}
				body = obj("response", r).toString().getBytes(UTF_8);
			}
		} catch (Fail f) {
			status = f.code >= 100 && f.code < 600 ? f.code : 200;
			body = obj("error", obj("code", f.code, "message", f.getMessage())).toString().getBytes(UTF_8);
		} catch (Exception e) {
			status = 400;
			body = obj("error", obj("code", 400, "message", e.toString())).toString().getBytes(UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Cache-Control", "no-store");
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** HMAC-SHA1 over the parameters but sign, sorted by name, as name=value with nothing between. */
	void checkSign(Query q) throws Exception {
		List<String[]> ps = new ArrayList<>(q.pairs);
		ps.removeIf(p -> p[0].equals("sign"));
		ps.sort((a, b) -> a[0].compareToIgnoreCase(b[0]));
		StringBuilder s = new StringBuilder();
		for (String[] p : ps) s.append(p[0]).append('=').append(p[1]);
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes(UTF_8), "HmacSHA1"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(s.toString().getBytes(UTF_8))) hex.append(String.format("%02x", b));
		if (!appId.equals(q.s("app")) || !hex.toString().equals(q.s("sign"))) throw new Fail(401, "Bad signature");
	}

	JsonElement call(String m, Query q) {
		String t = q.s("token");
		User u = t == null || t.isEmpty() ? null : tokens.get(t);
		if (u == null && t != null && !t.isEmpty()) throw new Fail(498, "Invalid token");
		String post = q.s("type") + ":" + q.s("post_id");
		JsonElement one = GSON.toJsonTree(1);
		switch (m) {
			case "mdg/user.login":
				return login(q);
			case "mdg/user.info":
				return need(u).profile;
			case "mdg/user.partners":
				return obj("partners", seed.get("partners"));
			case "mdg/user.send-password":
				return obj("sent", users.containsKey(q.s("username")));
			case "mdg/user.subscribe-by-google-play":
				need(u);
				throw new Fail(403, "A Play receipt can't be verified here");
			case "mdg/user.bind-facebook":
			case "mdg/user.auth-facebook":
			case "mdg/user.bind-account-kit":
			case "mdg/user.auth-account-kit":
				throw new Fail(5, "The access token can't be verified here");
			case "mdg/user.unbind-facebook":
			case "mdg/user.unbind-account-kit":
			case "mdg/user.unsubscribe-by-source":
				// No social account and no store subscription can exist here, so nothing changes.
				return token(need(u), t);
			case "category.list":
				return obj("items", seed.get("categories"));
			case "user.get-interesting-category":
				return need(u).profile.get("categories");
			case "user.set-interesting-category":
				need(u).profile.add("categories", GSON.toJsonTree(ints(q.s("id"))));
				return one;
			case "issue.list":
			case "issue.popular":
			case "issue.recommended":
			case "issue.history":
			case "issue.bookmarked":
			case "issue.bought":
				return issueList(m, q, u);
			case "issue.editorselection": {
				JsonObject es = seed.getAsJsonObject("editor_selection");
				List<JsonObject> l = new ArrayList<>();
				for (JsonElement e : es.getAsJsonArray("issues")) l.add(issues.get(e.getAsInt()));
				JsonObject s = issuesResponse(filterIssues(l, q, u), q, u);
				s.addProperty("section_name", str(es, "name"));
				return obj("sections", GSON.toJsonTree(Collections.singletonList(s)));
			}
			case "issue.get":
				return issueOut(find(issues, q.i("id"), "Issue"), u);
			case "issue.articles":
				return articlesResponse(articlesOf(num(readable(q, u), "id")), q, u, 1);
			case "issue.download":
				return pages(readable(q, u), u);
			case "issue.download-article": {
				JsonObject a = find(articles, q.i("id"), "Article"), i = issues.get(num(a, "issue_id"));
				if (!access(u, i, num(i, "free")) && !access(u, i, num(a, "free"))) throw new Fail(403, "No access");
				return articleOut(a, u, 2);
			}
			case "issue.buy":
				return buy(find(issues, q.i("id"), "Issue"), need(u));
			case "issue.favorite":
				need(u).favIssues.add(num(find(issues, q.i("issue_id"), "Issue"), "id"));
				return one;
			case "issue.unfavorite":
				need(u).favIssues.remove(q.i("issue_id"));
				return one;
			case "article.favorite":
				need(u).favArticles.add(num(find(articles, q.i("article_id"), "Article"), "id"));
				return one;
			case "article.unfavorite":
				need(u).favArticles.remove(q.i("article_id"));
				return one;
			case "article.list":
			case "article.recommended":
			case "article.popular":
			case "article.history":
				return articleList(m, q, u);
			case "bookmark.add":
				need(u).bookmarks.computeIfAbsent(num(find(issues, q.i("id"), "Issue"), "id"), k -> new TreeSet<>()).addAll(ints(q.s("page")));
				return one;
			case "bookmark.remove": {
				Set<Integer> s = need(u).bookmarks.get(q.i("id"));
				if (s != null) s.removeAll(ints(q.s("page")));
				if (s != null && s.isEmpty()) u.bookmarks.remove(q.i("id"));
				return one;
			}
			case "bookmark.pages":
				return GSON.toJsonTree(need(u).bookmarks.getOrDefault(q.i("id"), Collections.emptySet()));
			case "share.issue": {
				JsonObject i = find(issues, q.i("id"), "Issue");
				return obj("title", str(magazine(i), "name") + " " + str(i, "number"), "description", str(i, "description"),
						"url", base + "share/issue/" + num(i, "id"));
			}
			case "share.article": {
				JsonObject a = find(articles, q.i("id"), "Article");
				return obj("title", str(a, "title"), "description", str(a, "description"), "url", base + "share/article/" + num(a, "id"));
			}
			case "event.article-readed": {
				int id = num(find(articles, q.i("id"), "Article"), "id");
				reads.merge(id, 1, Integer::sum);
				if (u != null) front(u.articleHistory, id);
				return one;
			}
			case "rates.get": {
				Map<Integer, Float> r = rates.getOrDefault(post, Collections.emptyMap());
				// A user sees the own rating, a guest the average; -1 when there is none.
				return obj("rate", u != null ? r.getOrDefault(u.id(), -1f)
						: (float) r.values().stream().mapToDouble(f -> f).average().orElse(-1));
			}
			case "rates.add": {
				float stars = Float.parseFloat(q.s("stars"));
				rates.computeIfAbsent(post, k -> new HashMap<>()).put(need(u).id(), stars);
				return obj("rate", stars);
			}
			case "rates.list": {
				JsonArray a = new JsonArray();
				for (float f : rates.getOrDefault(post, Collections.emptyMap()).values()) a.add(obj("rate", f));
				return obj("items", a);
			}
			case "comments.list":
				return obj("items", comments.getOrDefault(post, new JsonArray()));
			case "comments.add": {
				JsonObject c = obj("user_id", str(need(u).profile, "username"), "content", q.s("comment"), "created_at", System.currentTimeMillis());
				comments.computeIfAbsent(post, k -> new JsonArray()).add(c);
				return c;
			}
			case "push.register-device": {
				JsonObject d = devices.computeIfAbsent(q.s("device_id"), k -> new JsonObject());
				d.addProperty("device_token", q.s("device_token"));
				if (u != null) d.addProperty("user_id", u.id());
				return one;
			}
			case "push.unregister-device":
				devices.remove(q.s("device_id"));
				return one;
			case "push.get":
				return obj("disable", num(devices.getOrDefault(q.s("device_id"), new JsonObject()), "disable"));
			case "push.set":
				devices.computeIfAbsent(q.s("device_id"), k -> new JsonObject()).addProperty("disable", q.i("disable"));
				return one;
			case "push.topics":
				return seed.get("push_topics");
			case "search":
				return search(q);
			case "search.autocomplete": {
				String w = q.s("q").toLowerCase();
				Set<String> s = new LinkedHashSet<>();
				for (JsonObject o : magazines.values()) if (str(o, "name").toLowerCase().contains(w)) s.add(str(o, "name"));
				for (JsonObject o : articles.values()) if (str(o, "title").toLowerCase().contains(w)) s.add(str(o, "title"));
				return GSON.toJsonTree(page(new ArrayList<>(s), q));
			}
			case "statistic.issue-open": {
				int id = num(find(issues, q.i("id"), "Issue"), "id");
				opens.merge(id, 1, Integer::sum);
				if (u != null) front(u.issueHistory, id);
				String s = UUID.randomUUID().toString();
				sessions.put(s, new Session(u));
				return obj("session", s);
			}
			case "statistic.issue-update":
			case "statistic.issue-close": {
				Session s = sessions.get(q.s("session"));
				if (s == null || s.closed) throw new Fail(404, "No open session");
				for (String[] p : q.pairs) if (p[0].equals("d[]")) s.entries.add(p[1]);
				s.closed = m.endsWith("close");
				return new JsonObject();
			}
			case "promo.list":
				return promos(q);
			default:
				throw new Fail(404, "No such method");
		}
	}

	JsonObject login(Query q) {
		String option = q.s("external_option");
		String partner = option == null || option.equals("null") ? null : JsonParser.parseString(new String(Base64.getMimeDecoder()
				.decode(option), UTF_8)).getAsJsonObject().getAsJsonObject("partner").get("id").getAsString();
		User u = users.get(q.s("username"));
		if (u == null || !Objects.equals(partner, u.partner)) throw new Fail(1007, "The user is not registered");
		if (!u.password.equals(q.s("password"))) throw new Fail(5, "Wrong user name or password");
		String t = UUID.randomUUID().toString();
		tokens.put(t, u);
		JsonObject r = token(u, t);
		r.addProperty("registration", u.logins++ == 0 ? 1 : 0);
		return r;
	}

	JsonObject token(User u, String t) {
		return obj("token", t, "user_id", String.valueOf(u.id()), "username", str(u.profile, "username"), "app_id", Integer.valueOf(appId),
				"status", num(u.profile, "status"), "credit", num(u.profile, "credit"));
	}

	static User need(User u) {
		if (u == null) throw new Fail(498, "Log in first");
		return u;
	}

	/**
	 * level is the free value of what is read: 1 free to all, 0 basic (status 1, 4 or 6), 2 premium
	 * (status 6). Under the credit model (2) only free and bought issues open.
	 */
	static boolean access(User u, JsonObject issue, int level) {
		if (level == 1) return true;
		if (u == null) return false;
		if (u.bought.contains(num(issue, "id"))) return true;
		if (num(u.profile, "content_distribution_model") == 2) return false;
		int status = num(u.profile, "status");
		return level == 0 ? status == 1 || status == 4 || status == 6 : status == 6;
	}

	/** The issue, when the user may read it or one of its articles (a free article opens the reader in article mode). */
	JsonObject readable(Query q, User u) {
		JsonObject i = find(issues, q.i("id"), "Issue");
		if (!access(u, i, num(i, "free")) && openPages(i, u).isEmpty()) throw new Fail(403, "No access");
		return i;
	}

	/** The pages of the issue's articles that the user may read. */
	Set<Integer> openPages(JsonObject i, User u) {
		Set<Integer> s = new HashSet<>();
		for (JsonObject a : articlesOf(num(i, "id"))) {
			if (access(u, i, num(a, "free"))) for (JsonElement p : a.getAsJsonArray("pages")) s.add(p.getAsInt());
		}
		return s;
	}

	JsonElement buy(JsonObject i, User u) {
		int id = num(i, "id");
		if (u.bought.contains(id)) throw new Fail(299, "Already bought");
		if (num(i, "free") != 1 && !i.has("amount")) throw new Fail(409, "Not for sale");
		int price = num(i, "free") == 1 ? 0 : num(i, "amount"), credit = num(u.profile, "credit");
		if (price > credit) throw new Fail(409, "Not enough credit");
		u.profile.addProperty("credit", credit - price);
		u.bought.add(id);
		return GSON.toJsonTree(1);
	}

	JsonObject issueList(String m, Query q, User u) {
		List<JsonObject> l = new ArrayList<>(issues.values());
		l.sort(Comparator.comparing((JsonObject i) -> str(i, "date")).reversed());
		switch (m) {
			case "issue.popular":
				l.sort(Comparator.comparing(i -> -opens.getOrDefault(num(i, "id"), 0)));
				break;
			case "issue.recommended": {
				// Like the given issue, else like the user's interesting categories.
				Integer from = q.i("issue_id");
				Set<String> cats = from != null ? new HashSet<>(categoriesOf(find(issues, from, "Issue"))) : userCategories(u);
				if (!cats.isEmpty()) l.removeIf(i -> Collections.disjoint(categoriesOf(i), cats));
				break;
			}
			case "issue.history":
				l = byIds(need(u).issueHistory, issues);
				break;
			case "issue.bookmarked":
				l.removeIf(i -> !need(u).bookmarks.containsKey(num(i, "id")));
				break;
			case "issue.bought":
				l.removeIf(i -> !need(u).bought.contains(num(i, "id")));
				break;
		}
		return issuesResponse(filterIssues(l, q, u), q, u);
	}

	/** issue_id is left out (the issue the others are wanted for); distinct keeps the newest issue of each magazine. */
	List<JsonObject> filterIssues(List<JsonObject> l, Query q, User u) {
		Integer magazine = q.i("magazine_id"), type = q.i("type_id"), not = q.i("issue_id");
		String category = q.s("category_id");
		Set<Integer> seen = new HashSet<>();
		l.removeIf(i -> magazine != null && num(i, "magazine_id") != magazine
				|| type != null && num(magazine(i), "type") != type
				|| category != null && !categoriesOf(i).contains(category)
				|| q.on("free") && num(i, "free") != 1
				|| q.on("favorite") && !need(u).favIssues.contains(num(i, "id"))
				|| q.on("has_articles") && articlesOf(num(i, "id")).isEmpty()
				|| not != null && num(i, "id") == not
				|| q.on("distinct") && !seen.add(num(i, "magazine_id")));
		return l;
	}

	JsonObject issuesResponse(List<JsonObject> l, Query q, User u) {
		JsonArray items = new JsonArray(), mags = new JsonArray();
		Set<Integer> seen = new HashSet<>();
		for (JsonObject i : page(l, q)) {
			items.add(issueOut(i, u));
			if (seen.add(num(i, "magazine_id"))) mags.add(magazine(i));
		}
		return obj("items", items, "magazines", mags);
	}

	JsonObject articleList(String m, Query q, User u) {
		List<JsonObject> l = new ArrayList<>(articles.values());
		if ("date".equals(q.s("sort"))) {
			Comparator<JsonObject> c = Comparator.comparing(a -> str(issues.get(num(a, "issue_id")), "date"));
			l.sort("1".equals(q.s("rev")) ? c.reversed() : c);
		}
		switch (m) {
			case "article.popular":
				l.sort(Comparator.comparing(a -> -reads.getOrDefault(num(a, "id"), 0)));
				break;
			case "article.recommended": {
				Set<String> cats = userCategories(u);
				if (!cats.isEmpty()) l.removeIf(a -> Collections.disjoint(categoriesOf(issues.get(num(a, "issue_id"))), cats));
				break;
			}
			case "article.history":
				l = byIds(need(u).articleHistory, articles);
				break;
		}
		String category = q.s("category_id");
		l.removeIf(a -> category != null && !categoriesOf(issues.get(num(a, "issue_id"))).contains(category)
				|| q.on("favorite") && !need(u).favArticles.contains(num(a, "id"))
				|| q.on("free") && num(a, "free") != 1);
		return articlesResponse(l, q, u, 0);
	}

	/** count is the total before paging; issues and magazines are those of the page's articles. */
	JsonObject articlesResponse(List<JsonObject> l, Query q, User u, int level) {
		JsonArray items = new JsonArray(), iss = new JsonArray(), mags = new JsonArray();
		Set<Integer> seen = new HashSet<>(), seenMagazines = new HashSet<>();
		for (JsonObject a : page(l, q)) {
			items.add(articleOut(a, u, level));
			JsonObject i = issues.get(num(a, "issue_id"));
			if (seen.add(num(i, "id"))) iss.add(issueOut(i, u));
			if (seenMagazines.add(num(i, "magazine_id"))) mags.add(magazine(i));
		}
		return obj("count", l.size(), "items", items, "issues", iss, "magazines", mags);
	}

	JsonObject issueOut(JsonObject i, User u) {
		int id = num(i, "id");
		List<String> pages = strs(i, "page_files");
		JsonArray previews = new JsonArray();
		for (String p : pages.subList(0, Math.min(2, pages.size()))) previews.add(images(p));
		JsonObject o = i.deepCopy();
		o.remove("page_files");
		o.remove("pdf_files");
		return merge(o, obj("cover", images(pages.get(0)), "previews", previews, "has_articles", articlesOf(id).isEmpty() ? 0 : 1,
				"bought", u != null && u.bought.contains(id) ? 1 : 0, "in_favorite", u != null && u.favIssues.contains(id) ? 1 : 0,
				"magazine", magazine(i)));
	}

	/** level 0 in lists, 1 in an issue's contents (with media), 2 the article itself (with content and issue). */
	JsonObject articleOut(JsonObject a, User u, int level) {
		JsonObject o = a.deepCopy();
		o.remove("image_file");
		if (level < 2) o.remove("content");
		if (level < 1) o.remove("media");
		o.add("image", images(str(a, "image_file")));
		o.addProperty("in_favorite", u != null && u.favArticles.contains(num(a, "id")) ? 1 : 0);
		if (level == 2) o.add("issue", issueOut(issues.get(num(a, "issue_id")), u));
		return o;
	}

	/**
	 * The pages to show ("pdf": the PDF pages, else images), their full size ("img") and thumbnails. Without access
	 * to the issue, only the pages of the articles the user may read point at their files; the others are refused.
	 */
	JsonObject pages(JsonObject i, User u) {
		JsonArray img = new JsonArray(), pdf = new JsonArray(), thumb = new JsonArray();
		List<String> files = strs(i, "page_files"), pdfs = strs(i, "pdf_files");
		Set<Integer> open = access(u, i, num(i, "free")) ? null : openPages(i, u);
		for (int n = 0; n < files.size(); n++) {
			String p = files.get(n);
			img.add(image(p, "h"));
			thumb.add(image(p, "s"));
			pdf.add(pdfs.isEmpty() ? image(p, "m") : obj("type", "h", "url", base + "files/" + pdfs.get(n)));
			if (open != null && !open.contains(n)) {
				for (JsonArray a : List.of(img, thumb, pdf)) a.get(n).getAsJsonObject().addProperty("url", base + "locked/" + p);
			}
		}
		return obj("issue", issueOut(i, u), "magazine", magazine(i), "structure", obj("img", img, "pdf", pdf, "thumb", thumb));
	}

	JsonArray images(String file) {
		JsonArray a = new JsonArray();
		for (String type : new String[]{ "s", "m", "h" }) a.add(image(file, type));
		return a;
	}

	/** Every size is the same file; the size in the URL keeps the app's caches of each apart. */
	JsonObject image(String file, String type) {
		return obj("type", type, "width", String.valueOf(sizes.get(file)[0]), "height", String.valueOf(sizes.get(file)[1]),
				"url", base + "files/" + file + "?size=" + type);
	}

	JsonObject search(Query q) {
		String w = q.s("q").toLowerCase(), pre = Objects.toString(q.s("pre_tag"), ""), post = Objects.toString(q.s("post_tag"), "");
		List<JsonObject> hits = new ArrayList<>();
		for (JsonObject i : issues.values()) {
			String name = str(magazine(i), "name"), text = str(i, "description");
			if (name.toLowerCase().contains(w) || text.toLowerCase().contains(w))
				hits.add(hit("magazine", i, i, mark(name, w, pre, post), mark(text, w, pre, post)));
		}
		for (JsonObject a : articles.values()) {
			String title = str(a, "title"), text = str(a, "content").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
			if (!"1".equals(q.s("full"))) text = text.substring(0, Math.min(200, text.length()));
			if (title.toLowerCase().contains(w) || text.toLowerCase().contains(w))
				hits.add(hit("issueArticle", a, issues.get(num(a, "issue_id")), mark(title, w, pre, post), mark(text, w, pre, post)));
		}
		return obj("items", GSON.toJsonTree(page(hits, q)));
	}

	JsonObject hit(String type, JsonObject o, JsonObject i, String title, String content) {
		JsonObject m = magazine(i);
		return obj("id", num(o, "id"), "type", type, "title", title, "content", content, "free", num(o, "free"),
				"image", images(o.has("image_file") ? str(o, "image_file") : strs(i, "page_files").get(0)),
				"categories", m.get("categories"), "issue_id", num(i, "id"), "issue_number", str(i, "number"),
				"issue_date", str(i, "date"), "magazine_name", str(m, "name"), "periodicity", num(m, "periodicity"));
	}

	static String mark(String text, String w, String pre, String post) {
		if (w.isEmpty()) return text;
		StringBuilder s = new StringBuilder();
		String low = text.toLowerCase();
		int from = 0, at;
		while ((at = low.indexOf(w, from)) >= 0) {
			s.append(text, from, at).append(pre).append(text, at, at + w.length()).append(post);
			from = at + w.length();
		}
		return s.append(text.substring(from)).toString();
	}

	/** The promos of the places asked for, filled from the issue, magazine or article they show. */
	JsonObject promos(Query q) {
		Set<String> places = new HashSet<>();
		for (String k : new String[]{ "promo_place", "promo_places" }) if (q.s(k) != null) places.addAll(Arrays.asList(q.s(k).split(",")));
		JsonArray items = new JsonArray();
		for (JsonElement e : seed.getAsJsonArray("promos")) {
			JsonObject p = e.getAsJsonObject().deepCopy();
			List<String> tags = strs(p, "place_tags");
			tags.retainAll(places);
			if (tags.isEmpty()) continue;
			String type = str(p, "type");
			int id = num(p, "id");
			JsonObject a = type.equals("article") ? articles.get(id) : null;
			JsonObject i = type.equals("issue") ? issues.get(id) : a != null ? issues.get(num(a, "issue_id")) : type.equals("magazine") ? newest(id) : null;
			if (i != null) {
				JsonObject m = magazine(i);
				List<Integer> cats = new ArrayList<>();
				for (String c : strs(m, "categories")) cats.add(Integer.valueOf(c));
				merge(p, obj("issue_id", num(i, "id"), "magazine_id", num(m, "id"), "magazine_name", str(m, "name"),
						"magazine_category_id", cats, "name", str(m, "name"), "issue_number", str(i, "number"), "number", str(i, "number"),
						"issue_date", str(i, "date"), "date", str(i, "date"), "title", a != null ? str(a, "title") : str(m, "name"),
						"description", a != null ? str(a, "description") : str(i, "description")));
			}
			String image = p.has("image_file") ? str(p, "image_file") : a != null ? str(a, "image_file") : strs(i, "page_files").get(0);
			p.remove("image_file");
			items.add(merge(p, obj("place_tag", tags.get(0), "background", images(image))));
		}
		return obj("items", items);
	}

	JsonObject newest(int magazineId) {
		JsonObject n = null;
		for (JsonObject i : issues.values())
			if (num(i, "magazine_id") == magazineId && (n == null || str(i, "date").compareTo(str(n, "date")) > 0)) n = i;
		return n;
	}

	JsonObject magazine(JsonObject issue) {
		return magazines.get(num(issue, "magazine_id"));
	}

	List<String> categoriesOf(JsonObject issue) {
		return strs(magazine(issue), "categories");
	}

	static Set<String> userCategories(User u) {
		Set<String> s = new HashSet<>();
		if (u != null) s.addAll(strs(u.profile, "categories"));
		return s;
	}

	List<JsonObject> articlesOf(int issueId) {
		List<JsonObject> l = new ArrayList<>();
		for (JsonObject a : articles.values()) if (num(a, "issue_id") == issueId) l.add(a);
		return l;
	}

	static List<JsonObject> byIds(Collection<Integer> ids, Map<Integer, JsonObject> m) {
		List<JsonObject> l = new ArrayList<>();
		for (int id : ids) l.add(m.get(id));
		return l;
	}

	static <T> List<T> page(List<T> l, Query q) {
		int offset = Math.min(q.i("offset") == null ? 0 : q.i("offset"), l.size());
		return l.subList(offset, q.i("count") == null ? l.size() : Math.min(offset + q.i("count"), l.size()));
	}

	static void front(LinkedList<Integer> l, int id) {
		l.remove((Integer) id);
		l.addFirst(id);
	}

	static JsonObject find(Map<Integer, JsonObject> m, Integer id, String what) {
		JsonObject o = id == null ? null : m.get(id);
		if (o == null) throw new Fail(404, what + " not found");
		return o;
	}

	/** "3, 4" and "3,7," both give 3 and the other page. */
	static Set<Integer> ints(String s) {
		Set<Integer> r = new LinkedHashSet<>();
		for (String p : s.split("[,\\s]+")) if (!p.isEmpty()) r.add(Integer.valueOf(p));
		return r;
	}

	/** A JSON object of name and value pairs; values that are not JSON yet are converted by Gson. */
	static JsonObject obj(Object... pairs) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < pairs.length; i += 2)
			o.add((String) pairs[i], pairs[i + 1] instanceof JsonElement ? (JsonElement) pairs[i + 1] : GSON.toJsonTree(pairs[i + 1]));
		return o;
	}

	static JsonObject merge(JsonObject o, JsonObject more) {
		for (Map.Entry<String, JsonElement> e : more.entrySet()) o.add(e.getKey(), e.getValue());
		return o;
	}

	static int num(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? 0 : e.getAsInt();
	}

	static String str(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	static List<String> strs(JsonObject o, String k) {
		List<String> l = new ArrayList<>();
		if (o.has(k)) for (JsonElement e : o.getAsJsonArray(k)) l.add(e.getAsString());
		return l;
	}
}
