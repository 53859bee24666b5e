/*
 * Server replacement for the platform's mechanic-api (with its SMS code sender and image host), which
 * cannot be had here. It is not the real server: it keeps accounts, tokens, orders, photos, evaluations
 * and tags in memory, starting from stubs/seed.txt, and computes every answer from that state.
 * The API answers over TLS only (port 443, with the self-signed certificate for service.example in
 * stubs/tls.p12, password changeit); images are served over plain HTTP (port 80).
 * Run: java stubs/server/mechanicapi/MechanicServer.java  (listens on 127.0.0.1; SMS codes go to the console)
 */
package mechanicapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MechanicServer {
	public static final int PAGE_SIZE = 5;

	static class Mechanic {
		String mobile, password, name, grade, workingYears, repairModel, shopName, avatar, registrationId;
		boolean accepting = true;
		int newOrdersSeen, evaluationsSeen;
		final Map<String, Integer> labels = new LinkedHashMap<>();
	}

	static class Order {
		String id, state, mechanic, sn, createTime, orderTime, mobile, problem, nickname, number, brand, model, color,
				image, finishDetails = "", finishTime = "";
		List<String> photos = new ArrayList<>();
	}

	static class Part {
		String name, filename;
		byte[] data;

		String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	static class ApiError extends Exception {
		final String type;

		ApiError(String type, String message) {
			super(message);
			this.type = type;
		}
	}

	private final Path seed;
	private HttpServer http;
	private HttpsServer https;
	private final Random random = new Random();
	private final Map<String, Mechanic> mechanics = new LinkedHashMap<>();
	private final Map<String, String> tokens = new HashMap<>();
	private final Map<String, String> codes = new HashMap<>();
	private final Map<String, byte[]> images = new HashMap<>();
	private final List<Order> orders = new ArrayList<>();
	private final List<String[]> evaluations = new ArrayList<>();
	private final List<String> carModels = new ArrayList<>();
	private final List<Map<String, String>> feedbacks = new ArrayList<>();
	private String minVersion, downloadUrl;

	public MechanicServer(Path seed) throws IOException {
		this.seed = seed;
		reset();
	}

	public static void main(String[] args) throws IOException {
		new MechanicServer(Paths.get(args.length > 0 ? args[0] : "stubs/seed.txt")).start(80, 443);
		System.out.println("mechanic-api replacement listening on 127.0.0.1:80 (images) and :443 (API)");
	}

	public void start(int port, int tlsPort) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", tlsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls()));
		https.createContext("/", this::handle);
		https.start();
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	private SSLContext tls() throws IOException {
		char[] password = "changeit".toCharArray();
		try (InputStream in = Files.newInputStream(seed.resolveSibling("tls.p12"))) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, password);
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** Drops all state and loads the seed data again. */
	public synchronized void reset() throws IOException {
		mechanics.clear();
		tokens.clear();
		codes.clear();
		images.clear();
		orders.clear();
		evaluations.clear();
		carModels.clear();
		feedbacks.clear();
		for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "version":
				minVersion = f[1];
				downloadUrl = f[2];
				break;
			case "mechanic":
				Mechanic m = new Mechanic();
				m.mobile = f[1];
				m.password = f[2];
				m.name = f[3];
				m.grade = f[4];
				m.workingYears = f[5];
				m.repairModel = f[6];
				m.shopName = f[7];
				m.avatar = f[8];
				mechanics.put(m.mobile, m);
				break;
			case "image":
				images.put(f[1], solidImage(Integer.parseInt(f[2], 16)));
				break;
			case "carModel":
				carModels.add(f[1]);
				break;
			case "label":
				mechanics.get(f[1]).labels.put(f[2], Integer.valueOf(f[3]));
				break;
			case "order":
				Order o = new Order();
				o.state = f[1];
				o.id = f[2];
				o.mechanic = f[3].isEmpty() ? null : f[3];
				o.sn = f[4];
				o.createTime = f[5];
				o.orderTime = f[6];
				o.mobile = f[7];
				o.problem = f[8];
				o.nickname = f[9];
				o.number = f[10];
				o.brand = f[11];
				o.model = f[12];
				o.color = f[13];
				o.image = f[14];
				o.finishDetails = f[15];
				o.finishTime = f[16];
				if (!f[17].isEmpty()) {
					o.photos.addAll(Arrays.asList(f[17].split(",")));
				}
				orders.add(o);
				break;
			case "evaluation":
				evaluations.add(Arrays.copyOfRange(f, 1, f.length));
				break;
			default:
				throw new IOException("unknown seed record: " + line);
			}
		}
	}

	/** The last SMS code made for a number, as the SMS sender would have delivered it. */
	public synchronized String lastCode(String mobile) {
		return codes.get(mobile);
	}

	/** Forgets every token, as a server restart would, so the next call gets LoginPlease. */
	public synchronized void forgetTokens() {
		tokens.clear();
	}

	/** Adds a new order, as a customer booking would. */
	public synchronized void addNewOrder(String id, String problem) {
		Order o = new Order();
		o.state = "new";
		o.id = id;
		o.sn = "SN" + id;
		o.createTime = o.orderTime = now();
		o.mobile = "13900009999";
		o.problem = problem;
		o.nickname = "新客户";
		o.number = "京D" + id;
		o.brand = "大众";
		o.model = "高尔夫";
		o.color = "白色";
		o.image = "/car/1.png";
		orders.add(o);
	}

	public synchronized void setMinVersion(String version) {
		minVersion = version;
	}

	public synchronized List<Map<String, String>> feedbacks() {
		return feedbacks;
	}

	public synchronized String registrationId(String mobile) {
		return mechanics.get(mobile).registrationId;
	}

	public synchronized String avatar(String mobile) {
		return mechanics.get(mobile).avatar;
	}

	public synchronized byte[] image(String path) {
		return images.get(path);
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String path = ex.getRequestURI().getPath();
		if ("GET".equals(ex.getRequestMethod())) {
			byte[] image;
			synchronized (this) {
				image = images.get(path.replaceFirst("-\\d+x\\d+$", ""));
			}
			send(ex, image == null ? 404 : 200, "image/png", image == null ? new byte[0] : image);
			return;
		}
		if (!(ex instanceof HttpsExchange)) {
			send(ex, 403, "text/plain", new byte[0]);
			return;
		}
		Map<String, String> form = new HashMap<>();
		List<Part> files = new ArrayList<>();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("multipart/form-data")) {
			for (Part p : multipart(body, type.substring(type.indexOf("boundary=") + 9))) {
				if (p.filename == null) {
					form.put(p.name, p.text());
				} else {
					files.add(p);
				}
			}
		} else {
			for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		String reply;
		try {
			Object result;
			synchronized (this) {
				result = api(path, ex.getRequestHeaders().getFirst("x-token"), form, files);
			}
			reply = json(Map.of("result", result));
		} catch (ApiError e) {
			reply = json(Map.of("error", Map.of("type", e.type, "message", e.getMessage())));
		}
		send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	private Object api(String path, String token, Map<String, String> form, List<Part> files) throws ApiError {
		String[] seg = path.replaceFirst("^/(mechanic-api|api/2\\.0/verify-code)/", "").split("/");
		switch (seg[0]) {
		case "sms": {
			String mobile = required(form, "mobile");
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(mobile, code);
			System.out.println("[sms] code for " + mobile + ": " + code);
			return Map.of();
		}
		case "regist": {
			String mobile = required(form, "mobile");
			checkCode(mobile, form.get("checkCode"));
			if (mechanics.containsKey(mobile)) {
				throw new ApiError("MobileTaken", "该手机号已注册");
			}
			long identity = files.stream().filter(p -> "identityImage".equals(p.name)).count();
			if (identity < 2) {
				throw new ApiError("Invalid", "请上传身份证照片");
			}
			Mechanic m = new Mechanic();
			m.mobile = mobile;
			m.name = required(form, "name");
			m.grade = "见习技师";
			m.workingYears = required(form, "workingYears");
			m.repairModel = required(form, "repairModel");
			m.shopName = required(form, "companyName");
			m.avatar = "";
			mechanics.put(mobile, m);
			for (Part p : files) {
				images.put("/identity/" + mobile + "/" + images.size(), p.data);
			}
			return Map.of();
		}
		case "login": {
			Mechanic m = mechanics.get(required(form, "mobile"));
			if (m == null || m.password == null || !m.password.equals(form.get("password"))) {
				throw new ApiError("LoginFailed", "手机号或密码错误");
			}
			String t = UUID.randomUUID().toString();
			tokens.put(t, m.mobile);
			return Map.of("token", t);
		}
		case "password-forget": {
			String mobile = required(form, "mobile");
			checkCode(mobile, form.get("verifyCode"));
			Mechanic m = mechanics.get(mobile);
			if (m == null) {
				throw new ApiError("NoAccount", "该手机号未注册");
			}
			m.password = required(form, "password");
			return Map.of();
		}
		case "list-car-model":
			return Map.of("list", carModels);
		default:
		}
		Mechanic me = mechanics.get(tokens.get(String.valueOf(token)));
		if (me == null) {
			throw new ApiError("LoginPlease", "请重新登录");
		}
		switch (seg[0]) {
		case "logout":
			tokens.remove(token);
			if (me.registrationId != null && me.registrationId.equals(form.get("registrationId"))) {
				me.registrationId = null;
			}
			return Map.of();
		case "password-update":
			if (!me.password.equals(form.get("oldPassword"))) {
				throw new ApiError("WrongPassword", "原密码错误");
			}
			me.password = required(form, "newPassword");
			return Map.of();
		case "push-init":
			me.registrationId = required(form, "registrationId");
			return Map.of();
		case "current-version":
			return Map.of("minVersion", minVersion, "url", downloadUrl);
		case "mechanic-details":
			return Map.of("name", me.name, "grade", me.grade, "goodRate", goodRate(me), "workingYearsNumber",
					workingYearsNumber(me), "repairModel", me.repairModel, "repairShopName", me.shopName, "avatar",
					me.avatar);
		case "upload-avatar": {
			Part avatar = files.stream().filter(p -> "avatar".equals(p.name)).findFirst()
					.orElseThrow(() -> new ApiError("Invalid", "请选择头像"));
			me.avatar = "/avatar/" + me.mobile + "-" + images.size();
			images.put(me.avatar, avatar.data);
			return Map.of("avatar", me.avatar);
		}
		case "dashboard": {
			int newCount = count("new", null), waiting = count("waiting", me.mobile), finished = count("finish", me.mobile);
			int evaluationCount = rated(me, null).size();
			Map<String, Object> r = new LinkedHashMap<>();
			r.put("newOrderCount", newCount);
			r.put("newOrderDot", newCount > me.newOrdersSeen);
			r.put("waitingOrderCount", waiting);
			r.put("finishOrderCount", finished);
			r.put("newEvaluationDot", evaluationCount > me.evaluationsSeen);
			r.put("totalEvaluationCount", evaluationCount);
			r.put("totalOrderCount", waiting + finished);
			r.put("acceptingStatus", me.accepting);
			return r;
		}
		case "listening-pause":
			me.accepting = false;
			return Map.of();
		case "listening-continue":
			me.accepting = true;
			return Map.of();
		case "list-label": {
			List<Object> list = new ArrayList<>();
			me.labels.forEach((name, support) -> list.add(Map.of("labelName", name, "supportCount", support)));
			return Map.of("list", list);
		}
		case "add-label": {
			String name = required(form, "labelName");
			if (me.labels.containsKey(name)) {
				throw new ApiError("Exists", "标签已存在");
			}
			me.labels.put(name, 0);
			return Map.of();
		}
		case "list-order": {
			String state = seg[1];
			List<Object> list = new ArrayList<>();
			for (Order o : orders) {
				if (o.state.equals(state) && ("new".equals(state) || me.mobile.equals(o.mechanic))) {
					list.add(listItem(o));
				}
			}
			if ("new".equals(state)) {
				me.newOrdersSeen = list.size();
			}
			return page(list, Integer.parseInt(seg[2]), new LinkedHashMap<>());
		}
		case "order-detail":
			return detail(order(required(form, "orderId"), me));
		case "order-accept": {
			Order o = order(seg[1], null);
			if (!"new".equals(o.state)) {
				throw new ApiError("Taken", "订单已被接走");
			}
			if (!me.accepting) {
				throw new ApiError("Paused", "已暂停接单");
			}
			o.state = "waiting";
			o.mechanic = me.mobile;
			return Map.of();
		}
		case "order-finish": {
			Order o = order(seg[1], me);
			if (!"waiting".equals(o.state)) {
				throw new ApiError("NotWaiting", "订单不在待维修状态");
			}
			if (files.isEmpty() || files.size() > 3) {
				throw new ApiError("Invalid", "请上传1到3张检修照片");
			}
			o.finishDetails = required(form, "finishDetails");
			o.finishTime = now();
			o.state = "finish";
			for (int i = 0; i < files.size(); i++) {
				String photo = "/photo/" + o.id + "-" + (i + 1) + "-" + images.size();
				images.put(photo, files.get(i).data);
				o.photos.add(photo);
			}
			return Map.of();
		}
		case "list-evaluation": {
			List<Object> list = new ArrayList<>();
			for (String[] e : rated(me, required(form, "rate"))) {
				list.add(Map.of("evaluation", e[2], "showName", e[3], "evaluateTime", e[4], "avatar", e[5]));
			}
			me.evaluationsSeen = rated(me, null).size();
			Map<String, Object> r = new LinkedHashMap<>();
			r.put("goodCount", rated(me, "30").size());
			r.put("generalCount", rated(me, "20").size());
			r.put("badCount", rated(me, "10").size());
			return page(list, Integer.parseInt(required(form, "pageIndex")), r);
		}
		case "feedback-insert": {
			Map<String, String> fb = new LinkedHashMap<>(form);
			fb.put("mobile", me.mobile);
			fb.put("images", String.valueOf(files.size()));
			feedbacks.add(fb);
			return Map.of();
		}
		default:
			throw new ApiError("NotFound", "未知接口: " + path);
		}
	}

	private static String required(Map<String, String> form, String name) throws ApiError {
		String v = form.get(name);
		if (v == null || v.trim().isEmpty()) {
			throw new ApiError("Invalid", "缺少参数: " + name);
		}
		return v;
	}

	private void checkCode(String mobile, String code) throws ApiError {
		if (code == null || !code.equals(codes.get(mobile))) {
			throw new ApiError("WrongCode", "验证码错误");
		}
		codes.remove(mobile);
	}

	private Order order(String id, Mechanic owner) throws ApiError {
		for (Order o : orders) {
			if (o.id.equals(id) && (owner == null || o.mechanic == null || owner.mobile.equals(o.mechanic))) {
				return o;
			}
		}
		throw new ApiError("NotFound", "订单不存在");
	}

	private int count(String state, String mechanic) {
		int n = 0;
		for (Order o : orders) {
			if (o.state.equals(state) && (mechanic == null || mechanic.equals(o.mechanic))) {
				n++;
			}
		}
		return n;
	}

	private List<String[]> rated(Mechanic me, String rate) {
		List<String[]> list = new ArrayList<>();
		for (String[] e : evaluations) {
			if (e[0].equals(me.mobile) && (rate == null || e[1].equals(rate))) {
				list.add(e);
			}
		}
		return list;
	}

	private String goodRate(Mechanic me) {
		int total = rated(me, null).size();
		return total == 0 ? "100%" : (rated(me, "30").size() * 100 / total) + "%";
	}

	private static String workingYearsNumber(Mechanic me) {
		return String.valueOf(Math.max(0, Integer.parseInt(new SimpleDateFormat("yyyy").format(new Date()))
				- Integer.parseInt(me.workingYears.replaceAll("\\D", ""))));
	}

	private static Map<String, Object> page(List<Object> all, int pageIndex, Map<String, Object> into) {
		int from = Math.min(all.size(), (pageIndex - 1) * PAGE_SIZE);
		into.put("pageCount", (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		into.put("list", all.subList(from, Math.min(all.size(), from + PAGE_SIZE)));
		return into;
	}

	private static Map<String, Object> listItem(Order o) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("orderId", o.id);
		m.put("sn", o.sn);
		m.put("orderTime", o.orderTime);
		m.put("problem", o.problem);
		m.put("number", o.number);
		m.put("brand", o.brand);
		m.put("model", o.model);
		m.put("color", o.color);
		m.put("finishTime", o.finishTime);
		m.put("finishDetails", o.finishDetails);
		return m;
	}

	private static Map<String, Object> detail(Order o) {
		Map<String, Object> order = new LinkedHashMap<>();
		order.put("sn", o.sn);
		order.put("createTime", o.createTime);
		order.put("orderTime", o.orderTime);
		order.put("mobile", o.mobile);
		order.put("problem", o.problem);
		order.put("finishDetails", o.finishDetails);
		return Map.of("order", order, "car", Map.of("number", o.number, "brand", o.brand, "model", o.model, "color",
				o.color, "image", o.image), "user", Map.of("nickname", o.nickname), "orderPhotos", o.photos);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	private static byte[] solidImage(int rgb) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, 64, 64);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static List<Part> multipart(byte[] body, String boundary) {
		List<Part> parts = new ArrayList<>();
		String raw = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		int pos = raw.indexOf(delimiter);
		while (pos >= 0) {
			int start = pos + delimiter.length();
			if (raw.startsWith("--", start)) {
				break;
			}
			int headerEnd = raw.indexOf("\r\n\r\n", start);
			int next = raw.indexOf("\r\n" + delimiter, headerEnd);
			if (headerEnd < 0 || next < 0) {
				break;
			}
			String headers = new String(raw.substring(start, headerEnd).getBytes(StandardCharsets.ISO_8859_1),
					StandardCharsets.UTF_8);
			Part p = new Part();
			p.name = attribute(headers, "name");
			p.filename = attribute(headers, "filename");
			p.data = Arrays.copyOfRange(body, headerEnd + 4, next);
			parts.add(p);
			pos = next + 2;
		}
		return parts;
	}

	private static String attribute(String headers, String name) {
		int i = headers.indexOf("; " + name + "=\"");
		if (i < 0) {
			return null;
		}
		int from = i + name.length() + 4;
		return headers.substring(from, headers.indexOf('"', from));
	}

	static String json(Object v) {
		if (v == null) {
			return "null";
		}
		if (v instanceof Number || v instanceof Boolean) {
			return v.toString();
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof Map) {
			sb.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				sb.append(sb.length() > 1 ? "," : "").append(json(String.valueOf(e.getKey()))).append(':')
						.append(json(e.getValue()));
			}
			return sb.append('}').toString();
		}
		if (v instanceof List) {
			sb.append('[');
			for (Object o : (List<?>) v) {
				sb.append(sb.length() > 1 ? "," : "").append(json(o));
			}
			return sb.append(']').toString();
		}
		sb.append('"');
		for (char c : v.toString().toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}
}
