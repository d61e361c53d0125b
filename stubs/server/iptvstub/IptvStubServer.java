/*
 * Stand-in for the IPTV provider's API server, run on this machine (localhost) by the app's start
 * and its tests. From data/iptv.json it serves, for a customer whose uid and password are in its
 * accounts (anything else gets HTTP 403):
 *   GET /apiv2/customer/UID/channelsList?p=PASS  the channels, each static_url pointing here and
 *       is_favorite telling whether it is in that account's favorites;
 *   GET /apiv2/customer/UID/EPG?p=PASS&list=ID;ID&since=S&till=T  the programs of those channels
 *       that overlap since..till (Unix seconds): each channel's list of [title, minutes] repeats
 *       back to back from 2020-01-01 00:00 UTC, program IDs running on consecutively;
 *   GET /logos/NAME.png  the channel logos in data/logos.
 * For the runs of the app's load errors, setFault("server") answers every API call with HTTP 500
 * and setFault("broken") with a reply that is not JSON, until setFault(null).
 */
package iptvstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IptvStubServer {
  private static final long EPOCH = 1577836800L;

  private final HttpServer server;
  private final File dataDir;
  private final JSONObject data;
  private volatile String fault;

  public IptvStubServer(int port, File dataDir) throws IOException, JSONException {
    this.dataDir = dataDir;
    data = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "iptv.json").toPath()),
        StandardCharsets.UTF_8));
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/apiv2/customer/", this::api);
    server.createContext("/logos/", this::logo);
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public void setFault(String fault) {
    this.fault = fault;
  }

  private void api(HttpExchange exchange) throws IOException {
    // "", "apiv2", "customer", UID, method
    String[] path = exchange.getRequestURI().getPath().split("/");
    Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
    try {
      JSONObject account = path.length == 5 ? account(path[3], query.get("p")) : null;
      if ("server".equals(fault)) {
        send(exchange, 500, "text/plain", "internal error".getBytes(StandardCharsets.UTF_8));
      } else if ("broken".equals(fault)) {
        send(exchange, 200, "application/json", "[{\"id\":".getBytes(StandardCharsets.UTF_8));
      } else if (account == null) {
        send(exchange, 403, "text/plain", "access denied".getBytes(StandardCharsets.UTF_8));
      } else if (path[4].equals("channelsList")) {
        send(exchange, 200, "application/json", channels(exchange.getRequestHeaders().getFirst("Host"),
            account.getJSONArray("favorites")));
      } else if (path[4].equals("EPG")) {
        send(exchange, 200, "application/json", epg(query.get("list"), Long.parseLong(query.get("since")),
            Long.parseLong(query.get("till"))));
      } else {
        send(exchange, 404, "text/plain", "no such method".getBytes(StandardCharsets.UTF_8));
      }
    } catch (JSONException | RuntimeException e) {
      send(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
    }
  }

  private JSONObject account(String uid, String password) throws JSONException {
    JSONArray accounts = data.getJSONArray("accounts");
    for (int i = 0; i < accounts.length(); i++) {
      JSONObject account = accounts.getJSONObject(i);
      if (account.getString("uid").equals(uid) && account.getString("password").equals(password)) {
        return account;
      }
    }
    return null;
  }

  private byte[] channels(String host, JSONArray favorites) throws JSONException {
    JSONArray channels = data.getJSONArray("channels");
    JSONArray reply = new JSONArray();
    for (int i = 0; i < channels.length(); i++) {
      JSONObject channel = new JSONObject(channels.getJSONObject(i).toString());
      channel.remove("programs");
      channel.put("static_url", "http://" + host + "/live/" + channel.getString("base_name"));
      boolean favorite = false;
      for (int k = 0; k < favorites.length(); k++) {
        favorite |= favorites.getInt(k) == channel.getInt("id");
      }
      channel.put("is_favorite", favorite);
      reply.put(channel);
    }
    return reply.toString().getBytes(StandardCharsets.UTF_8);
  }

  private byte[] epg(String list, long since, long till) throws JSONException {
    List<String> ids = Arrays.asList(list.split(";"));
    JSONArray channels = data.getJSONArray("channels");
    JSONArray reply = new JSONArray();
    for (int i = 0; i < channels.length(); i++) {
      JSONObject channel = channels.getJSONObject(i);
      JSONArray programs = channel.getJSONArray("programs");
      int id = channel.getInt("id");
      if (!ids.contains(String.valueOf(id)) || programs.length() == 0) {
        continue;
      }
      long cycle = 0;
      for (int k = 0; k < programs.length(); k++) {
        cycle += programs.getJSONArray(k).getLong(1) * 60;
      }
      long round = Math.floorDiv(since - EPOCH, cycle);
      long start = EPOCH + round * cycle;
      for (long n = round * programs.length(); start < till; n++) {
        JSONArray program = programs.getJSONArray((int) (n % programs.length()));
        long stop = start + program.getLong(1) * 60;
        if (stop > since) {
          reply.put(new JSONObject().put("id", id * 1000000 + n).put("channel_id", id)
              .put("title", program.getString(0)).put("start", start).put("stop", stop));
        }
        start = stop;
      }
    }
    return reply.toString().getBytes(StandardCharsets.UTF_8);
  }

  private void logo(HttpExchange exchange) throws IOException {
    File logo = new File(dataDir, "logos/" + new File(exchange.getRequestURI().getPath()).getName());
    if (logo.isFile()) {
      send(exchange, 200, "image/png", Files.readAllBytes(logo.toPath()));
    } else {
      send(exchange, 404, "text/plain", "no such logo".getBytes(StandardCharsets.UTF_8));
    }
  }

  private static Map<String, String> query(String rawQuery) {
    Map<String, String> query = new HashMap<>();
    for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return query;
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
