/*
 * Stand-in for AppShop's web API, which can't be had: a small server on this machine that keeps apps
 * and reviews in memory, loaded from apps.json beside it, and computes every answer from its input.
 * A call is a POST to <server_url><method> with the '&'-joined items as body; the answer is a JSON array,
 * or 404 for an unknown method or bad items. The tests and StartApp start it.
 */
package net.briroro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * start loads apps.json once into shared static lists, works out each app's rating, and binds to
 * the loopback address on the URL's port; a later call does nothing. handle takes the path without
 * its leading slash as the method, splits the body into ITEMS.get(method) items and answers under
 * the class lock, so calls never interleave. An unknown method fails on its null item count and,
 * like a bad number, a missing index or an unknown seq, gives 404 with no body. Data lasts for the
 * process: a new review goes first with seq one past the review count, and each write recomputes
 * the app's average and review count.
 */
public class ApiServer {
    // How many items each method takes; the last one keeps any '&' of free text.
    private static final Map<String, Integer> ITEMS = Map.of("main_list", 1, "search_data", 2, "category_list", 2,
            "my_review", 4, "review_list", 3, "add_review", 5, "update_review", 5, "update_install_count", 1, "add_question", 2);
    private static HttpServer server;
    private static JSONObject categories;
    private static final List<JSONObject> apps = new ArrayList<>(), reviews = new ArrayList<>();
    public static final List<String> questions = new ArrayList<>();

    public static synchronized void start(String url) throws Exception {
        if (server != null) return;
        JSONObject data = new JSONObject(Files.readString(Path.of("stubs/server/apps.json")));
        categories = data.getJSONObject("categories");
        for (int i = 0; i < data.getJSONArray("apps").length(); i++) apps.add(data.getJSONArray("apps").getJSONObject(i));
        for (int i = 0; i < data.getJSONArray("reviews").length(); i++) reviews.add(data.getJSONArray("reviews").getJSONObject(i));
        for (JSONObject app : apps) recount(app);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(url).getPort()), 0);
        server.createContext("/", ApiServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring(1);
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        byte[] answer;
        try {
            synchronized (ApiServer.class) {
                answer = answer(method, body.split("&", ITEMS.get(method))).toString().getBytes(UTF_8);
            }
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
        } catch (RuntimeException | JSONException e) {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    private static JSONArray answer(String method, String[] in) throws JSONException {
        JSONArray out = new JSONArray();
        switch (method) {
            case "main_list":
                JSONArray names = categories.optJSONArray(in[0]);
                for (int id = 1; names != null && id <= names.length(); id++) out.put(category(in[0], id));
                return out;
            case "category_list":
                return out.put(category(in[0], Integer.parseInt(in[1])));
            case "search_data":
                for (JSONObject app : apps) {
                    String text = app.getString("subject") + " " + app.getString("summary") + " " + app.getString("description");
                    if (app.getString("loca").equals(in[0]) && text.toLowerCase().contains(in[1].toLowerCase())) out.put(app);
                }
                return out;
            case "my_review":
            case "review_list":
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject review : reviews) {
                    if (review.getString("app_seq").equals(in[0]) && (in.length == 3 || review.getString("reviewer_email").equals(in[1]))) found.add(review);
                }
                int offset = Integer.parseInt(in[in.length - 2]), limit = Integer.parseInt(in[in.length - 1]);
                for (int i = offset; i < Math.min(found.size(), offset + limit); i++) out.put(found.get(i));
                return out;
            case "add_review":
                JSONObject review = new JSONObject().put("seq", String.valueOf(reviews.size() + 1)).put("app_seq", in[0])
                        .put("member_name", app(in[0]).getString("member_name")).put("reply_contents", "").put("reply_date", "");
                reviews.add(0, review);
                return out.put(write(review, in));
            case "update_review":
                for (JSONObject mine : reviews) {
                    if (mine.getString("seq").equals(in[0]) && mine.getString("reviewer_email").equals(in[2])) out.put(write(mine, in));
                }
                return out;
            case "update_install_count":
                JSONObject app = app(in[0]);
                return out.put(app.put("install_cnt", String.valueOf(Integer.parseInt(app.getString("install_cnt")) + 1)));
            case "add_question":
                questions.add(in[0] + ": " + in[1]);
                return out.put(new JSONObject().put("seq", String.valueOf(questions.size())));
        }
        throw new IllegalArgumentException(method);
    }

    // A category's title in the locale's language, and the locale's apps in it.
    private static JSONObject category(String loca, int id) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject app : apps) {
            if (app.getString("loca").equals(loca) && app.getString("category").equals(String.valueOf(id))) list.put(app);
        }
        return new JSONObject().put("title", categories.getJSONArray(loca).getString(id - 1)).put("list", list);
    }

    private static JSONObject app(String seq) throws JSONException {
        for (JSONObject app : apps) {
            if (app.getString("seq").equals(seq)) return app;
        }
        throw new IllegalArgumentException(seq);
    }

    // Items seq&name&email&rating&text: the review's writer, rating, text and today's date; the app's average follows.
    private static JSONObject write(JSONObject review, String[] in) throws JSONException {
        review.put("reviewer_name", in[1]).put("reviewer_email", in[2]).put("rating", String.valueOf(Float.parseFloat(in[3])))
                .put("review_contents", in[4]).put("review_datetime", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        recount(app(review.getString("app_seq")));
        return review;
    }

    private static void recount(JSONObject app) throws JSONException {
        float sum = 0;
        int count = 0;
        for (JSONObject review : reviews) {
            if (review.getString("app_seq").equals(app.getString("seq"))) {
                sum += Float.parseFloat(review.getString("rating"));
                count++;
            }
        }
        app.put("rating", String.format(Locale.US, "%.1f", count == 0 ? 0 : sum / count)).put("rv_count", String.valueOf(count));
    }
}
