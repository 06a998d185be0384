// Stand-in for the CrazySight app's backend, which can't be had: the read-only catalogue
// (places, sights and tickets, restaurants, hotels, banners) served from seed.json.
package com.lorvenia.crazysight.server;

import static com.lorvenia.crazysight.server.StubServer.arr;
import static com.lorvenia.crazysight.server.StubServer.fail;
import static com.lorvenia.crazysight.server.StubServer.km;
import static com.lorvenia.crazysight.server.StubServer.obj;
import static com.lorvenia.crazysight.server.StubServer.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorvenia.crazysight.server.StubServer.Req;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class Catalog {
  private final StubServer srv;
  final List<JsonObject> cities, sights, restaurants, hotels, themes, roomTypes, banners;

  Catalog(StubServer srv) {
    this.srv = srv;
    JsonObject seed = srv.seed;
    cities = list(seed, "cities");
    sights = list(seed, "sights");
    restaurants = list(seed, "restaurants");
    hotels = list(seed, "hotels");
    themes = list(seed, "themes");
    roomTypes = list(seed, "roomTypes");
    banners = list(seed, "banners");
    srv.route("/sight/list/search_keyword", this::searchSight);
    srv.route("/sight/list/nearby", this::nearbySight);
    srv.route("/sight/list/province_hot", this::provinceHot);
    srv.route("/sight/list/city_theme", this::sightByTheme);
    srv.route("/sight/list/suggest", this::suggest);
    srv.route("/theme/list/city", this::themes);
    srv.route("/operate/banner/banner", r -> ok(bannerList("sight")));
    srv.route("/baade/group/banner/list", r -> ok(bannerList("forum")));
    srv.route("/sight/common/detail_info", this::sightDetail);
    srv.route("/sight/list/ticket", this::sightTicket);
    srv.route("/restaurant/list/nearby", this::nearbyStores);
    srv.route("/restaurant/common/detail", this::storeDetail);
    srv.route("/restaurant/list/food", this::foods);
    srv.route("/hotel/list/nearby", r -> hotelList(r, sight(r.num("sight_id", 0))));
    srv.route("/hotel/list/by_coord", r -> hotelList(r, null));
    srv.route("/hotel/common/detail", this::hotelDetail);
    srv.route("/hotel/common/room_info", this::roomInfo);
    srv.route("/hotel/common/comment", this::hotelComments);
    srv.route("/hotel/list/cards", r -> ok(seed.getAsJsonArray("banks").deepCopy()));
  }

  // ---- seed access ----

  private static List<JsonObject> list(JsonObject seed, String key) {
    List<JsonObject> out = new ArrayList<>();
    for (JsonElement e : seed.getAsJsonArray(key)) out.add(e.getAsJsonObject());
    return out;
  }

  static String s(JsonObject o, String k) { return o.has(k) ? o.get(k).getAsString() : ""; }

  static int i(JsonObject o, String k) { return o.has(k) ? o.get(k).getAsInt() : 0; }

  static long id(JsonObject o) { return o.get("id").getAsLong(); }

  static double d(JsonObject o, String k) { return o.get(k).getAsDouble(); }

  private static JsonObject find(List<JsonObject> items, long id) {
    for (JsonObject o : items) if (id(o) == id) return o;
    return null;
  }

  JsonObject sight(long id) { return find(sights, id); }

  JsonObject restaurant(long id) { return find(restaurants, id); }

  JsonObject hotel(long id) { return find(hotels, id); }

  JsonObject city(long id) { return find(cities, id); }

  String provinceName(long id) {
    for (JsonElement p : srv.seed.getAsJsonArray("provinces")) {
      if (p.getAsJsonObject().get("id").getAsLong() == id) return p.getAsJsonObject().get("name").getAsString();
    }
    return "";
  }

  JsonObject cityJson(JsonObject c) {
    return obj("city_id", id(c), "city_name", s(c, "name"), "province_id", i(c, "province"),
        "province_name", provinceName(i(c, "province")));
  }

  JsonObject nearestCity(double lat, double lng) {
    JsonObject best = cities.get(0);
    for (JsonObject c : cities) {
      if (km(lat, lng, d(c, "lat"), d(c, "lng")) < km(lat, lng, d(best, "lat"), d(best, "lng"))) best = c;
    }
    return best;
  }

  static String money(BigDecimal v) { return v.stripTrailingZeros().toPlainString(); }

  static BigDecimal price(JsonObject o, String k) { return o.get(k).getAsBigDecimal(); }

  /** A 0/0 fix means the client has no location yet: lists then keep seed order and carry no distance. */
  private static boolean hasLoc(Req r) { return r.dbl("lat") != 0 || r.dbl("lng") != 0; }

  private static long metres(double lat, double lng, JsonObject o) {
    return lat == 0 && lng == 0 ? 0 : Math.round(km(lat, lng, d(o, "lat"), d(o, "lng")) * 1000);
  }

  private static void byDistance(List<JsonObject> items, double lat, double lng) {
    if (lat != 0 || lng != 0) items.sort(Comparator.comparingDouble(o -> km(lat, lng, d(o, "lat"), d(o, "lng"))));
  }

  // ---- sights ----

  private JsonObject sightJson(JsonObject s, Req r) {
    JsonObject c = city(i(s, "city"));
    BigDecimal amount = BigDecimal.ZERO, advice = BigDecimal.ZERO;
    for (JsonElement e : s.getAsJsonArray("tickets")) {
      JsonObject t = e.getAsJsonObject();
      if (advice.signum() == 0 || price(t, "tc").compareTo(advice) < 0) {
        advice = price(t, "tc");
        amount = price(t, "price");
      }
    }
    String image = s(s, "img") + ".jpg";
    JsonObject o = obj("sceneryId", id(s), "sceneryName", s(s, "name"), "scenerySummary", s(s, "summary"),
        "sceneryAddress", s(s, "address"), "lat", d(s, "lat"), "lon", d(s, "lng"), "amount", amount,
        "adviceAmount", advice, "price", advice, "gradeId", s(s, "grade"), "themeId", s(s, "theme"),
        "themeName", themeName(s(s, "theme")), "cityId", id(c), "cityName", s(c, "name"),
        "provinceId", i(c, "province"), "provinceName", provinceName(i(c, "province")),
        "imgPath", image, "img", image, "image", image, "imagePath", image,
        "cover", obj("join_type", 0, "base_url", srv.baseUrl() + "/img/", "rel_url", image));
    if (hasLoc(r)) {
      double dist = km(r.dbl("lat"), r.dbl("lng"), d(s, "lat"), d(s, "lng"));
      o.addProperty("distance", Math.round(dist * 10) / 10.0);
    }
    return o;
  }

  JsonArray sightArray(List<JsonObject> items, Req r) {
    JsonArray a = new JsonArray();
    for (JsonObject s : items) a.add(sightJson(s, r));
    return a;
  }

  private String themeName(String themeId) {
    for (JsonObject t : themes) if (s(t, "id").equals(themeId)) return s(t, "name");
    return "";
  }

  private String cityName(JsonObject sight) { return s(city(i(sight, "city")), "name"); }

  private JsonObject searchSight(Req r) {
    String kw = r.str("keyword");
    boolean cityOnly = "cityName".equals(r.str("search_fields"));
    long cityId = r.num("city_id", 0);
    List<JsonObject> found = new ArrayList<>();
    for (JsonObject s : sights) {
      String city = cityName(s);
      boolean match = kw.isEmpty() || city.contains(kw) || kw.contains(city) || !cityOnly && s(s, "name").contains(kw);
      if (match && (cityId <= 0 || cityId == i(s, "city"))) found.add(s);
    }
    if (!"1".equals(r.str("sort_type")) && hasLoc(r)) byDistance(found, r.dbl("lat"), r.dbl("lng"));
    return ok(sightArray(StubServer.page(found, r.page(), r.size(10)), r));
  }

  private JsonObject nearbySight(Req r) {
    List<JsonObject> all = new ArrayList<>(sights);
    byDistance(all, r.dbl("lat"), r.dbl("lng"));
    return ok(sightArray(StubServer.page(all, r.page(), r.size(10)), r));
  }

  private JsonObject provinceHot(Req r) {
    long pid = r.num("province_id", 0);
    if (pid <= 0 && hasLoc(r)) pid = i(nearestCity(r.dbl("lat"), r.dbl("lng")), "province");
    List<JsonObject> found = new ArrayList<>();
    for (JsonObject s : sights) if (pid <= 0 || i(city(i(s, "city")), "province") == pid) found.add(s);
    return ok(sightArray(StubServer.page(found, r.page(), r.size(10)), r));
  }

  private JsonObject sightByTheme(Req r) {
    String theme = r.str("theme_id");
    if (theme.isEmpty()) throw fail(400, "缺少主题");
    long cityId = r.num("city_id", -1);
    List<JsonObject> found = new ArrayList<>();
    for (JsonObject s : sights) {
      if (theme.equals(s(s, "theme")) && (cityId <= 0 || cityId == i(s, "city"))) found.add(s);
    }
    if (hasLoc(r)) byDistance(found, r.dbl("lat"), r.dbl("lng"));
    return ok(sightArray(StubServer.page(found, r.page(), r.size(10)), r));
  }

  private JsonObject suggest(Req r) {
    String kw = r.str("keyword");
    List<JsonObject> found = new ArrayList<>();
    for (JsonObject s : sights) {
      JsonObject c = city(i(s, "city"));
      if (!kw.isEmpty() && found.size() < 10 && (s(s, "name").contains(kw) || s(c, "name").contains(kw)
          || provinceName(i(c, "province")).contains(kw))) {
        found.add(s);
      }
    }
    return ok(sightArray(found, r));
  }

  private JsonObject themes(Req r) {
    long cityId = r.num("city_id", 0);
    if (cityId <= 0 && hasLoc(r)) cityId = id(nearestCity(r.dbl("lat"), r.dbl("lng")));
    JsonArray out = new JsonArray();
    for (JsonObject t : themes) {
      for (JsonObject s : sights) {
        if (s(s, "theme").equals(s(t, "id")) && (cityId <= 0 || i(s, "city") == cityId)) {
          out.add(obj("themeId", s(t, "id"), "themeName", s(t, "name")));
          break;
        }
      }
    }
    return ok(out);
  }

  private JsonArray bannerList(String place) {
    JsonArray out = new JsonArray();
    for (JsonObject b : banners) {
      if (!place.equals(s(b, "place"))) continue;
      String link = b.has("link") ? s(b, "link") : srv.baseUrl() + "/page/" + id(b) + "?title=" + StubServer.enc(s(b, "title"));
      out.add(obj("banner_image_url", srv.img("banner_" + id(b) + ".jpg"), "banner_url", link,
          "group_name", s(b, "group")));
    }
    return out;
  }

  String bannerPage(String idText) {
    JsonObject b = null;
    try {
      b = find(banners, Long.parseLong(idText));
    } catch (NumberFormatException ignored) {
      // falls through to the not-found page
    }
    if (b == null || !b.has("text")) return StubServer.html("页面不存在", "");
    return StubServer.html(s(b, "title"), "<img src=\"/img/banner_" + id(b) + ".jpg\" style=\"width:100%\"><p>"
        + StubServer.esc(s(b, "text")) + "</p>");
  }

  private JsonObject sightDetail(Req r) {
    JsonObject s = sight(r.num("sight_id", 0));
    if (s == null) throw fail(404, "景点不存在");
    JsonArray images = new JsonArray();
    for (int n = 1; n <= i(s, "photos"); n++) images.add(obj("imagePath", s(s, "img") + "_" + n + ".jpg"));
    JsonArray notices = new JsonArray();
    for (JsonElement e : s.getAsJsonArray("tickets")) {
      JsonObject t = e.getAsJsonObject();
      notices.add(obj("nType", String.valueOf(id(t)), "nTypeName", s(t, "name"), "nInfo", obj("info", obj(
          "opentime", s(s, "opentime"), "ticket_address", s(t, "gMode"),
          "evidence", i(t, "pay") == 1 ? "支付成功后收到的电子票短信" : "预订确认短信",
          "preferential", s(s, "preferential"), "refund", i(t, "cancel") == 1 ? "游玩日前可免费取消" : "一经预订不可退改",
          "bill_statement", "景区售票处可开具发票", "notice", s(t, "remark")))));
    }
    if (notices.size() == 0) {
      notices.add(obj("nType", "0", "nTypeName", "游览须知", "nInfo", obj("info", obj(
          "opentime", s(s, "opentime"), "preferential", s(s, "preferential"), "notice", "该景点免费开放，无需购票"))));
    }
    boolean fav = r.u != null && r.u.favSights.contains(id(s));
    return ok(obj("sceneryId", id(s), "sceneryName", s(s, "name"), "themeName", themeName(s(s, "theme")),
        "fav_status", fav ? 1 : 0, "address", s(s, "address"), "imageList", images, "buyNotice", notices,
        "trafficInfo", s(s, "traffic"), "lat", d(s, "lat"), "lon", d(s, "lng")));
  }

  private JsonObject sightTicket(Req r) {
    JsonObject s = sight(r.num("sight_id", 0));
    if (s == null) throw fail(404, "景点不存在");
    JsonObject scenery = obj("sceneryId", id(s));
    JsonArray p = new JsonArray();
    JsonObject soonest = null;
    for (JsonElement e : s.getAsJsonArray("tickets")) {
      JsonObject t = e.getAsJsonObject();
      p.add(ticketJson(t));
      if (soonest == null || i(t, "advanceDay") < i(soonest, "advanceDay")) soonest = t;
    }
    if (soonest != null) {
      String time = s(soonest, "timeLimit");
      scenery.add("ahead", obj("day", i(soonest, "advanceDay"), "time", time.isEmpty() ? "23:59" : time));
      scenery.add("policy", obj("p", p));
    }
    return ok(obj("scenery", scenery));
  }

  private JsonObject ticketJson(JsonObject t) {
    return obj("ticketId", id(t), "policyId", String.valueOf(id(t)), "policyName", s(t, "name"),
        "ticketName", s(t, "name"), "tcPrice", money(price(t, "tc")), "price", money(price(t, "price")),
        "pMode", i(t, "pay"), "useCard", i(t, "useCard"), "gMode", s(t, "gMode"), "minT", i(t, "minT"),
        "maxT", i(t, "maxT"), "openDateType", i(t, "openDateType"), "openDateValue", s(t, "openDateValue"),
        "closeDate", s(t, "closeDate"), "bDate", LocalDate.now().minusDays(30) + " 00:00:00",
        "eDate", lastDay(t) + " 00:00:00", "remark", s(t, "remark"), "containItems", s(t, "containItems"),
        "isNeedMail", i(t, "isNeedMail"), "advanceDay", i(t, "advanceDay"), "timeLimit", s(t, "timeLimit"),
        "realName", i(t, "realName"));
  }

  JsonObject ticket(JsonObject sight, String policyId) {
    for (JsonElement e : sight.getAsJsonArray("tickets")) {
      if (String.valueOf(id(e.getAsJsonObject())).equals(policyId)) return e.getAsJsonObject();
    }
    return null;
  }

  private static LocalDate lastDay(JsonObject t) {
    return LocalDate.now().plusDays(t.has("days") ? i(t, "days") : 180);
  }

  /** The ticket's booking rules (count, preorder cut-off, validity, open days, closures); null when all pass. */
  static String checkTicket(JsonObject t, LocalDate day, int count, LocalDateTime now) {
    int min = i(t, "minT") == 0 ? 1 : i(t, "minT");
    int max = i(t, "minT") == i(t, "maxT") && i(t, "maxT") == 0 ? 99 : i(t, "maxT");
    if (count < min || count > max) return "购买数量需在" + min + "-" + max + "张之间";
    if (day == null) return "请选择正确的游玩日期";
    LocalDate earliest = now.toLocalDate().plusDays(Math.max(0, i(t, "advanceDay")));
    String limit = s(t, "timeLimit");
    if (!limit.isEmpty() && !now.toLocalTime().isBefore(LocalTime.parse(limit))) earliest = earliest.plusDays(1);
    if (day.isBefore(earliest)) return "已过预订时间，最早可预订" + earliest + "的门票";
    if (day.isAfter(lastDay(t))) return "所选日期不在该票型的有效期内";
    String open = s(t, "openDateValue");
    int type = i(t, "openDateType");
    if (!open.isEmpty() && (type == 1 || type == 2)) {
      int value = type == 1 ? day.getDayOfMonth() : day.getDayOfWeek().getValue();
      if (!Arrays.asList(open.split("\\s*,\\s*")).contains(String.valueOf(value))) return "所选日期该票型不开放";
    }
    for (String md : s(t, "closeDate").split(",")) {
      String[] p = md.trim().split("-");
      if (p.length == 2 && Integer.parseInt(p[0]) == day.getMonthValue()
          && Integer.parseInt(p[1]) == day.getDayOfMonth()) {
        return "景区当日闭园，请选择其他日期";
      }
    }
    return null;
  }

  // ---- restaurants ----

  JsonObject restaurantJson(JsonObject o, double lat, double lng) {
    String id = String.valueOf(id(o));
    return obj("restaurant_id", id(o), "name", s(o, "name"), "distance", (double) metres(lat, lng, o),
        "price", i(o, "price"), "lat", d(o, "lat"), "lng", d(o, "lng"),
        "phone", s(o, "phone"), "address", s(o, "address"), "category", s(o, "category"),
        "category_id", i(o, "categoryId"), "image", srv.img("r" + id + ".jpg"), "star", s(o, "star"),
        "discount", 0, "food_image", srv.img("r" + id + "_f1.jpg"));
  }

  private JsonObject nearbyStores(Req r) {
    List<JsonObject> all = new ArrayList<>(restaurants);
    byDistance(all, r.dbl("lat"), r.dbl("lng"));
    JsonArray out = new JsonArray();
    for (JsonObject o : StubServer.page(all, r.page(), r.size(10))) {
      out.add(restaurantJson(o, r.dbl("lat"), r.dbl("lng")));
    }
    return ok(out);
  }

  private JsonObject restaurantOf(Req r) {
    JsonObject o = restaurant(r.num("restaurant_id", 0));
    if (o == null) throw fail(404, "餐厅不存在");
    return o;
  }

  private JsonObject storeDetail(Req r) {
    JsonObject o = restaurantOf(r);
    String id = String.valueOf(id(o));
    boolean fav = r.u != null && r.u.favStores.contains(id(o));
    return ok(obj("restaurant_id", id(o), "name", s(o, "name"), "star", Double.parseDouble(s(o, "star")),
        "price", i(o, "price"), "address", s(o, "address"), "lat", d(o, "lat"), "lng", d(o, "lng"),
        "phone", s(o, "phone"), "category", s(o, "category"), "image", srv.img("r" + id + ".jpg"),
        "fav_status", fav ? 1 : 0, "food_image", srv.img("r" + id + "_f1.jpg"),
        "food_count", o.getAsJsonArray("foods").size()));
  }

  private JsonObject foods(Req r) {
    JsonObject o = restaurantOf(r);
    List<JsonObject> all = new ArrayList<>();
    JsonArray foods = o.getAsJsonArray("foods");
    for (int n = 0; n < foods.size(); n++) {
      String image = srv.img("r" + id(o) + "_f" + (n + 1) + ".jpg");
      all.add(obj("food_name", foods.get(n).getAsString(), "food_image", image));
    }
    JsonObject reply = ok(arr(StubServer.page(all, r.page(), 10)));
    reply.addProperty("page_total", (all.size() + 9) / 10);
    return reply;
  }

  // ---- hotels ----

  private JsonObject hotelList(Req r, JsonObject sight) {
    if (sight == null && r.has("sight_id")) throw fail(404, "景点不存在");
    double lat = sight != null ? d(sight, "lat") : r.dbl("lat"), lng = sight != null ? d(sight, "lng") : r.dbl("lng");
    List<JsonObject> all = new ArrayList<>(hotels);
    byDistance(all, lat, lng);
    JsonArray out = new JsonArray();
    for (JsonObject h : StubServer.page(all, r.page(), r.size(10))) {
      int lowest = Integer.MAX_VALUE;
      for (JsonObject rt : roomTypes) lowest = Math.min(lowest, nightPrice(h, rt, LocalDate.now()));
      out.add(obj("hotelId", String.valueOf(id(h)), "hotelName", s(h, "name"), "address", s(h, "address"),
          "img", "/h" + id(h) + ".jpg", "recommendLevel", s(h, "level"), "bizSectionName", s(h, "biz"),
          "distance", String.valueOf(metres(lat, lng, h)),
          "lowestPrice", lowest));
    }
    return ok(out);
  }

  private JsonObject hotelOf(Req r, String key) {
    JsonObject h = hotel(r.num(key, 0));
    if (h == null) throw fail(404, "酒店不存在");
    return h;
  }

  private JsonObject hotelDetail(Req r) {
    JsonObject h = hotelOf(r, "id");
    JsonArray images = new JsonArray();
    for (int n = 1; n <= i(h, "photos"); n++) images.add("/h" + id(h) + "_" + n + ".jpg");
    int[] counts = new int[4];
    for (JsonElement c : h.getAsJsonArray("comments")) counts[c.getAsJsonArray().get(0).getAsInt()]++;
    return ok(obj("hotelId", String.valueOf(id(h)), "hotelName", s(h, "name"), "street", s(h, "address"),
        "tel", s(h, "tel"), "image_list", images, "commentCount", obj("commentTotal", String.valueOf(counts[1]
        + counts[2] + counts[3]), "commentGood", String.valueOf(counts[1]), "commentMid", String.valueOf(counts[2]),
        "commentBad", String.valueOf(counts[3]))));
  }

  JsonObject roomType(JsonObject hotel, long roomTypeId) {
    for (JsonObject rt : roomTypes) if (id(hotel) * 10 + i(rt, "n") == roomTypeId) return rt;
    return null;
  }

  boolean roomFull(JsonObject hotel, JsonObject rt) {
    for (JsonElement e : hotel.getAsJsonArray("full")) if (e.getAsInt() == i(rt, "n")) return true;
    return false;
  }

  /** Price of one room for the night starting on day: base price times the room factor, +20% on Fri/Sat. */
  static int nightPrice(JsonObject hotel, JsonObject rt, LocalDate day) {
    double p = i(hotel, "price") * d(rt, "factor");
    if (day.getDayOfWeek() == DayOfWeek.FRIDAY || day.getDayOfWeek() == DayOfWeek.SATURDAY) p *= 1.2;
    return (int) Math.round(p);
  }

  static int stayPrice(JsonObject hotel, JsonObject rt, LocalDate come, LocalDate leave) {
    int sum = 0;
    for (LocalDate d = come; d.isBefore(leave); d = d.plusDays(1)) sum += nightPrice(hotel, rt, d);
    return sum;
  }

  /** Null when the stay is bookable, else why not. */
  static String checkStay(LocalDate come, LocalDate leave) {
    if (come == null || leave == null) return "入住或离店日期不正确";
    if (come.isBefore(LocalDate.now())) return "入住日期不能早于今天";
    if (!leave.isAfter(come)) return "离店日期须晚于入住日期";
    if (ChronoUnit.DAYS.between(come, leave) >= 20) return "最多可连续预订19晚";
    return null;
  }

  private JsonObject roomInfo(Req r) {
    JsonObject h = hotelOf(r, "hotel_id");
    LocalDate come = StubServer.date(r.str("come_date")), leave = StubServer.date(r.str("leave_date"));
    String bad = checkStay(come, leave);
    // Rooms are still listed for 20 nights or more: the app itself offers the phone for those.
    if (bad != null && !bad.equals("最多可连续预订19晚")) throw fail(400, bad);
    int nights = (int) ChronoUnit.DAYS.between(come, leave);
    JsonArray out = new JsonArray();
    for (JsonObject rt : roomTypes) {
      int total = stayPrice(h, rt, come, leave);
      out.add(obj("roomTypeId", String.valueOf(id(h) * 10 + i(rt, "n")), "roomName", s(rt, "name"),
          "photoUrl", "/h" + id(h) + "_r" + i(rt, "n") + ".jpg", "avg_price", Math.round((float) total / nights),
          "order_price", total, "floor", s(rt, "floor"), "area", s(rt, "area"), "bed", s(rt, "bed"),
          "allowAddBed", s(rt, "addBed"), "adsl", s(rt, "adsl"), "noSmoking", s(rt, "noSmoking"),
          "breakfast", s(rt, "breakfast"), "roomBreakfast", s(rt, "breakfast"),
          "price_policy_info", obj("policyId", String.valueOf(id(h) * 100 + i(rt, "n")),
              "policyName", s(rt, "breakfast"), "roomStatusTotal", roomFull(h, rt) ? "1" : "0",
              "continuous", obj("continuousDays", "1")),
          "policy", arr(Collections.singletonList(obj("description", s(rt, "guarantee"),
              "beginDate", "1900-01-01", "endDate", "3000-01-01", "overTime", s(rt, "overTime"),
              "overRooms", s(rt, "overRooms"), "danBaoType", s(rt, "danBaoType"))))));
    }
    return ok(out);
  }

  private JsonObject hotelComments(Req r) {
    JsonObject h = hotelOf(r, "hotel_id");
    List<JsonObject> all = new ArrayList<>();
    for (JsonElement e : h.getAsJsonArray("comments")) {
      JsonArray c = e.getAsJsonArray();
      all.add(obj("overallRating", c.get(0).getAsString(), "content", c.get(1).getAsString(),
          "createDate", StubServer.fmt(LocalDateTime.now().minusDays(c.get(2).getAsInt()).withNano(0))));
    }
    return ok(arr(StubServer.page(all, r.page(), 10)));
  }
}
