// Tests the stand-in for the app's backend (which can't be had) over HTTP, the way the client calls it.
package com.lorvenia.crazysight.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One server serves every test in the class. It is started before the first test and stopped after
 * the last, and its address is always read from baseUrl rather than fixed.
 */
public class StubServerTest {
  private static StubServer server;

  @BeforeClass public static void start() { server = StubServer.start(0); }

  @AfterClass public static void stop() { server.stop(); }

  /**
   * Takes kv as name/value pairs and URL-encodes each value in UTF-8, so "session_id","" then
   * "page","1" becomes session_id=&page=1. GET appends them after "?"; any other method posts them
   * as a form body. The HTTP code must be 200 every time; whether the call itself succeeded is the
   * JSON reply's status field.
   */
  private static JsonObject call(String method, String path, String... kv) throws Exception {
    StringBuilder q = new StringBuilder();
    for (int i = 0; i < kv.length; i += 2) {
      q.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
    }
    boolean get = method.equals("GET");
    URL url = new URL(server.baseUrl() + path + (get ? "?" + q : ""));
    HttpURLConnection c = (HttpURLConnection) url.openConnection();
    if (!get) {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      try (OutputStream out = c.getOutputStream()) {
        out.write(q.toString().getBytes(StandardCharsets.UTF_8));
      }
    }
    assertEquals(200, c.getResponseCode());
    InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8);
    return JsonParser.parseReader(in).getAsJsonObject();
  }

  private static int status(JsonObject reply) { return reply.get("status").getAsInt(); }

  private static JsonObject result(JsonObject reply) { return reply.getAsJsonObject("result"); }

  private static String newSession() throws Exception {
    // An empty session_id makes the config call hand out a new session.
    return result(call("GET", "/other/common/config/", "session_id", "")).get("session_id").getAsString();
  }

  /**
   * Each login starts from a new session, and the session to use afterwards is the one in the
   * reply.
   */
  private static String login(String phone) throws Exception {
    JsonObject r = call("POST", "/user/common/simple_login", "session_id", newSession(), "client_id", "3",
        "phone", phone, "passwd", "123456");
    assertEquals(200, status(r));
    return result(r).get("session_id").getAsString();
  }

  private static int loginFlag(String sid) throws Exception {
    return result(call("GET", "/other/common/config/", "session_id", sid)).get("login").getAsInt();
  }

  @Test public void sessionsRegistrationAndLogin() throws Exception {
    String sid = newSession();
    // A new session stays logged out until registration, which logs in that same session.
    assertEquals(0, loginFlag(sid));
    JsonObject reg = call("POST", "/user/common/register", "session_id", sid, "client_id", "3",
        "phone", "13912345678", "passwd", "secret1");
    assertEquals(200, status(reg));
    assertEquals(sid, result(reg).get("session_id").getAsString());
    assertEquals(1, loginFlag(sid));
    // A second registration with the same phone gets status 206.
    assertEquals(206, status(call("POST", "/user/common/register", "session_id", newSession(),
        "phone", "13912345678", "passwd", "other12")));

    String other = newSession();
    JsonObject wrong = call("POST", "/user/common/simple_login", "session_id", other,
        "phone", "13912345678", "passwd", "nope12");
    // A wrong password is refused with a message that is not empty.
    assertNotEquals(200, status(wrong));
    assertFalse(wrong.get("msg").getAsString().isEmpty());
    JsonObject ok = call("POST", "/user/common/simple_login", "session_id", other,
        "phone", "13912345678", "passwd", "secret1");
    assertEquals("13912345678", result(ok).get("phone").getAsString());
    assertEquals(1, loginFlag(other));
    // Logging in again on a session that is already logged in gets status 212.
    assertEquals(212, status(call("POST", "/user/common/simple_login", "session_id", other,
        "phone", "13912345678", "passwd", "secret1")));
    assertEquals(200, status(call("POST", "/user/common/logout", "session_id", other)));
    // Logout affects only its own session; the registration session stays logged in.
    assertEquals(0, loginFlag(other));
    assertEquals(1, loginFlag(sid));
  }

  @Test public void sightListsPageAndSortByDistance() throws Exception {
    int[] sizes = new int[3];
    for (int page = 1; page <= 3; page++) {
      sizes[page - 1] = call("GET", "/sight/list/search_keyword/", "keyword", "杭州", "search_fields", "cityName",
          "sort_type", "1", "page", String.valueOf(page)).getAsJsonArray("result").size();
    }
    // At ten per page, a full first page, a partial second and an empty third put the matches
    // between 11 and 19.
    assertEquals(10, sizes[0]);
    assertTrue(sizes[1] > 0 && sizes[1] < 10);
    assertEquals(0, sizes[2]);
    // last carries over between pages, so distances must not fall across the page break either.
    double last = -1;
    for (int page = 1; page <= 2; page++) {
      JsonArray sights = call("GET", "/sight/list/nearby/", "lat", "30.2741", "lng", "120.1551",
          "coord_type", "4", "page", String.valueOf(page)).getAsJsonArray("result");
      assertEquals(10, sights.size());
      for (JsonElement s : sights) {
        double d = s.getAsJsonObject().get("distance").getAsDouble();
        assertTrue(d >= last);
        last = d;
      }
    }
  }

  private static JsonObject order(String sid, String sight, String policy, int tickets) throws Exception {
    return call("POST", "/order/sight/submit", "session_id", sid, "scenery_id", sight, "policy_id", policy,
        "b_man", "张明", "b_mobile", "13800000001", "travel_date", LocalDate.now().toString(),
        "tickets", String.valueOf(tickets));
  }

  private static JsonObject orderDetail(String sid, String serial) throws Exception {
    return call("GET", "/order/sight/new_detail/", "session_id", sid, "serial_id", serial);
  }

  private static int cancel(String sid, String serial) throws Exception {
    return status(call("POST", "/order/sight/cancel", "session_id", sid, "serial_id", serial));
  }

  @Test public void orderAmountAndCancelRules() throws Exception {
    String sid = login("13800000001");
    String serial = result(order(sid, "1001", "100101", 3)).get("serial_id").getAsString();
    JsonObject detail = result(orderDetail(sid, serial));
    // Policy 100101 for three tickets totals 135, that is 45 each, and the order gets orderStatus
    // 1.
    assertEquals(135, detail.get("ticketPrice").getAsInt());
    assertEquals(1, detail.get("orderStatus").getAsInt());

    JsonObject online = result(order(sid, "1003", "100301", 2));
    assertTrue(online.get("alipay_url").getAsString().startsWith(server.baseUrl()));
    JsonObject unpaid = result(orderDetail(sid, online.get("serial_id").getAsString()));
    assertEquals(9, unpaid.get("orderStatus").getAsInt());
    // Policy 100301 for two tickets totals 144, 72 each. This order gets orderStatus 9 and a
    // payment URL on the server instead of status 1.
    assertEquals(144, unpaid.get("ticketPrice").getAsInt());

    JsonObject tooMany = order(sid, "1001", "100101", 21);
    // Twenty-one tickets are refused with status 205, and the reason is under append_info.rspDesc.
    assertEquals(205, status(tooMany));
    assertTrue(tooMany.getAsJsonObject("append_info").has("rspDesc"));

    assertEquals(200, cancel(sid, serial));
    // An order cannot be cancelled twice, and once cancelled it appears in the list for status 2.
    assertNotEquals(200, cancel(sid, serial));
    JsonObject done = call("GET", "/order/list/sight/", "session_id", sid, "status", "2", "page", "1");
    assertTrue(done.toString().contains(serial));
    // Another user's session cannot read this order's detail.
    assertNotEquals(200, status(orderDetail(login("13800000002"), serial)));
    String noRefund = result(order(sid, "1001", "100103", 1)).get("serial_id").getAsString();
    // An order on policy 100103 is refused cancellation.
    assertNotEquals(200, cancel(sid, noRefund));
  }

  @Test public void favouritesBelongToTheirUser() throws Exception {
    String a = login("13800000001"), b = login("13800000002");
    assertEquals(200, status(call("POST", "/user/favorite/sight", "session_id", a, "sight_id", "1004", "fav", "1")));
    for (String sid : new String[] {a, b}) {
      int fav = result(call("GET", "/sight/common/fav_status/", "session_id", sid, "sight_id", "1004"))
          .get("fav_status").getAsInt();
      String list = call("GET", "/sight/list/favorite", "session_id", sid, "page", "1").toString();
      // Favourite status and the favourite list agree, and both show the sight only for the user
      // who added it.
      assertEquals(sid.equals(a), fav == 1);
      assertEquals(sid.equals(a), list.contains("\"sceneryId\":1004"));
    }
    // A session that never logged in is refused a favourite.
    assertNotEquals(200, status(call("POST", "/user/favorite/restaurant", "session_id", newSession(),
        "restaurant_id", "501", "fav", "1")));
  }

  @Test public void onlyTheAuthorDeletesATopic() throws Exception {
    String author = login("13800000001"), other = login("13800000002");
    call("POST", "/baade/group/topic/add", "session_id", author, "group_id", "3", "title", "测试", "content", "内容");
    JsonObject first = call("GET", "/baade/group/topic/list/", "session_id", other, "group_id", "3", "page", "1")
        .getAsJsonArray("result").get(0).getAsJsonObject();
    assertEquals("测试", first.get("title").getAsString());
    String id = first.get("topic_id").getAsString();
    String delete = "/baade/group/topic/delete";
    assertNotEquals(200, status(call("POST", delete, "session_id", other, "group_id", "3", "topic_id", id)));
    assertEquals(200, status(call("POST", delete, "session_id", author, "group_id", "3", "topic_id", id)));
    // After the author deletes it, the detail lookup, sent without any session, fails.
    assertNotEquals(200, status(call("GET", "/baade/group/topic/detail/", "group_id", "3", "topic_id", id)));
  }
}
