// Stand-in for the CrazySight app's backend, which can't be had: the state users build up
// (favourites, ticket and hotel orders, forum, Q&A, sight reviews, mailbox), kept in memory.
package com.lorvenia.crazysight.server;

import static com.lorvenia.crazysight.server.Catalog.i;
import static com.lorvenia.crazysight.server.Catalog.id;
import static com.lorvenia.crazysight.server.Catalog.s;
import static com.lorvenia.crazysight.server.StubServer.MOBILE;
import static com.lorvenia.crazysight.server.StubServer.arr;
import static com.lorvenia.crazysight.server.StubServer.fail;
import static com.lorvenia.crazysight.server.StubServer.fmt;
import static com.lorvenia.crazysight.server.StubServer.obj;
import static com.lorvenia.crazysight.server.StubServer.ok;
import static com.lorvenia.crazysight.server.StubServer.page;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.lorvenia.crazysight.server.StubServer.Fail;
import com.lorvenia.crazysight.server.StubServer.Req;
import com.lorvenia.crazysight.server.StubServer.User;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Social {
  private static final List<Integer> ORDER_OPEN = Arrays.asList(1, 7, 8, 9, 10);
  private static final List<Integer> HOTEL_OPEN = Arrays.asList(1, 3, 6, 7, 8);
  private static final List<String> CERTIFICATES = Arrays.asList("身份证", "护照", "军官证", "台胞证", "其他证件");
  private static final Pattern ID_CARD = Pattern.compile("\\d{17}[\\dXx]");
  private static final Pattern LINK = Pattern.compile("(https?|crazysight)://\\S+");

  static final class Order {
    String serial, sessionId, sightName, address, ticketName, man, mobile;
    long userId, sightId;
    int pMode, qty, status, payStatus, enableCancel;
    BigDecimal unit, amount;
    LocalDate travel;
    LocalDateTime created;
  }

  static final class HotelOrder {
    String serial, sessionId, hotelName, address, tel, roomName, arrive, man, mobile;
    long userId;
    int rooms, amount, status = 1;
    LocalDate come, leave;
    LocalDateTime created;
  }

  /** A forum topic or a Q&A question; both carry numbered replies. */
  static final class Post {
    long id, userId, groupId, sceneryId;
    String title, content, status = "0";
    List<String> images = new ArrayList<>();
    LocalDateTime created, last;
    final List<Reply> replies = new ArrayList<>();
  }

  static final class Reply {
    long id, userId;
    int floor;
    String content, image;
    Reply replyTo;
    LocalDateTime time;
  }

  static final class Msg {
    long toUser, fromUser, topicId, groupId, faqId, sceneryId, commentId;
    int type;
    String content, image;
    LocalDateTime time;
  }

  static final class Review {
    long sceneryId, userId;
    int support;
    String content, traffic, restaurant;
    List<String> images = new ArrayList<>();
    LocalDateTime time;
  }

  private final StubServer srv;
  private final Catalog cat;
  private final List<Order> orders = new ArrayList<>();
  private final List<HotelOrder> hotelOrders = new ArrayList<>();
  private final List<Post> topics = new ArrayList<>(), asks = new ArrayList<>();
  private final List<Msg> messages = new ArrayList<>();
  private final List<Review> reviews = new ArrayList<>();
  private long nextTopic, nextAsk, nextReply = 5001;
  private int orderSeq;

  Social(StubServer srv) {
    this.srv = srv;
    this.cat = srv.cat;
    LocalDateTime now = LocalDateTime.now().withNano(0);
    for (JsonElement e : srv.seed.getAsJsonArray("topics")) {
      Post t = post(e.getAsJsonObject(), now);
      t.groupId = i(e.getAsJsonObject(), "group");
      t.title = s(e.getAsJsonObject(), "title");
      t.status = s(e.getAsJsonObject(), "status");
      topics.add(t);
    }
    for (JsonElement e : srv.seed.getAsJsonArray("asks")) {
      Post a = post(e.getAsJsonObject(), now);
      a.sceneryId = i(e.getAsJsonObject(), "sight");
      a.title = a.content;
      asks.add(a);
    }
    for (JsonElement e : srv.seed.getAsJsonArray("reviews")) {
      JsonObject o = e.getAsJsonObject();
      Review v = new Review();
      v.sceneryId = i(o, "sight");
      v.userId = i(o, "user");
      v.support = i(o, "support");
      v.content = s(o, "text");
      v.traffic = s(o, "traffic");
      v.restaurant = s(o, "restaurant");
      v.time = now.minusMinutes(i(o, "mins"));
      for (int n = 1; n <= i(o, "images"); n++) v.images.add("review_" + reviews.size() + "_" + n + ".jpg");
      reviews.add(v);
    }
    reviews.sort(Comparator.comparing((Review v) -> v.time).reversed());
    for (Post p : topics) nextTopic = Math.max(nextTopic, p.id + 1);
    for (Post p : asks) nextAsk = Math.max(nextAsk, p.id + 1);
    srv.route("/user/favorite/sight", r -> toggle(r, r.user().favSights, cat.sight(r.num("sight_id", 0)), "sight_id"));
    srv.route("/user/favorite/restaurant",
        r -> toggle(r, r.user().favStores, cat.restaurant(r.num("restaurant_id", 0)), "restaurant_id"));
    srv.route("/sight/common/fav_status", r -> favStatus(r.user().favSights, r.num("sight_id", 0)));
    srv.route("/restaurant/common/fav_status", r -> favStatus(r.user().favStores, r.num("restaurant_id", 0)));
    srv.route("/sight/list/favorite", this::favSights);
    srv.route("/restaurant/list/favorite", this::favStores);
    srv.route("/order/sight/submit", this::submitOrder);
    srv.route("/order/list/sight", this::orderList);
    srv.route("/order/sight/new_detail", r -> ok(orderJson(order(r))));
    srv.route("/order/sight/alipay_url", this::payUrl);
    srv.route("/order/sight/cancel", this::cancelOrder);
    srv.route("/order/hotel/submit", this::submitHotel);
    srv.route("/order/list/hotel", this::hotelOrderList);
    srv.route("/order/hotel/detail", r -> ok(hotelOrderJson(hotelOrder(r))));
    srv.route("/order/hotel/cancel", this::cancelHotel);
    srv.route("/baade/group/category/list", this::groups);
    srv.route("/baade/group/topic/list", this::topicList);
    srv.route("/baade/group/topic/detail", this::topicDetail);
    srv.route("/baade/group/comment/list", this::commentList);
    srv.route("/baade/group/topic/add", this::newTopic);
    srv.route("/baade/group/comment/add", r -> addReply(r, topic(r.num("topic_id", 0)), "image"));
    srv.route("/baade/group/topic/delete", this::deleteTopic);
    srv.route("/baade/group/message/list", this::messageList);
    srv.route("/faq/topic/list", this::askList);
    srv.route("/faq/topic/add", this::addAsk);
    srv.route("/faq/topic/detail", this::askDetail);
    srv.route("/faq/comment/list", this::askComments);
    srv.route("/faq/comment/add", r -> addReply(r, ask(r.num("faq_id", 0)), "image"));
    srv.route("/comment/comment/add", this::addReview);
    srv.route("/comment/comment/list", this::reviewList);
  }

  private Post post(JsonObject o, LocalDateTime now) {
    Post p = new Post();
    p.id = id(o);
    p.userId = i(o, "user");
    p.content = s(o, "text");
    p.created = now.minusMinutes(i(o, "mins"));
    p.last = p.created;
    for (int n = 1; n <= i(o, "images"); n++) p.images.add("post_" + p.id + "_" + n + ".jpg");
    for (JsonElement e : o.getAsJsonArray("replies")) {
      JsonObject ro = e.getAsJsonObject();
      Reply r = new Reply();
      r.id = nextReply++;
      r.userId = i(ro, "user");
      r.floor = p.replies.size() + 1;
      r.content = s(ro, "text");
      r.time = now.minusMinutes(i(ro, "mins"));
      if (ro.has("to")) r.replyTo = p.replies.get(i(ro, "to") - 1);
      p.replies.add(r);
      p.last = r.time;
    }
    return p;
  }

  private static JsonArray strings(List<String> items) {
    JsonArray a = new JsonArray();
    for (String s : items) a.add(s);
    return a;
  }

  private JsonArray urls(List<String> names) {
    JsonArray a = new JsonArray();
    for (String n : names) a.add(srv.img(n));
    return a;
  }

  private JsonArray sizes(List<String> names) {
    JsonArray a = new JsonArray();
    for (String n : names) a.add(arr(Arrays.asList(new JsonPrimitive(srv.imgSize(n)[0]),
        new JsonPrimitive(srv.imgSize(n)[1]))));
    return a;
  }

  // ---- favourites ----

  private JsonObject toggle(Req r, Set<Long> favs, JsonObject item, String key) {
    if (item == null) throw fail(404, "收藏对象不存在");
    String fav = r.str("fav");
    if (!fav.equals("1") && !fav.equals("0")) throw fail(400, "参数fav无效");
    favs.remove(id(item));
    if (fav.equals("1")) favs.add(id(item));
    return ok(obj(key, id(item), "fav_status", Integer.parseInt(fav)));
  }

  private JsonObject favStatus(Set<Long> favs, long id) {
    return ok(obj("fav_status", favs.contains(id) ? 1 : 0));
  }

  private static <T> List<T> newestFirst(Collection<T> items) {
    List<T> out = new ArrayList<>(items);
    Collections.reverse(out);
    return out;
  }

  private JsonObject favSights(Req r) {
    List<JsonObject> items = new ArrayList<>();
    for (long id : newestFirst(r.user().favSights)) items.add(cat.sight(id));
    return ok(cat.sightArray(page(items, r.page(), 10), r));
  }

  private JsonObject favStores(Req r) {
    JsonArray out = new JsonArray();
    for (long id : page(newestFirst(r.user().favStores), r.page(), 10)) {
      out.add(cat.restaurantJson(cat.restaurant(id), r.dbl("lat"), r.dbl("lng")));
    }
    return ok(out);
  }

  // ---- ticket orders ----

  private static Fail fail205(String desc) {
    Fail f = fail(205, desc);
    f.body.add("append_info", obj("rspDesc", desc, "pagesize", 0));
    return f;
  }

  private String serial(String prefix) {
    return prefix + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)
        + String.format("%04d", ++orderSeq);
  }

  private JsonObject submitOrder(Req r) {
    StubServer.Session session = r.session();
    JsonObject sight = cat.sight(r.num("scenery_id", 0));
    if (sight == null) throw fail(404, "景点不存在");
    JsonObject t = cat.ticket(sight, r.str("policy_id"));
    if (t == null) throw fail205("该票型已停售");
    if (!r.has("b_man")) throw fail(400, "请填写取票人姓名");
    if (!MOBILE.matcher(r.str("b_mobile")).matches()) throw fail(400, "取票人手机号码不正确");
    int count = (int) r.num("tickets", 0);
    String bad = Catalog.checkTicket(t, StubServer.date(r.str("travel_date")), count, LocalDateTime.now());
    if (bad != null) throw fail205(bad);
    if (i(t, "useCard") == 1 && !ID_CARD.matcher(r.str("id_card")).matches()) throw fail(400, "请填写正确的身份证号码");
    if (i(t, "isNeedMail") == 1 && !r.str("b_email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
      throw fail(400, "请填写正确的电子邮箱");
    }
    if (i(t, "realName") == 1) checkGuests(r.str("other_guest"), count, i(t, "useCard") == 1);
    BigDecimal unit = Catalog.price(t, "tc");
    if (r.has("ticket_price") && new BigDecimal(r.str("ticket_price")).compareTo(unit) != 0) {
      throw fail205("票价已变动，请刷新后重新下单");
    }
    Order o = new Order();
    o.serial = serial("S");
    o.sessionId = session.id;
    o.userId = session.userId;
    o.sightId = id(sight);
    o.sightName = s(sight, "name");
    o.address = s(sight, "address");
    o.ticketName = s(t, "name");
    o.man = r.str("b_man");
    o.mobile = r.str("b_mobile");
    o.pMode = i(t, "pay");
    o.qty = count;
    o.unit = unit;
    o.amount = unit.multiply(BigDecimal.valueOf(count));
    o.travel = StubServer.date(r.str("travel_date"));
    o.created = LocalDateTime.now().withNano(0);
    o.status = o.pMode == 1 ? 9 : 1;
    o.payStatus = o.pMode;
    o.enableCancel = i(t, "cancel");
    orders.add(o);
    return ok(obj("serial_id", o.serial, "alipay_url", o.pMode == 1 ? payLink(o) : null));
  }

  private static void checkGuests(String json, int count, boolean card) {
    JsonArray guests;
    try {
      guests = JsonParser.parseString(json).getAsJsonArray();
    } catch (RuntimeException e) {
      throw fail(400, "请填写每位游客的信息");
    }
    if (guests.size() != count) throw fail(400, "游客人数与购票数量不符");
    for (JsonElement e : guests) {
      JsonObject g = e.getAsJsonObject();
      if (s(g, "g_name").trim().isEmpty() || !MOBILE.matcher(s(g, "g_mobile")).matches()
          || card && !ID_CARD.matcher(s(g, "g_card")).matches()) {
        throw fail(400, "游客信息填写不完整");
      }
    }
  }

  private String payLink(Order o) { return srv.baseUrl() + "/pay/" + o.serial; }

  /** Past travel dates settle open orders: pay-on-site ones count as visited, unpaid ones lapse. */
  private static void settle(Order o) {
    if (o.travel.isBefore(LocalDate.now())) {
      if (o.status == 1) o.status = 3;
      if (o.status == 9) o.status = 2;
    }
  }

  private static boolean mine(Req r, long userId, String sessionId) {
    return r.s != null && (userId != 0 ? userId == r.s.userId : sessionId.equals(r.s.id));
  }

  private JsonObject orderList(Req r) {
    r.session();
    boolean open = !"2".equals(r.str("status"));
    List<JsonObject> out = new ArrayList<>();
    for (Order o : newestFirst(orders)) {
      settle(o);
      if (mine(r, o.userId, o.sessionId) && ORDER_OPEN.contains(o.status) == open) out.add(orderJson(o));
    }
    return ok(arr(page(out, r.page(), 10)));
  }

  private Order order(Req r) {
    for (Order o : orders) {
      if (o.serial.equals(r.str("serial_id")) && mine(r, o.userId, o.sessionId)) {
        settle(o);
        return o;
      }
    }
    throw fail(404, "订单不存在");
  }

  private JsonObject orderJson(Order o) {
    JsonObject j = obj("price", o.amount, "serialId", o.serial, "sceneryName", o.sightName,
        "createDate", fmt(o.created), "orderStatus", o.status, "payStatus", o.payStatus,
        "currentPayStatus", o.pMode == 1 && o.status != 2 ? 1 : 0, "enableCancel", o.enableCancel,
        "ticketPrice", o.amount, "ticketName", o.ticketName, "ticketQuantity", o.qty,
        "travelDate", o.travel + " 00:00:00", "sceneryAddress", o.address, "bookingMan", o.man,
        "bookingMobile", o.mobile);
    if (o.status == 9) j.addProperty("alipay_url", payLink(o));
    return j;
  }

  private JsonObject payUrl(Req r) {
    Order o = order(r);
    if (o.status != 9) throw fail(400, "该订单无需支付");
    return ok(obj("serial_id", o.serial, "alipay_url", payLink(o)));
  }

  String payPage(String serial) {
    for (Order o : orders) {
      if (o.serial.equals(serial)) {
        return StubServer.html("订单支付", "<p>订单号：" + o.serial + "</p><p>"
            + StubServer.esc(o.sightName + " " + o.ticketName + " × " + o.qty) + "</p><p>应付金额："
            + Catalog.money(o.amount) + " 元</p><p>这是替身服务器的支付页面，不会真正扣款，订单保持待支付状态。</p>");
      }
    }
    return StubServer.html("订单不存在", "");
  }

  private JsonObject cancelOrder(Req r) {
    Order o = order(r);
    if (o.enableCancel != 1 || o.status != 1 && o.status != 9) throw fail(400, "该订单不可取消");
    o.status = 2;
    return ok(orderJson(o));
  }

  // ---- hotel orders ----

  private static Fail hotelFail(String text, String code) {
    Fail f = fail(400, text);
    f.body.addProperty("append_info", text + "|" + code);
    return f;
  }

  /** Mirrors the client's DanBao rules: the 5-bit danBaoType flags, arrival hour and room count. */
  private static boolean needGuarantee(JsonObject rt, int hour, int rooms) {
    String bits = String.format("%5s", Integer.toBinaryString(Integer.parseInt(s(rt, "danBaoType")))).replace(' ', '0');
    boolean need = bits.charAt(3) == '1';
    if (bits.charAt(4) == '1') {
      int overTime = Integer.parseInt(s(rt, "overTime"));
      if (bits.charAt(1) == '1' && overTime != -1 && hour > overTime) need = true;
      if (bits.charAt(0) == '1' && rooms > Integer.parseInt(s(rt, "overRooms"))) need = true;
      if (bits.charAt(0) == '0' && bits.charAt(1) == '0') need = true;
    }
    return need;
  }

  private static boolean luhn(String digits) {
    int sum = 0;
    for (int k = 0; k < digits.length(); k++) {
      int d = digits.charAt(digits.length() - 1 - k) - '0';
      if (k % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
      sum += d;
    }
    return sum % 10 == 0;
  }

  private void checkCard(Req r) {
    if (!srv.seed.getAsJsonArray("banks").contains(new JsonPrimitive(r.str("cardType")))) {
      throw hotelFail("请选择发卡银行", "CARD_TYPE");
    }
    String number = r.str("cardNumber").replace(" ", "");
    if (!number.matches("\\d{13,19}") || !luhn(number)) throw hotelFail("信用卡号不正确", "CARD_NUMBER");
    if (!r.str("valiCode").matches("\\d{3}")) throw hotelFail("CVV2码不正确", "CARD_CVV");
    Matcher m = Pattern.compile("(\\d{2})-(\\d{2})").matcher(r.str("periodDate"));
    if (!m.matches() || Integer.parseInt(m.group(2)) < 1 || Integer.parseInt(m.group(2)) > 12
        || LocalDate.of(2000 + Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), 1).plusMonths(1)
            .isBefore(LocalDate.now().plusDays(1))) {
      throw hotelFail("信用卡有效期不正确或已过期", "CARD_PERIOD");
    }
    if (r.str("masterName").length() < 2) throw hotelFail("持卡人姓名不正确", "CARD_HOLDER");
    if (!MOBILE.matcher(r.str("masterMobile")).matches()) throw hotelFail("持卡人手机号码不正确", "CARD_MOBILE");
    if (!CERTIFICATES.contains(r.str("certificatesType"))) throw hotelFail("证件类型不正确", "CERT_TYPE");
    String cert = r.str("certificatesNumber");
    if (cert.isEmpty() || "身份证".equals(r.str("certificatesType")) && !ID_CARD.matcher(cert).matches()) {
      throw hotelFail("证件号码不正确", "CERT_NUMBER");
    }
  }

  private JsonObject submitHotel(Req r) {
    StubServer.Session session = r.session();
    JsonObject h = cat.hotel(r.num("hotelId", 0));
    if (h == null) throw hotelFail("酒店不存在", "HOTEL_NOT_FOUND");
    JsonObject rt = cat.roomType(h, r.num("roomTypeId", 0));
    if (rt == null || r.num("policyId", 0) != id(h) * 100 + i(rt, "n")) throw hotelFail("房型或价格政策不存在", "ROOM_NOT_FOUND");
    LocalDate come = StubServer.date(r.str("comeDate")), leave = StubServer.date(r.str("leaveDate"));
    String bad = Catalog.checkStay(come, leave);
    if (bad != null) throw hotelFail(bad, "DATE_INVALID");
    int rooms = (int) r.num("rooms", 0);
    if (rooms < 1 || rooms > 10) throw hotelFail("房间数需在1-10间之间", "ROOMS_INVALID");
    if (!r.has("contactName") || !MOBILE.matcher(r.str("contactMobile")).matches()) {
      throw hotelFail("请填写正确的联系人和手机号码", "CONTACT_INVALID");
    }
    if (cat.roomFull(h, rt)) throw hotelFail("房间已满", "ROOM_FULL");
    Matcher m = Pattern.compile("(\\d{1,2}):\\d{2}").matcher(r.str("arriveTime"));
    int hour = 0;
    while (m.find()) hour = Integer.parseInt(m.group(1));
    if (r.has("cardNumber")) checkCard(r);
    else if (needGuarantee(rt, hour, rooms)) throw hotelFail("该房型需要信用卡担保", "NEED_GUARANTEE");
    HotelOrder o = new HotelOrder();
    o.serial = serial("H");
    o.sessionId = session.id;
    o.userId = session.userId;
    o.hotelName = s(h, "name");
    o.address = s(h, "address");
    o.tel = s(h, "tel");
    o.roomName = s(rt, "name");
    o.arrive = r.str("arriveTime");
    o.man = r.str("contactName");
    o.mobile = r.str("contactMobile");
    o.rooms = rooms;
    o.come = come;
    o.leave = leave;
    o.amount = Catalog.stayPrice(h, rt, come, leave) * rooms;
    o.created = LocalDateTime.now().withNano(0);
    hotelOrders.add(o);
    return ok(obj("serial_id", o.serial));
  }

  private JsonObject hotelOrderList(Req r) {
    r.session();
    boolean open = !"2".equals(r.str("status"));
    List<JsonObject> out = new ArrayList<>();
    for (HotelOrder o : newestFirst(hotelOrders)) {
      if (mine(r, o.userId, o.sessionId) && HOTEL_OPEN.contains(o.status) == open) {
        out.add(obj("serial_id", o.serial, "hotel_name", o.hotelName, "status", o.status,
            "create_date", fmt(o.created), "arrive_date", o.come + " 00:00:00", "price", String.valueOf(o.amount)));
      }
    }
    return ok(arr(page(out, r.page(), 10)));
  }

  private HotelOrder hotelOrder(Req r) {
    for (HotelOrder o : hotelOrders) {
      if (o.serial.equals(r.str("serial_id")) && mine(r, o.userId, o.sessionId)) return o;
    }
    throw fail(404, "订单不存在");
  }

  private JsonObject hotelOrderJson(HotelOrder o) {
    boolean cancellable = o.status <= 1 && !o.come.isBefore(LocalDate.now());
    return obj("status", o.status, "enableCancel", cancellable ? 1 : 0, "hotelName", o.hotelName,
        "hotelAddress", o.address, "hotelTel", o.tel, "roomName", o.roomName, "orderAmount", String.valueOf(o.amount),
        "checkin", o.come + " 14:00", "checkout", o.leave + " 12:00", "arriveTime", o.arrive, "bookingMan", o.man,
        "guestMobile", o.mobile);
  }

  private JsonObject cancelHotel(Req r) {
    HotelOrder o = hotelOrder(r);
    if (o.status > 1 || o.come.isBefore(LocalDate.now())) throw fail(400, "该订单不可取消");
    o.status = 2;
    return ok(hotelOrderJson(o));
  }

  // ---- forum ----

  private String groupName(long groupId) {
    for (JsonElement c : srv.seed.getAsJsonArray("categories")) {
      for (JsonElement g : c.getAsJsonObject().getAsJsonArray("groups")) {
        if (id(g.getAsJsonObject()) == groupId) return s(g.getAsJsonObject(), "name");
      }
    }
    return null;
  }

  private JsonObject groups(Req r) {
    JsonArray out = new JsonArray();
    for (JsonElement e : srv.seed.getAsJsonArray("categories")) {
      JsonObject c = e.getAsJsonObject();
      JsonArray groups = new JsonArray();
      for (JsonElement g : c.getAsJsonArray("groups")) {
        JsonObject go = g.getAsJsonObject();
        groups.add(obj("group_id", id(go), "group_name", s(go, "name"), "group_description", s(go, "desc"),
            "avatar_url", srv.img("group_" + id(go) + ".jpg")));
      }
      out.add(obj("category_id", id(c), "category_name", s(c, "name"), "groups", groups));
    }
    return ok(out);
  }

  private Post topic(long id) {
    for (Post t : topics) if (t.id == id) return t;
    throw fail(404, "帖子不存在或已被删除");
  }

  private Post ask(long id) {
    for (Post a : asks) if (a.id == id) return a;
    throw fail(404, "问题不存在");
  }

  private JsonObject topicJson(Post t) {
    return obj("topic_id", t.id, "group_id", t.groupId, "user_id", t.userId, "user_info", srv.userInfo(t.userId),
        "title", t.title, "content", t.content, "post_time", fmt(t.created), "comment_time", fmt(t.last),
        "comment_number", String.valueOf(t.replies.size()), "status", t.status, "stick_time", "",
        "image_list", urls(t.images), "image_info_list", sizes(t.images), "site_url", "");
  }

  private JsonObject replyJson(Reply c) {
    JsonObject j = obj("comment_id", c.id, "user_info", srv.userInfo(c.userId), "user_floor", c.floor,
        "comment_time", fmt(c.time), "comment_content", c.content, "reply_comment_id", 0);
    if (c.image != null) {
      j.addProperty("image_url", srv.img(c.image));
      j.add("image_info", sizes(Collections.singletonList(c.image)).get(0));
    }
    Matcher link = LINK.matcher(c.content);
    if (link.find()) {
      // A link in a reply's text is given as its site link, titled by the rest of the text.
      j.addProperty("site_url", link.group());
      j.addProperty("site_title", c.content.replace(link.group(), "").trim());
    }
    if (c.replyTo != null) {
      j.addProperty("reply_comment_id", c.replyTo.id);
      j.add("reply_user_info", srv.userInfo(c.replyTo.userId));
      j.addProperty("reply_floor", String.valueOf(c.replyTo.floor));
      j.addProperty("reply_content", c.replyTo.content);
      j.addProperty("reply_time", fmt(c.replyTo.time));
    }
    return j;
  }

  private JsonObject topicList(Req r) {
    long group = r.num("group_id", 2);
    if (groupName(group) == null) throw fail(404, "小组不存在");
    List<Post> found = new ArrayList<>();
    for (Post t : topics) if (t.groupId == group) found.add(t);
    found.sort(Comparator.comparing((Post t) -> "1".equals(t.status) || "3".equals(t.status))
        .thenComparing(t -> t.last).reversed());
    List<JsonObject> out = new ArrayList<>();
    for (Post t : page(found, r.page(), 10)) out.add(topicJson(t));
    return ok(arr(out));
  }

  /** Replies in the order show_type asks for: 1 floor order, 2 the author's only, 3 newest first. */
  private JsonArray replies(Post p, String showType, int page) {
    List<Reply> found = new ArrayList<>();
    for (Reply c : p.replies) if (!"2".equals(showType) || c.userId == p.userId) found.add(c);
    if ("3".equals(showType)) Collections.reverse(found);
    JsonArray out = new JsonArray();
    for (Reply c : page(found, page, 10)) out.add(replyJson(c));
    return out;
  }

  private JsonObject topicDetail(Req r) {
    Post t = topic(r.num("topic_id", 0));
    return ok(obj("detail", topicJson(t), "comment_list", replies(t, r.str("show_type"), 1)));
  }

  private JsonObject commentList(Req r) {
    return ok(replies(topic(r.num("topic_id", 0)), r.str("show_type"), r.page()));
  }

  private JsonObject newTopic(Req r) {
    User u = r.user();
    long group = r.num("group_id", 0);
    if (groupName(group) == null) throw fail(404, "小组不存在");
    if (!r.has("title") || !r.has("content")) throw fail(400, "标题和内容不能为空");
    Post t = new Post();
    t.id = nextTopic++;
    t.userId = u.id;
    t.groupId = group;
    t.title = r.str("title");
    t.content = r.str("content");
    t.images = srv.storeUploads(r, "temp_", 5, "topic");
    t.created = LocalDateTime.now().withNano(0);
    t.last = t.created;
    topics.add(t);
    return ok(topicJson(t));
  }

  /** A reply to a forum topic or a question; notifies the post's author and the replied-to user. */
  private JsonObject addReply(Req r, Post p, String imageField) {
    User u = r.user();
    boolean faq = asks.contains(p);
    Reply c = new Reply();
    c.content = r.str("content");
    byte[] image = r.files.get(imageField);
    if (c.content.isEmpty() && image == null) throw fail(400, "回复内容不能为空");
    long to = r.num("reply_comment_id", 0);
    for (Reply x : p.replies) if (x.id == to) c.replyTo = x;
    if (to != 0 && c.replyTo == null) throw fail(404, "回复的评论不存在");
    if (image != null) c.image = srv.storeUpload(image, faq ? "answer" : "comment");
    c.id = nextReply++;
    c.userId = u.id;
    c.floor = p.replies.isEmpty() ? 1 : p.replies.get(p.replies.size() - 1).floor + 1;
    c.time = LocalDateTime.now().withNano(0);
    p.replies.add(c);
    p.last = c.time;
    notify(p.userId, u, p, c, faq);
    if (c.replyTo != null && c.replyTo.userId != p.userId) notify(c.replyTo.userId, u, p, c, faq);
    return ok(replyJson(c));
  }

  private void notify(long toUser, User from, Post p, Reply c, boolean faq) {
    if (toUser == from.id || !srv.users.containsKey(toUser)) return;
    Msg m = new Msg();
    m.toUser = toUser;
    m.fromUser = from.id;
    m.type = faq ? 15 : 6;
    m.content = c.content;
    m.image = c.image;
    m.time = c.time;
    m.commentId = c.id;
    if (faq) {
      m.faqId = p.id;
      m.sceneryId = p.sceneryId;
    } else {
      m.topicId = p.id;
      m.groupId = p.groupId;
    }
    messages.add(m);
    srv.users.get(toUser).unread++;
  }

  private JsonObject deleteTopic(Req r) {
    User u = r.user();
    Post p = r.has("faq_id") ? ask(r.num("faq_id", 0)) : topic(r.num("topic_id", 0));
    if (p.userId != u.id) throw fail(403, "只能删除自己发表的内容");
    boolean faq = asks.remove(p);
    topics.remove(p);
    messages.removeIf(m -> faq ? m.type == 15 && m.faqId == p.id : m.type == 6 && m.topicId == p.id);
    return ok(null);
  }

  private JsonObject messageList(Req r) {
    User u = r.user();
    List<JsonObject> out = new ArrayList<>();
    for (Msg m : newestFirst(messages)) {
      if (m.toUser != u.id) continue;
      out.add(obj("message_type", m.type, "user_info", srv.userInfo(m.fromUser), "content", m.content,
          "image", m.image == null ? "" : srv.img(m.image), "create_time", fmt(m.time),
          "topic_id", idText(m.topicId), "group_id", idText(m.groupId), "faq_id", idText(m.faqId),
          "scenery_id", idText(m.sceneryId), "comment_id", String.valueOf(m.commentId)));
    }
    u.unread = 0;
    return ok(arr(page(out, r.page(), 10)));
  }

  private static String idText(long v) { return v == 0 ? "" : String.valueOf(v); }

  // ---- Q&A ----

  private JsonObject askJson(Post a) {
    JsonObject j = obj("faq_id", a.id, "user_id", a.userId, "user_info", srv.userInfo(a.userId), "title", a.title,
        "content", a.content, "create_time", fmt(a.created), "comment_time", fmt(a.last),
        "comment_number", a.replies.size(), "scenery_id", a.sceneryId,
        "scenery_name", s(cat.sight(a.sceneryId), "name"));
    for (Reply c : a.replies) {
      User by = srv.users.get(c.userId);
      if (by != null && by.staff) {
        j.add("answer", obj("comment_content", c.content));
        j.addProperty("answer_id", c.id);
        break;
      }
    }
    return j;
  }

  private JsonObject askList(Req r) {
    long sight = r.num("scenery_id", 0);
    List<JsonObject> out = new ArrayList<>();
    for (Post a : newestFirst(asks)) if (sight == 0 || a.sceneryId == sight) out.add(askJson(a));
    return ok(arr(page(out, r.page(), 10)));
  }

  private JsonObject addAsk(Req r) {
    User u = r.user();
    JsonObject sight = cat.sight(r.num("scenery_id", 0));
    if (sight == null) throw fail(404, "景点不存在");
    String text = r.has("content") ? r.str("content") : r.str("title");
    if (text.isEmpty()) throw fail(400, "问题内容不能为空");
    Post a = new Post();
    a.id = nextAsk++;
    a.userId = u.id;
    a.sceneryId = id(sight);
    a.title = r.has("title") ? r.str("title") : text;
    a.content = text;
    a.created = LocalDateTime.now().withNano(0);
    a.last = a.created;
    asks.add(a);
    return ok(askJson(a));
  }

  private JsonObject askDetail(Req r) {
    Post a = ask(r.num("faq_id", 0));
    return ok(obj("detail", askJson(a), "comment_list", replies(a, "1", 1)));
  }

  private JsonObject askComments(Req r) {
    Post a = ask(r.num("faq_id", 0));
    JsonObject reply = ok(replies(a, "1", r.page()));
    reply.addProperty("page_total", (a.replies.size() + 9) / 10);
    return reply;
  }

  // ---- sight reviews ----

  private JsonObject addReview(Req r) {
    User u = r.user();
    JsonObject sight = cat.sight(r.num("scenery_id", 0));
    if (sight == null) throw fail(404, "景点不存在");
    if (!r.has("content")) throw fail(400, "点评内容不能为空");
    int support = (int) r.num("support", 0);
    if (support != 1 && support != 2) throw fail(400, "请选择推荐或不推荐");
    Review v = new Review();
    v.sceneryId = id(sight);
    v.userId = u.id;
    v.support = support;
    v.content = r.str("content");
    v.traffic = r.str("traffic_info");
    v.restaurant = r.str("restaurant_info");
    v.images = srv.storeUploads(r, "temp_", 3, "review");
    v.time = LocalDateTime.now().withNano(0);
    reviews.add(0, v);
    return ok(null);
  }

  private JsonObject reviewList(Req r) {
    long sight = r.num("scenery_id", 0);
    List<JsonObject> out = new ArrayList<>();
    for (Review v : reviews) {
      if (v.sceneryId != sight) continue;
      out.add(obj("user_info", srv.userInfo(v.userId), "support", v.support, "comment_time", fmt(v.time),
          "comment_content", v.content, "traffic_info", v.traffic, "restaurant_info", v.restaurant,
          "image_list", urls(v.images), "image_info_list", sizes(v.images)));
    }
    return ok(arr(page(out, r.page(), 10)));
  }
}
