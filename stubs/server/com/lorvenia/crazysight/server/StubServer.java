// Stand-in for the CrazySight app's backend, which can't be had: a small in-memory HTTP server
// that answers the client's endpoints from seed.json and the state its requests build up.
package com.lorvenia.crazysight.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/** HTTP front, sessions, accounts, config and images; catalog and user state live in Catalog and Social. */
public final class StubServer {
  static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
  static final DateTimeFormatter D = DateTimeFormatter.ofPattern("yyyy-MM-dd");
  static final Pattern MOBILE = Pattern.compile("1\\d{10}");
  static final int NEED_LOGIN = 401;
  private static final String[] SUFFIXES = {"!70x70.jpg", "!160x160.jpg", "!240x240.jpg", "!500x0.jpg",
      "!640x0.jpg", "!80x80.jpg", "!120x120.jpg", "!250x0.jpg"};
  private static final String[] AUTH_NAMES = {"", "微博用户", "QQ用户", "腾讯微博用户", "微信用户"};
  private static final int PLACEHOLDER_W = 320, PLACEHOLDER_H = 240;
  private static byte[] placeholder;

  interface Handler { JsonObject handle(Req r); }

  /** A parsed request: query and form/multipart fields, uploaded files, and the caller's session. */
  static final class Req {
    final Map<String, String> p = new HashMap<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();
    Session s;
    User u;

    String str(String k) { String v = p.get(k); return v == null ? "" : v.trim(); }
    boolean has(String k) { return !str(k).isEmpty(); }
    long num(String k, long def) {
      try { return Long.parseLong(str(k)); } catch (NumberFormatException e) { return def; }
    }
    double dbl(String k) {
      try { return Double.parseDouble(str(k)); } catch (NumberFormatException e) { return 0; }
    }
    int page() { return (int) Math.max(1, num("page", 1)); }
    int size(int def) { long n = num("pagesize", def); return n < 1 || n > 50 ? def : (int) n; }
    User user() { if (u == null) throw fail(NEED_LOGIN, "请先登录"); return u; }
    Session session() { if (s == null) throw fail(400, "会话无效，请重新打开应用"); return s; }
  }

  /** Ends a request with a failure envelope; body may carry extra top-level keys. */
  static final class Fail extends RuntimeException {
    private static final long serialVersionUID = 1L;
    final JsonObject body = new JsonObject();
    Fail(int status, String msg) {
      super(msg, null, false, false);
      body.addProperty("status", status);
      body.addProperty("msg", msg);
    }
  }

  static final class Session { String id; long userId; String pushToken, verifyPhone, verifyCode; long verifyUntil; }

  static final class User {
    long id; String phone = "", passwd = "", nickname = "", name = "", contactsPhone = "", avatar, authKey;
    int sex, notifyPower = 1, unread; boolean staff;
    final Set<Long> favSights = new LinkedHashSet<>();
    final Set<Long> favStores = new LinkedHashSet<>();
  }

  static final class Img { byte[] data; int w, h; }

  final JsonObject seed;
  final Map<String, Session> sessions = new HashMap<>();
  final Map<Long, User> users = new LinkedHashMap<>();
  final Map<String, Img> uploads = new HashMap<>();
  final Catalog cat;
  final Social soc;
  private final Map<String, Handler> routes = new HashMap<>();
  private final SecureRandom random = new SecureRandom();
  private final HttpServer http;
  private final ExecutorService pool = Executors.newFixedThreadPool(8);
  private long nextUserId = 20001;
  private int uploadSeq;

  private StubServer(int port) throws IOException {
    try (InputStream in = StubServer.class.getResourceAsStream("seed.json")) {
      if (in == null) throw new IOException("seed.json not found next to StubServer");
      seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }
    for (JsonElement e : seed.getAsJsonArray("users")) {
      JsonObject o = e.getAsJsonObject();
      User u = new User();
      u.id = o.get("id").getAsLong();
      u.phone = o.get("phone").getAsString();
      u.contactsPhone = u.phone;
      u.passwd = o.get("passwd").getAsString();
      u.nickname = o.get("nickname").getAsString();
      u.name = o.get("name").getAsString();
      u.sex = o.has("sex") ? o.get("sex").getAsInt() : 0;
      u.staff = o.has("staff") && o.get("staff").getAsBoolean();
      u.avatar = "avatar_" + u.id + ".jpg";
      users.put(u.id, u);
    }
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    cat = new Catalog(this);
    soc = new Social(this);
    route("/other/common/config", this::config);
    route("/baade/user/common/config", this::imageRule);
    route("/district/list/allcity", this::cityList);
    route("/district/list/province", this::provinceList);
    route("/other/common/location", this::location);
    route("/user/common/bind_push", this::bindPush);
    route("/user/common/register", this::register);
    route("/user/common/simple_login", this::login);
    route("/user/common/logout", this::logout);
    route("/user/common/get_user_info", r -> ok(loginInfo(r.user(), r.s)));
    route("/user/common/update", this::updateUser);
    route("/user/common/send_verify_msg_to_phone", this::sendVerifyCode);
    route("/user/common/reset_password", this::resetPassword);
    route("/user/common/auth_login", this::thirdPartyLogin);
    http.createContext("/", this::exchange);
    http.setExecutor(pool);
    http.start();
  }

  public static StubServer start(int port) {
    try {
      return new StubServer(port);
    } catch (IOException e) {
      throw new IllegalStateException("stub server could not start: " + e.getMessage(), e);
    }
  }

  public int port() { return http.getAddress().getPort(); }

  public String baseUrl() { return "http://127.0.0.1:" + port(); }

  public void stop() {
    http.stop(0);
    pool.shutdownNow();
  }

  public static void main(String[] args) throws InterruptedException {
    StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println("CrazySight stub server at " + s.baseUrl());
    Thread.currentThread().join();
  }

  void route(String path, Handler h) { routes.put(path, h); }

  // ---- HTTP plumbing ----

  private void exchange(HttpExchange ex) throws IOException {
    try {
      String path = ex.getRequestURI().getPath();
      String last = path.substring(path.lastIndexOf('/') + 1).replaceAll("[!@].*$", "");
      Handler h = routes.get(path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path);
      if (h == null && (path.startsWith("/img/") || last.matches("(?i).+\\.(jpe?g|png|gif)"))) {
        Img img;
        synchronized (this) {
          img = uploads.get(last);
        }
        send(ex, img != null ? mime(img.data) : "image/png", img != null ? img.data : placeholder());
        return;
      }
      if (h == null && (path.startsWith("/page/") || path.startsWith("/pay/"))) {
        String html;
        synchronized (this) {
          html = path.startsWith("/page/") ? cat.bannerPage(last) : soc.payPage(last);
        }
        send(ex, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        return;
      }
      JsonObject body;
      try {
        Req r = parse(ex);
        synchronized (this) {
          r.s = sessions.get(r.str("session_id"));
          r.u = r.s == null ? null : users.get(r.s.userId);
          if (h == null) throw fail(404, "接口不存在: " + path);
          body = h.handle(r);
        }
      } catch (Fail f) {
        body = f.body;
      }
      send(ex, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    } catch (RuntimeException e) {
      e.printStackTrace();
      JsonObject err = new JsonObject();
      err.addProperty("status", 500);
      err.addProperty("msg", "服务器异常");
      send(ex, "application/json; charset=utf-8", err.toString().getBytes(StandardCharsets.UTF_8));
    } finally {
      ex.close();
    }
  }

  private static void send(HttpExchange ex, String type, byte[] data) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(200, data.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(data);
    }
  }

  private static Req parse(HttpExchange ex) throws IOException {
    Req r = new Req();
    decodeForm(ex.getRequestURI().getRawQuery(), r.p);
    if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
      byte[] body = readAll(ex.getRequestBody());
      String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
      Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
      if (type.toLowerCase().startsWith("multipart/form-data") && m.find()) {
        parseMultipart(body, m.group(1), r);
      } else {
        decodeForm(new String(body, StandardCharsets.UTF_8), r.p);
      }
    }
    return r;
  }

  private static void decodeForm(String s, Map<String, String> into) throws IOException {
    if (s == null || s.isEmpty()) return;
    for (String pair : s.split("&")) {
      int eq = pair.indexOf('=');
      String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
      if (!k.isEmpty()) into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
    }
  }

  private static void parseMultipart(byte[] body, String boundary, Req r) {
    byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
    byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
    Pattern name = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
    int pos = indexOf(body, delim, 0);
    while (pos >= 0) {
      int start = pos + delim.length + 2;
      int next = indexOf(body, delim, start);
      int headerEnd = indexOf(body, blank, start);
      if (next < 0 || headerEnd < 0 || headerEnd > next) break;
      String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
      byte[] content = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
      Matcher m = name.matcher(headers);
      if (m.find()) {
        if (headers.contains("filename=")) {
          if (content.length > 0) r.files.put(m.group(1), content);
        } else {
          r.p.put(m.group(1), new String(content, StandardCharsets.UTF_8));
        }
      }
      pos = next;
    }
  }

  private static int indexOf(byte[] a, byte[] b, int from) {
    outer:
    for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
      for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
      return i;
    }
    return -1;
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    return out.toByteArray();
  }

  // ---- reply helpers ----

  static JsonObject ok(JsonElement result) {
    JsonObject o = new JsonObject();
    o.addProperty("status", 200);
    o.addProperty("msg", "ok");
    o.add("result", result == null ? new JsonObject() : result);
    return o;
  }

  static Fail fail(int status, String msg) { return new Fail(status, msg); }

  /** Builds an object from key/value pairs; null values are left out. */
  static JsonObject obj(Object... kv) {
    JsonObject o = new JsonObject();
    for (int i = 0; i < kv.length; i += 2) {
      String k = (String) kv[i];
      Object v = kv[i + 1];
      if (v instanceof JsonElement) o.add(k, (JsonElement) v);
      else if (v instanceof Number) o.addProperty(k, (Number) v);
      else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
      else if (v != null) o.addProperty(k, v.toString());
    }
    return o;
  }

  static JsonArray arr(List<? extends JsonElement> items) {
    JsonArray a = new JsonArray();
    for (JsonElement e : items) a.add(e);
    return a;
  }

  static <T> List<T> page(List<T> all, int page, int size) {
    int from = (page - 1) * size;
    if (from >= all.size()) return Collections.emptyList();
    return all.subList(from, Math.min(all.size(), from + size));
  }

  static String fmt(LocalDateTime t) { return t.format(DT); }

  static LocalDate date(String s) {
    try {
      return LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s, D);
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** Great-circle distance in kilometres. */
  static double km(double lat1, double lng1, double lat2, double lng2) {
    double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
    double a = Math.pow(Math.sin(dLat / 2), 2)
        + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
    return 6371 * 2 * Math.asin(Math.sqrt(a));
  }

  static String enc(String s) {
    try {
      return URLEncoder.encode(s, "UTF-8");
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A minimal mobile HTML page; title is escaped, body is inserted as given. */
  static String html(String title, String body) {
    return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
        + "<title>" + esc(title) + "</title></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>";
  }

  static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  // ---- images ----

  String img(String name) { return baseUrl() + "/img/" + name; }

  int[] imgSize(String name) {
    Img i = uploads.get(name);
    return i == null ? new int[] {PLACEHOLDER_W, PLACEHOLDER_H} : new int[] {i.w, i.h};
  }

  /** Keeps an uploaded picture and returns the name it is served under (/img/&lt;name&gt;). */
  String storeUpload(byte[] data, String prefix) {
    BufferedImage bi;
    try {
      bi = ImageIO.read(new ByteArrayInputStream(data));
    } catch (IOException e) {
      bi = null;
    }
    if (bi == null) throw fail(400, "图片格式无法识别");
    Img i = new Img();
    i.data = data;
    i.w = bi.getWidth();
    i.h = bi.getHeight();
    String name = prefix + "_" + (++uploadSeq) + ".jpg";
    uploads.put(name, i);
    return name;
  }

  /** Stores the multipart files whose field names start with prefix, in field order, at most max of them. */
  List<String> storeUploads(Req r, String fieldPrefix, int max, String namePrefix) {
    List<byte[]> picked = new ArrayList<>();
    for (Map.Entry<String, byte[]> f : r.files.entrySet()) {
      if (f.getKey().startsWith(fieldPrefix)) picked.add(f.getValue());
    }
    if (picked.size() > max) throw fail(400, "最多上传" + max + "张图片");
    List<String> names = new ArrayList<>();
    for (byte[] data : picked) names.add(storeUpload(data, namePrefix));
    return names;
  }

  private static String mime(byte[] d) {
    if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P') return "image/png";
    if (d.length > 3 && d[0] == 'G' && d[1] == 'I') return "image/gif";
    return "image/jpeg";
  }

  private static synchronized byte[] placeholder() throws IOException {
    if (placeholder == null) {
      BufferedImage bi = new BufferedImage(PLACEHOLDER_W, PLACEHOLDER_H, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = bi.createGraphics();
      g.setColor(new Color(0xB7, 0xC9, 0xD8));
      g.fillRect(0, 0, PLACEHOLDER_W, PLACEHOLDER_H);
      g.dispose();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(bi, "png", out);
      placeholder = out.toByteArray();
    }
    return placeholder;
  }

  // ---- sessions and users ----

  private Session newSession() {
    Session s = new Session();
    s.id = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    sessions.put(s.id, s);
    return s;
  }

  JsonObject userInfo(long userId) {
    User u = users.get(userId);
    return obj("user_id", String.valueOf(userId), "user_name", u == null ? "" : u.nickname,
        "avatar_url", u == null ? img("avatar_default.jpg") : img(u.avatar));
  }

  private JsonObject loginInfo(User u, Session s) {
    return obj("id", u.id, "phone", u.phone, "contacts_phone", u.contactsPhone, "name", u.name,
        "nickname", u.nickname, "avatar_url", img(u.avatar), "sex", u.sex, "notify_power", u.notifyPower,
        "message_count", u.unread, "session_id", s.id);
  }

  private User byPhone(String phone) {
    for (User u : users.values()) if (phone.equals(u.phone)) return u;
    return null;
  }

  /** Logs the caller's session (or a new one) in as u; 212 when it already is. */
  private JsonObject logIn(Req r, User u) {
    if (r.s != null && r.s.userId == u.id) throw fail(212, "您已经登录");
    Session s = r.s != null ? r.s : newSession();
    s.userId = u.id;
    return ok(loginInfo(u, s));
  }

  private static String checkPassword(String pw) {
    return pw.length() < 6 || pw.length() > 20 ? "密码长度需为6-20位" : null;
  }

  // ---- config and places ----

  private JsonObject config(Req r) {
    Session s = r.s != null ? r.s : newSession();
    return ok(obj("session_id", s.id, "login", s.userId != 0 && users.containsKey(s.userId) ? 1 : 0,
        "tcimage_url_base", baseUrl() + "/img/", "hotelimage_url_base", baseUrl() + "/img"));
  }

  private JsonObject imageRule(Req r) {
    JsonArray suffixes = new JsonArray();
    for (String s : SUFFIXES) suffixes.add(s);
    return ok(obj("image_regular", obj("127.0.0.1", suffixes), "message_count", r.u == null ? 0 : r.u.unread));
  }

  private JsonObject cityList(Req r) {
    List<JsonObject> hot = new ArrayList<>();
    Map<String, List<JsonObject>> byKey = new TreeMap<>();
    for (JsonObject c : cat.cities) {
      JsonObject city = cat.cityJson(c);
      if (c.has("hot") && c.get("hot").getAsBoolean()) hot.add(city);
      String key = c.get("key").getAsString();
      if (!byKey.containsKey(key)) byKey.put(key, new ArrayList<JsonObject>());
      byKey.get(key).add(city);
    }
    JsonArray out = new JsonArray();
    out.add(obj("begin_key", "hot", "city_list", arr(hot)));
    for (Map.Entry<String, List<JsonObject>> e : byKey.entrySet()) {
      out.add(obj("begin_key", e.getKey(), "city_list", arr(e.getValue())));
    }
    return ok(out);
  }

  private JsonObject provinceList(Req r) {
    JsonArray out = new JsonArray();
    for (JsonElement p : seed.getAsJsonArray("provinces")) out.add(p.deepCopy());
    return ok(out);
  }

  private JsonObject location(Req r) {
    if (r.dbl("lat") == 0 && r.dbl("lng") == 0) throw fail(400, "定位失败");
    JsonObject c = cat.nearestCity(r.dbl("lat"), r.dbl("lng"));
    return ok(obj("cityId", c.get("id").getAsInt(), "cityName", c.get("name").getAsString(),
        "provinceId", c.get("province").getAsInt(), "provinceName", cat.provinceName(c.get("province").getAsLong())));
  }

  private JsonObject bindPush(Req r) {
    r.session().pushToken = r.str("token");
    return ok(null);
  }

  // ---- accounts ----

  private JsonObject register(Req r) {
    String phone = r.str("phone"), pw = r.str("passwd");
    if (!MOBILE.matcher(phone).matches()) throw fail(400, "手机号码格式不正确");
    if (checkPassword(pw) != null) throw fail(400, checkPassword(pw));
    if (byPhone(phone) != null) throw fail(206, "该手机号已注册");
    User u = new User();
    u.id = nextUserId++;
    u.phone = phone;
    u.contactsPhone = phone;
    u.passwd = pw;
    u.nickname = "疯友" + phone.substring(7);
    u.avatar = "avatar_default.jpg";
    users.put(u.id, u);
    Session s = r.s != null ? r.s : newSession();
    s.userId = u.id;
    JsonObject o = ok(obj("session_id", s.id));
    o.addProperty("msg", "注册成功");
    return o;
  }

  private JsonObject login(Req r) {
    User u = byPhone(r.str("phone"));
    if (u == null || r.str("phone").isEmpty()) throw fail(400, "该手机号尚未注册");
    if (!u.passwd.equals(r.str("passwd"))) throw fail(400, "密码错误");
    return logIn(r, u);
  }

  private JsonObject thirdPartyLogin(Req r) {
    int type = (int) r.num("auth_type", 0);
    String id = r.has("openid") ? r.str("openid") : r.has("code") ? r.str("code") : r.str("token");
    if (type < 1 || type > 4 || id.isEmpty()) throw fail(400, "第三方授权信息无效");
    String key = type + ":" + id;
    User found = null;
    for (User u : users.values()) if (key.equals(u.authKey)) found = u;
    if (found == null) {
      found = new User();
      found.id = nextUserId++;
      found.authKey = key;
      found.nickname = AUTH_NAMES[type] + found.id;
      found.avatar = "avatar_default.jpg";
      users.put(found.id, found);
    }
    return logIn(r, found);
  }

  private JsonObject logout(Req r) {
    r.session().userId = 0;
    JsonObject o = ok(null);
    o.addProperty("msg", "退出成功");
    return o;
  }

  private JsonObject updateUser(Req r) {
    User u = r.user();
    String nick = r.str("nick_name");
    if (nick.length() > 15) throw fail(400, "昵称不能超过15个字");
    String contact = r.has("contacts_phone") ? r.str("contacts_phone") : r.str("phone");
    if (!contact.isEmpty() && !MOBILE.matcher(contact).matches()) throw fail(400, "联系电话格式不正确");
    String notify = r.str("notify_power");
    if (!notify.isEmpty() && !notify.equals("1") && !notify.equals("2")) throw fail(400, "推送设置无效");
    byte[] avatar = r.files.get("avatar");
    if (avatar != null) u.avatar = storeUpload(avatar, "avatar_" + u.id);
    if (!nick.isEmpty()) u.nickname = nick;
    if (r.has("name")) u.name = r.str("name");
    if (!contact.isEmpty()) u.contactsPhone = contact;
    if (!notify.isEmpty()) u.notifyPower = Integer.parseInt(notify);
    return ok(obj("avatar_url", img(u.avatar)));
  }

  private JsonObject sendVerifyCode(Req r) {
    Session s = r.session();
    String phone = r.str("phone");
    if (!MOBILE.matcher(phone).matches()) throw fail(400, "手机号码格式不正确");
    if (byPhone(phone) == null) throw fail(400, "该手机号尚未注册");
    s.verifyPhone = phone;
    s.verifyCode = String.format("%06d", random.nextInt(1000000));
    s.verifyUntil = System.currentTimeMillis() + 10 * 60 * 1000;
    System.out.println("[StubServer] SMS to " + phone + ": verification code " + s.verifyCode);
    JsonObject o = ok(null);
    o.addProperty("msg", "验证码已发送");
    return o;
  }

  private JsonObject resetPassword(Req r) {
    Session s = r.s;
    String reason = null;
    if (s == null || s.verifyCode == null || System.currentTimeMillis() > s.verifyUntil) reason = "请先获取验证码";
    else if (!s.verifyCode.equals(r.str("phone_verify_code"))) reason = "验证码错误";
    else reason = checkPassword(r.str("new_password"));
    if (reason != null) {
      Fail f = fail(400, reason);
      f.body.add("result", obj("msg", reason));
      throw f;
    }
    byPhone(s.verifyPhone).passwd = r.str("new_password");
    s.verifyCode = null;
    JsonObject o = ok(null);
    o.addProperty("msg", "密码已修改");
    return o;
  }
}
