/*
 * A stand-in for the app's PHP server, which cannot be had here. One plain Java process (JDK
 * com.sun.net.httpserver) answers every host name of the app on 127.0.0.1:80 (http) and :443
 * (https, key from ldt.keystore). Users, listings and needs live in memory, uploads on disk under
 * ldt.data; every reply is computed from them, in the shapes the app's clients cut:
 * DIV (<div>, one character, the message, </div>), JSON ({"state"... before </body>) and
 * UPDATE (the message, then ok).
 * Start from the project folder:
 *   java -Dldt.keystore=target/server.jks -Dldt.storepass=changeit stubs/server/LdtServer.java
 * Settings (system properties): ldt.maxKeywords (5), ldt.maxNeeds (5), ldt.versionCode (1),
 * ldt.versionName (1.0), ldt.data (target/server-data).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class LdtServer {
	static final int MAX_KEYWORDS = Integer.getInteger("ldt.maxKeywords", 5);
	static final int MAX_NEEDS = Integer.getInteger("ldt.maxNeeds", 5);
	static final int LISTING_PAGE = 6, NEED_PAGE = 8, MAX_ROWS = 20;
	static final Path DATA = Path.of(System.getProperty("ldt.data", "target/server-data"));

	/** name and password are MD5 hashes (32 lowercase hex). */
	record User(String password, String contact) {}

	static class Listing {
		int kid, likes, views;
		String owner, keyword, description, contact, price, isSend, address, picName;
		double lat, lng;
	}

	static class Need {
		int nid;
		String owner, text, description, hours;
		long published, until;
	}

	record Hit(Listing l, double metres) {}

	interface Page {
		String answer(Map<String, String> f);
	}

	static final Map<String, User> users = new HashMap<>();
	static final Map<Integer, Listing> listings = new LinkedHashMap<>();
	static final Map<Integer, Need> needs = new LinkedHashMap<>();
	static int nextKid = 1, nextNid = 1;
	static final Map<String, Page> pages = new HashMap<>();
	static byte[] startImage;

	public static void main(String[] args) throws Exception {
		Files.createDirectories(DATA);
		startImage = solidJpeg(240, 400, new Color(0x2b, 0x8a, 0xd8));
		definePages();
		char[] pass = System.getProperty("ldt.storepass", "changeit").toCharArray();
		KeyStore keys = KeyStore.getInstance(new File(System.getProperty("ldt.keystore", "target/server.jks")), pass);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		// One worker thread for both ports, so the stored rows are only ever touched by it.
		var worker = Executors.newSingleThreadExecutor();
		for (HttpServer s : List.of(http, https)) {
			s.createContext("/", LdtServer::handle);
			s.setExecutor(worker);
			s.start();
		}
		System.out.println("LdtServer ready");
	}

	static void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		try {
			if (path.equals("/appupdate")) {
				String name = System.getProperty("ldt.versionName", "1.0");
				send(x, 200, "application/json", "{\"versionCode\":" + Integer.getInteger("ldt.versionCode", 1) + ",\"versionName\":\""
						+ name + "\",\"url\":\"http://www.update-server.example/ldt-" + name + ".apk\"}");
			} else if (path.equals("/dian/evbeto.jpg")) {
				send(x, 200, "image/jpeg", startImage);
			} else if (path.startsWith("/upload/")) {
				Path file = DATA.resolve(path.substring(8));
				if (!path.substring(8).contains("/") && Files.isRegularFile(file)) {
					String type = Files.probeContentType(file);
					send(x, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
				} else {
					send(x, 404, "text/plain", "no such file");
				}
			} else if (path.equals("/upload.php")) {
				send(x, 200, "text/html; charset=utf-8", upload(x));
			} else if (pages.containsKey(path)) {
				Charset cs = path.equals("/tipkeywords.php") ? Charset.forName("GB2312") : UTF_8;
				send(x, 200, "text/html; charset=utf-8", pages.get(path).answer(form(new String(x.getRequestBody().readAllBytes(), ISO_8859_1), cs)));
			} else {
				send(x, 404, "text/plain", "no such page");
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(x, 500, "text/plain", "server error");
		}
	}

	static void definePages() {
		pages.put("/check_user.php", f -> {
			String name = text(f, "reg_username").toLowerCase();
			return div(name.isEmpty() ? "reg_username is null" : users.containsKey(name) ? "user exists" : "check over");
		});
		pages.put("/reg_user.php", f -> {
			String name = text(f, "reg_username").toLowerCase(), pass = text(f, "reg_password"), contact = text(f, "reg_linkman");
			if (name.isEmpty() || pass.isEmpty() || contact.isEmpty() || users.containsKey(name)) {
				return div("register failed");
			}
			users.put(name, new User(md5(pass), contact));
			return div("register success");
		});
		pages.put("/login_keywords.php", f -> {
			User u = users.get(md5(text(f, "username")));
			return div(u != null && u.password().equalsIgnoreCase(text(f, "password")) ? "login success" : "login failed");
		});
		pages.put("/check_user_authority.php", f -> div(registered(text(f, "pubusername")) ? "own authority" : "no authority"));
		pages.put("/check_key_num.php", f -> {
			String name = text(f, "num_username");
			return div(!registered(name) ? "no such user" : listingsOf(name) < MAX_KEYWORDS ? "go on pub keywords" : "keywords limit reached");
		});
		pages.put("/needs_num_check.php", f -> {
			String name = text(f, "num_username");
			return div(!registered(name) ? "no such user" : liveNeeds(name).count() < MAX_NEEDS ? "go on pub needs" : "needs limit reached");
		});
		pages.put("/keywords_save.php", f -> {
			Listing l = new Listing();
			l.owner = text(f, "username");
			l.keyword = text(f, "keyword");
			l.description = text(f, "pub_key_des");
			l.contact = text(f, "contact");
			Double lat = num(f, "latitude"), lng = num(f, "longitude");
			if (!registered(l.owner) || l.keyword.isEmpty() || l.description.isEmpty() || l.contact.isEmpty() || lat == null || lng == null) {
				return div("save failed");
			}
			if (listingsOf(l.owner) >= MAX_KEYWORDS) {
				return div("keywords limit reached");
			}
			l.lat = lat;
			l.lng = lng;
			l.price = text(f, "price");
			l.isSend = "1".equals(text(f, "is_send")) ? "1" : "0";
			l.address = text(f, "addr");
			l.picName = text(f, "pic_path").isEmpty() ? "0" : text(f, "pic_path");
			l.kid = nextKid++;
			listings.put(l.kid, l);
			return div("success");
		});
		pages.put("/del_keyword.php", f -> div(listings.remove(id(f, "kid")) != null ? "delete success" : "delete failed"));
		pages.put("/mykeywords.php", f -> {
			String name = text(f, "username");
			if (name.isEmpty()) {
				return json("username is null", "mykeywords", "[]");
			}
			return json("success", "mykeywords", array(listings.values().stream().filter(l -> l.owner.equals(name)).limit(MAX_ROWS).map(l -> row(l, null))));
		});
		pages.put("/check_img.php", f -> {
			Listing l = listings.get(id(f, "kid"));
			return l == null ? json("no such kid", "pic_click", "{}") : json("pic_success", "pic_click", row(l, null));
		});
		pages.put("/change_smile.php", f -> update("update smile_num " + (bump(text(f, "runSmileKid"), l -> l.likes++) ? "success" : "failed")));
		pages.put("/change_click.php", f -> update("update click " + (bump(text(f, "runShowKids"), l -> l.views++) ? "success" : "failed")));
		pages.put("/free_look.php", f -> {
			Double lat = num(f, "mylatitude"), lng = num(f, "mylongtitude");
			Integer from = count(f, "fromnum");
			// The app sends 0.0 while it has no fix yet.
			if (lat == null || lng == null || lat == 0 || lng == 0) {
				return json("your latitude or longitude is null", "freelook", "[]");
			}
			return from == null ? json("fromnum is null", "freelook", "[]")
					: json("success", "freelook", nearby(l -> true, lat, lng, false, from));
		});
		for (String p : List.of("range_keywords_near", "keywords_near", "range_keywords_fix_near", "keywords_fix_near")) {
			boolean fix = p.contains("fix"), byLikes = !p.startsWith("range");
			String name = fix ? "keywordsfixnear" : "keywordsnear";
			pages.put("/" + p + ".php", f -> {
				Double minLng = num(f, "minlong"), maxLng = num(f, "maxlong"), minLat = num(f, "minlat"), maxLat = num(f, "maxlat");
				Double lat = num(f, "loc_latitude"), lng = num(f, "loc_longitude");
				Integer from = count(f, fix ? "fix_fromnum" : "fromnum");
				if (Stream.of(minLng, maxLng, minLat, maxLat, lat, lng, from).anyMatch(v -> v == null)) {
					return json("box, position or offset is null", name, "[]");
				}
				return json(fix ? "fix success" : "success", name, nearby(
						l -> l.lng >= minLng && l.lng <= maxLng && l.lat >= minLat && l.lat <= maxLat, lat, lng, byLikes, from));
			});
		}
		for (String p : List.of("keywords_search_range", "keywords_search_appraise")) {
			boolean byLikes = p.endsWith("appraise");
			pages.put("/" + p + ".php", f -> {
				List<String> words = Arrays.stream(text(f, "searchcontext").split("\\s+")).filter(w -> !w.isEmpty()).toList();
				Double lat = num(f, "mylatitude"), lng = num(f, "mylongtitude");
				Integer from = count(f, "fromnum");
				if (words.isEmpty() || lat == null || lng == null || from == null) {
					return json("search failed", "searchkeywords", "[]");
				}
				return json("search success", "searchkeywords", nearby(
						l -> words.stream().anyMatch(w -> l.keyword.contains(w) || l.description.contains(w)), lat, lng, byLikes, from));
			});
		}
		// The search screen asks with fromnum 777: it is taken as how many suggestions it wants.
		pages.put("/tipkeywords.php", f -> {
			Integer wanted = count(f, "fromnum");
			return wanted == null ? json("fromnum is null", "tipkeywords", "[]") : json("success", "tipkeywords", array(listings.values().stream()
					.sorted(Comparator.comparingInt((Listing l) -> -l.views)).limit(Math.min(wanted, MAX_ROWS)).map(l -> row(l, null))));
		});
		pages.put("/needs_pub.php", f -> {
			Need n = new Need();
			n.owner = text(f, "username");
			n.text = text(f, "needs_info");
			n.description = text(f, "needs_des");
			Double hours = num(f, "worktimeitem");
			if (!registered(n.owner) || n.text.isEmpty() || hours == null || hours <= 0) {
				return div("pub needs failed");
			}
			if (liveNeeds(n.owner).count() >= MAX_NEEDS) {
				return div("needs limit reached");
			}
			n.hours = text(f, "worktimeitem");
			n.published = System.currentTimeMillis();
			n.until = n.published + (long) (hours * 3600_000);
			n.nid = nextNid++;
			needs.put(n.nid, n);
			return div("pub needs success");
		});
		pages.put("/getneeds.php", f -> {
			Integer from = count(f, "fromnum");
			return from == null ? json("fromnum is null", "needs", "[]")
					: json("success", "needs", array(liveNeeds(null).skip(from).limit(NEED_PAGE).map(LdtServer::needRow)));
		});
		pages.put("/myneeds.php", f -> {
			String name = text(f, "username");
			return name.isEmpty() ? json("username is null", "myneeds", "[]")
					: json("success", "myneeds", array(liveNeeds(name).limit(MAX_ROWS).map(LdtServer::needRow)));
		});
		pages.put("/del_need.php", f -> div(needs.remove(id(f, "nid")) != null ? "delete need success" : "delete need failed"));
	}

	/** Stores the multipart file field "uploadedfile" under its own file name. */
	static String upload(HttpExchange x) throws IOException {
		String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
		String body = new String(x.getRequestBody().readAllBytes(), ISO_8859_1);
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (!type.startsWith("multipart/form-data") || !b.find()) {
			return div("upload failed");
		}
		for (String part : body.split(Pattern.quote("--" + b.group(1)))) {
			int end = part.indexOf("\r\n\r\n");
			String head = end < 0 ? "" : new String(part.substring(0, end).getBytes(ISO_8859_1), UTF_8);
			Matcher file = Pattern.compile("[; ]name=\"uploadedfile\".*filename=\"([^\"]*)\"").matcher(head);
			if (file.find() && part.endsWith("\r\n")) {
				String name = file.group(1).replaceAll(".*[/\\\\]", "");
				if (name.isEmpty()) {
					break;
				}
				Files.write(DATA.resolve(name), part.substring(end + 4, part.length() - 2).getBytes(ISO_8859_1));
				return div("upload success " + name);
			}
		}
		return div("upload failed");
	}

	/** One page of the listings kept by the filter, nearest first or most liked first, with krange. */
	static String nearby(Predicate<Listing> keep, double lat, double lng, boolean byLikes, int from) {
		Comparator<Hit> nearest = Comparator.comparingDouble(Hit::metres);
		Comparator<Hit> order = byLikes ? Comparator.comparingInt((Hit h) -> -h.l().likes).thenComparing(nearest) : nearest;
		return array(listings.values().stream().filter(keep).map(l -> new Hit(l, metres(lat, lng, l.lat, l.lng)))
				.sorted(order).skip(from).limit(LISTING_PAGE).map(h -> row(h.l(), h.metres())));
	}

	/** Great-circle distance in metres. */
	static double metres(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double a = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	/** One more like or view for each kid in a comma list; true when every non-empty item was a listing. */
	static boolean bump(String list, Consumer<Listing> add) {
		boolean any = false, all = true;
		for (String item : list.split(",")) {
			if (item.isBlank()) {
				continue;
			}
			Listing l = listings.get(parseId(item));
			if (l == null) {
				all = false;
			} else {
				add.accept(l);
				any = true;
			}
		}
		return any && all;
	}

	static boolean registered(String name) {
		return !name.isEmpty() && users.containsKey(md5(name));
	}

	static long listingsOf(String owner) {
		return listings.values().stream().filter(l -> l.owner.equals(owner)).count();
	}

	/** Needs not yet past their cut-off, newest first; all owners when owner is null. */
	static Stream<Need> liveNeeds(String owner) {
		long now = System.currentTimeMillis();
		return needs.values().stream().filter(n -> n.until > now && (owner == null || n.owner.equals(owner)))
				.sorted(Comparator.comparingInt((Need n) -> -n.nid));
	}

	static String row(Listing l, Double metres) {
		String row = obj("kid", l.kid, "username", l.owner, "keywords", l.keyword, "description", l.description, "contact", l.contact,
				"price", l.price, "is_send", l.isSend, "address", l.address, "latitude", l.lat, "longitude", l.lng,
				"num_smile", l.likes, "num_click", l.views, "pic_name", l.picName);
		return metres == null ? row : row.substring(0, row.length() - 1) + ",\"krange\":" + q(Math.round(metres)) + "}";
	}

	static String needRow(Need n) {
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return obj("nid", n.nid, "username", n.owner, "need", n.text, "need_des", n.description, "need_type", n.hours,
				"pub_need_time", time.format(new Date(n.published)), "until_time", time.format(new Date(n.until)));
	}

	static String div(String message) {
		return "<html><body><div>\n" + message + "</div></body></html>";
	}

	static String json(String state, String name, String value) {
		return "<html><body>{\"state\":" + q(state) + ",\"" + name + "\":" + value + "}</body></html>";
	}

	static String update(String message) {
		return message + "\nok";
	}

	static String array(Stream<String> items) {
		return items.collect(Collectors.joining(",", "[", "]"));
	}

	static String obj(Object... kv) {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			b.append(i == 0 ? "" : ",").append(q(kv[i])).append(':').append(q(kv[i + 1]));
		}
		return b.append('}').toString();
	}

	/** A JSON string, ASCII only (as PHP's json_encode writes it). */
	static String q(Object v) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : String.valueOf(v).toCharArray()) {
			if (c == '"' || c == '\\' || c == '/') {
				b.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		return b.append('"').toString();
	}

	static Map<String, String> form(String body, Charset cs) {
		Map<String, String> f = new HashMap<>();
		for (String pair : body.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				f.put(URLDecoder.decode(pair.substring(0, i), cs), URLDecoder.decode(pair.substring(i + 1), cs));
			}
		}
		return f;
	}

	static String text(Map<String, String> f, String key) {
		return f.getOrDefault(key, "").trim();
	}

	static Double num(Map<String, String> f, String key) {
		try {
			double v = Double.parseDouble(text(f, key));
			return Double.isFinite(v) ? v : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** A non-negative whole number, or null. */
	static Integer count(Map<String, String> f, String key) {
		Integer v = parseId(text(f, key));
		return v == null || v < 0 ? null : v;
	}

	static Integer id(Map<String, String> f, String key) {
		return parseId(text(f, key));
	}

	static Integer parseId(String s) {
		try {
			return Integer.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static String md5(String s) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] solidJpeg(int w, int h, Color colour) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(colour);
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	static void send(HttpExchange x, int code, String type, String body) throws IOException {
		send(x, code, type, body.getBytes(UTF_8));
	}

	static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length);
		x.getResponseBody().write(body);
		x.close();
	}
}
