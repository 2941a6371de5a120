/*
 * Stand-in for the Obnera shop's back-end, which cannot be had: a small working server for the app's
 * JSON web service (POST mDomain + "/ws/v1" + path, session by cookie), written from the app's
 * callers. All answers are worked out from the data file (stubs/data.json)
 * and the session; it also serves the placeholder images (one solid shape each) and the boleto PDFs
 * its answers link to. Nothing is persisted: the data is read again on start and on reset().
 *
 * Alone: bash stubs/run-server.sh [port]  (default port 8089, the app's R.string.ws_domain).
 */
package br.com.obnera.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer {

    private static final String LOGIN_MSG = "Faça login para continuar.";
    private static final DateTimeFormatter BR_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private final File dataFile;
    public boolean verbose;

    private JSONObject data;
    private final Map<Integer, JSONObject> products = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> valueOwner = new HashMap<>();   // variation value id -> product
    private final Map<Integer, JSONObject> values = new HashMap<>();       // variation value id -> value
    private final Map<Integer, List<String>> categoryPath = new HashMap<>(); // category id -> names root..node
    private final Map<String, JSONObject> categoryByName = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Object[]> resetTokens = new HashMap<>();     // token -> {clientId, expiry millis}
    private final List<String> mails = new ArrayList<>();
    private final Map<String, byte[]> pngs = new HashMap<>();

    static class Session {
        Integer clientId;
        final LinkedHashMap<Integer, int[]> cart = new LinkedHashMap<>(); // line id -> {isInstance 0/1, quantity}
        String cep = "";
        boolean useClubePoints;
        String coupon = "";
        int chosenInstallment = 1;
    }

    static class Fail extends RuntimeException {
        final int code;
        final JSONObject content;

        Fail(int code, String message, JSONObject content) {
            super(message);
            this.code = code;
            this.content = content;
        }

        Fail(String message) {
            this(200, message, new JSONObject());
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stub.port", "8089"));
        StubServer server = new StubServer(port, new File(System.getProperty("stub.data", "stubs/data.json")));
        server.verbose = true;
        server.start();
        System.out.println("[stub] shop back-end at " + server.base() + "/ws/v1 (data " + server.dataFile + ")");
    }

    /** port 0 takes a free port. */
    public StubServer(int port, File dataFile) throws IOException {
        System.setProperty("java.awt.headless", "true");
        this.dataFile = dataFile;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::handle);
        reset();
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String base() {
        return "http://127.0.0.1:" + port();
    }

    /** The e-mails "sent" so far (also printed to the log), newest last. */
    public synchronized List<String> mails() {
        return new ArrayList<>(mails);
    }

    /** Data back to the file, every session and token dropped. */
    public synchronized void reset() {
        try {
            data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
            products.clear();
            values.clear();
            valueOwner.clear();
            categoryPath.clear();
            categoryByName.clear();
            sessions.clear();
            resetTokens.clear();
            mails.clear();
            indexCategories(data.getJSONArray("categories"), new ArrayList<>());
            JSONArray list = data.getJSONArray("products");
            JSONArray series = data.optJSONArray("productSeries");
            for (int i = 0; series != null && i < series.length(); i++) {
                expandSeries(series.getJSONObject(i), list);
            }
            for (int i = 0; i < list.length(); i++) {
                JSONObject p = list.getJSONObject(i);
                products.put(p.getInt("id"), p);
                JSONObject variations = p.optJSONObject("variations");
                for (int j = 0; variations != null && j < variations.getJSONArray("values").length(); j++) {
                    JSONObject v = variations.getJSONArray("values").getJSONObject(j);
                    values.put(v.getInt("id"), v);
                    valueOwner.put(v.getInt("id"), p);
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stub data " + dataFile + ": " + e, e);
        }
    }

    private void indexCategories(JSONArray nodes, List<String> parents) throws JSONException {
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject c = nodes.getJSONObject(i);
            if (!c.has("attributes")) c.put("attributes", new JSONArray());
            if (!c.has("children")) c.put("children", new JSONArray());
            List<String> path = new ArrayList<>(parents);
            path.add(c.getString("name"));
            categoryPath.put(c.getInt("id"), path);
            categoryByName.put(norm(c.getString("name")), c);
            indexCategories(c.getJSONArray("children"), path);
        }
    }

    /** Repetitive products written in the file as one template each. */
    private void expandSeries(JSONObject s, JSONArray out) throws JSONException {
        JSONArray names = s.getJSONArray("names"), cats = s.getJSONArray("categoryIds"), brands = s.getJSONArray("brandIds");
        LocalDate created = LocalDate.parse(s.getString("createdAt"));
        for (int i = 0; i < s.getInt("count"); i++) {
            int id = s.getInt("from") + i;
            String name = String.format(names.getString(i % names.length()), i + 1);
            double price = money(s.getDouble("price") + s.getDouble("priceStep") * i);
            JSONArray attributes = new JSONArray();
            JSONArray template = s.optJSONArray("attributes");
            for (int a = 0; template != null && a < template.length(); a++) {
                attributes.put(new JSONObject(template.getJSONObject(a).toString()).put("value", 1 + (i + 2 * a) % 5));
            }
            out.put(new JSONObject().put("id", id).put("slug", norm(name).replaceAll("[^a-z0-9]+", "-")).put("name", name)
                    .put("description", s.optString("description")).put("brandId", brands.getInt(i % brands.length()))
                    .put("categoryId", cats.getInt(i % cats.length())).put("price", price)
                    .put("oldPrice", i % s.getInt("discountEvery") == 0 ? Math.ceil(price * 1.25) - 0.1 : 0)
                    .put("stock", s.getInt("stock")).put("size", s.optString("size")).put("createdAt", created.minusDays(i).toString())
                    .put("images", new JSONArray().put("p" + id)).put("features", s.optJSONArray("features")).put("attributes", attributes));
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int code = 200;
        String type = "application/json; charset=utf-8";
        String cookie = null;
        byte[] out;
        try {
            synchronized (this) {
                if (path.startsWith("/ws/v1/")) {
                    String sid = sessionId(ex);
                    if (sid == null) {
                        sid = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
                        sessions.put(sid, new Session());
                        cookie = "sid=" + sid + "; Path=/; Max-Age=2592000; Expires="
                                + DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusDays(30)) + "; HttpOnly";
                    }
                    String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                    JSONObject body = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
                    JSONObject answer;
                    try {
                        Object content = api(path.substring(6), body, sessions.get(sid));
                        Reply r = content instanceof Reply ? (Reply) content : new Reply("", content);
                        answer = new JSONObject().put("status", 1).put("message", r.message).put("content", r.content);
                    } catch (Fail f) {
                        code = f.code;
                        answer = new JSONObject().put("status", 0).put("message", f.getMessage()).put("content", f.content);
                    }
                    out = answer.toString().getBytes(StandardCharsets.UTF_8);
                    if (verbose) System.out.println("[stub] " + path + " " + raw + " -> " + code + " " + answer.optInt("status"));
                } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                    out = png(path.substring(5, path.length() - 4));
                    type = "image/png";
                } else if (path.startsWith("/boleto/") && path.endsWith(".pdf") && findOrder(path.substring(8, path.length() - 4)) != null) {
                    JSONObject o = findOrder(path.substring(8, path.length() - 4));
                    // The boleto is a PDF holding one line, the order number and its total. It has
                    // no barcode or typed payment line, so unlike a bank-issued boleto it cannot
                    // be paid, and nothing here ever marks the order as paid.
                    out = pdf("Boleto bancario - pedido " + o.getString("number") + " - total R$ " + String.format("%.2f", orderTotal(o)));
                    type = "application/pdf";
                } else if (path.startsWith("/rastreio/")) {
                    // Every code gets the same "em trânsito" page, built from the path alone. No
                    // carrier is queried, so the status shown never changes.
                    out = ("<html><body><p>Objeto " + path.substring(10).replaceAll("[^A-Z0-9]", "") + ": em trânsito.</p></body></html>").getBytes(StandardCharsets.UTF_8);
                    type = "text/html; charset=utf-8";
                } else {
                    code = 404;
                    out = "{\"status\":0,\"message\":\"Não encontrado\",\"content\":{}}".getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = "{\"status\":0,\"message\":\"Erro interno\",\"content\":{}}".getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store, no-cache, must-revalidate");
        ex.getResponseHeaders().set("Pragma", "no-cache");
        ex.getResponseHeaders().set("Expires", "0");
        if (cookie != null) ex.getResponseHeaders().add("Set-Cookie", cookie);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String sessionId(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        for (int i = 0; headers != null && i < headers.size(); i++) {
            for (String part : headers.get(i).split(";")) {
                String[] kv = part.trim().split("=", 2); // plain or RFC 2965 form (sid="…"; $Path=…)
                String sid = kv.length == 2 ? kv[1].replace("\"", "") : "";
                if (kv[0].equals("sid") && sessions.containsKey(sid)) return sid;
            }
        }
        return null;
    }

    /** A success answer with a message. */
    static class Reply {
        final String message;
        final Object content;

        Reply(String message, Object content) {
            this.message = message;
            this.content = content;
        }
    }

    // ---------------------------------------------------------------- API

    private Object api(String path, JSONObject b, Session s) throws JSONException {
        switch (path) {
            case "/banner/getHomeBanners": {
                JSONArray out = new JSONArray(), banners = data.getJSONArray("banners");
                for (int i = 0; i < banners.length(); i++) {
                    JSONObject ban = banners.getJSONObject(i);
                    out.put(new JSONObject(ban.toString()).put("src", img(ban.getString("src"), "")));
                }
                return out;
            }
            case "/product/getHomeFeaturedList": {
                List<JSONObject> list = sorted(new ArrayList<>(products.values()), "");
                return productArray(list.subList(0, Math.min(list.size(), b.optInt("limit", 8))), s);
            }
            case "/product/getListByCategory":
                return page(scopeOfCategory(b.optString("categoryName")), b, s);
            case "/product/getListByBrand": {
                List<JSONObject> scope = new ArrayList<>();
                for (JSONObject p : products.values()) if (norm(brand(p).getString("name")).equals(norm(b.optString("brandName")))) scope.add(p);
                return page(scope, b, s);
            }
            case "/product/getOffers": {
                List<JSONObject> scope = new ArrayList<>();
                for (JSONObject p : products.values()) if (discount(p) > 0) scope.add(p);
                return page(scope, b, s);
            }
            case "/product/newReleases": {
                List<JSONObject> scope = sorted(new ArrayList<>(products.values()), "newest");
                return page(scope.subList(0, Math.min(scope.size(), 40)), b.has("sort") ? b : new JSONObject(b.toString()).put("sort", "newest"), s);
            }
            case "/product/search": {
                List<JSONObject> scope = new ArrayList<>();
                String q = norm(b.optString("query"));
                for (JSONObject p : products.values()) {
                    String text = norm(p.optString("name") + " " + brand(p).optString("name") + " " + String.join(" ", categoryPath.get(p.getInt("categoryId"))) + " " + p.optString("description"));
                    if (!q.isEmpty() && text.contains(q)) scope.add(p);
                }
                return page(scope, b, s);
            }
            case "/search/globalSearch": {
                JSONArray out = new JSONArray();
                String q = norm(b.optString("query"));
                if (q.isEmpty()) return out;
                int sections = 0, cats = 0, prods = 0;
                for (Map.Entry<Integer, List<String>> e : new TreeMap<>(categoryPath).entrySet()) {
                    String name = e.getValue().get(e.getValue().size() - 1);
                    boolean section = e.getValue().size() == 1;
                    if (norm(name).contains(q) && (section ? sections++ : cats++) < 10) {
                        out.put(new JSONObject().put("type", section ? 1 : 2).put("id", e.getKey()).put("name", name));
                    }
                }
                JSONArray sortedOut = new JSONArray();
                for (int type = 1; type <= 2; type++) {
                    for (int i = 0; i < out.length(); i++) if (out.getJSONObject(i).getInt("type") == type) sortedOut.put(out.get(i));
                }
                for (JSONObject p : products.values()) {
                    if (norm(p.getString("name")).contains(q) && prods++ < 10) {
                        sortedOut.put(new JSONObject().put("type", 3).put("id", p.getInt("id")).put("name", p.getString("name")));
                    }
                }
                return sortedOut;
            }
            case "/product/getById":
            case "/product/getBySlug": {
                JSONObject p = path.endsWith("Id") ? products.get(b.optInt("id")) : null;
                for (JSONObject q : products.values()) if (path.endsWith("Slug") && q.optString("slug").equals(b.optString("slug"))) p = q;
                if (p == null) throw new Fail("Produto não encontrado");
                return productJson(p, s);
            }
            case "/product/getProductIntancesByProductId": {
                JSONObject p = products.get(b.optInt("productId"));
                if (p == null) throw new Fail("Produto não encontrado");
                return productJson(p, s).getJSONArray("instances");
            }
            case "/product/listByIds": {
                List<JSONObject> list = new ArrayList<>();
                JSONArray ids = b.optJSONArray("productsIds");
                for (int i = 0; ids != null && i < ids.length(); i++) if (products.containsKey(ids.optInt(i))) list.add(products.get(ids.optInt(i)));
                return productArray(list, s);
            }
            case "/product/notifyMe": {
                String email = b.optString("email");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "E-mail inválido", new JSONObject());
                if (!products.containsKey(b.optInt("productId")) && !values.containsKey(b.optInt("productId"))) throw new Fail(404, "Produto não encontrado", new JSONObject());
                // The request is only appended to data; nothing here ever writes to these
                // addresses when stock comes back.
                data.put("notifyRequests", (data.has("notifyRequests") ? data.getJSONArray("notifyRequests") : new JSONArray())
                        .put(new JSONObject().put("productId", b.optInt("productId")).put("email", email)));
                return new JSONObject();
            }
            case "/category/getCategoriesTree":
                return data.getJSONArray("categories");
            case "/category/getSubcategories": {
                JSONObject c = categoryByName.get(norm(b.optString("query")));
                return c == null ? new JSONArray() : c.getJSONArray("children");
            }
            case "/brand/getListForFilterByCategory": {
                TreeMap<String, JSONObject> found = new TreeMap<>();
                for (JSONObject p : scopeOfCategory(b.optString("categoryName"))) found.put(norm(brand(p).getString("name")), brandJson(brand(p)));
                return new JSONArray(found.values());
            }
            case "/brand/getLatest": {
                List<JSONObject> list = new ArrayList<>();
                JSONArray brands = data.getJSONArray("brands");
                for (int i = 0; i < brands.length(); i++) list.add(brands.getJSONObject(i));
                list.sort(Comparator.comparing((JSONObject br) -> br.optString("createdAt")).reversed());
                JSONArray out = new JSONArray();
                for (int i = 0; i < Math.min(10, list.size()); i++) out.put(brandJson(list.get(i)));
                return out;
            }
            case "/brand/getListGroupedByLetters": {
                TreeMap<String, TreeSet<String>> groups = new TreeMap<>();
                JSONArray brands = data.getJSONArray("brands");
                for (int i = 0; i < brands.length(); i++) {
                    String name = brands.getJSONObject(i).getString("name");
                    String letter = norm(name).substring(0, 1).toUpperCase();
                    groups.computeIfAbsent(letter.matches("[A-Z]") ? letter : "#", k -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER)).add(name);
                }
                JSONArray out = new JSONArray();
                for (Map.Entry<String, TreeSet<String>> e : groups.entrySet()) out.put(new JSONObject().put("name", e.getKey()).put("brands", new JSONArray(e.getValue())));
                return out;
            }
            case "/rating/getListByProduct":
                return ratings(b);
            case "/rating/addRating": {
                JSONObject me = me(s, true);
                int rate = b.optInt("rate");
                if (!products.containsKey(b.optInt("productId"))) throw new Fail("Produto não encontrado");
                if (rate < 1 || rate > 5) throw new Fail("Escolha uma nota de 1 a 5.");
                if (b.optString("comment").trim().isEmpty()) throw new Fail("Escreva o seu comentário.");
                JSONArray ratings = data.getJSONArray("ratings");
                for (int i = 0; i < ratings.length(); i++) {
                    JSONObject r = ratings.getJSONObject(i);
                    if (r.getInt("productId") == b.optInt("productId") && r.getInt("clientId") == me.getInt("id")) throw new Fail("Você já avaliou este produto.");
                }
                // A new rating is shown only when settings.autoApproveRatings is true. Otherwise
                // it stays unapproved for good, since no call here approves ratings, and
                // approvedRatings leaves it out of every listing and count.
                ratings.put(new JSONObject().put("id", nextId(ratings)).put("productId", b.optInt("productId")).put("clientId", me.getInt("id"))
                        .put("rate", rate).put("comment", b.optString("comment").trim()).put("publishDate", LocalDate.now().format(BR_DATE))
                        .put("approved", data.getJSONObject("settings").optBoolean("autoApproveRatings")));
                return new JSONObject();
            }

            // ---- cart
            case "/shoppingCart/add": {
                int id = b.optInt("id"), quantity = Math.max(1, b.optInt("quantity", 1));
                boolean instance = b.optBoolean("isInstance");
                JSONObject p = instance ? valueOwner.get(id) : products.get(id);
                if (p == null) throw new Fail("Produto não encontrado");
                if (!instance && p.has("variations")) throw new Fail("Escolha uma variação");
                int stock = instance ? values.get(id).optInt("stock") : stock(p);
                if (stock <= 0) throw new Fail("Produto indisponível");
                int[] line = s.cart.get(id);
                quantity = Math.max(quantity, line == null ? 0 : line[1]);
                if (quantity > stock) throw new Fail("Quantidade indisponível em estoque");
                s.cart.put(id, new int[]{instance ? 1 : 0, quantity});
                return new JSONObject();
            }
            case "/shoppingCart/get": {
                JSONArray out = new JSONArray();
                for (Map.Entry<Integer, int[]> e : s.cart.entrySet()) {
                    out.put(new JSONObject().put("product", lineProduct(e.getKey(), e.getValue()[0] == 1, s)).put("quantity", e.getValue()[1]));
                }
                return out;
            }
            case "/shoppingCart/updateItem": {
                int[] line = s.cart.get(b.optInt("id"));
                if (line == null) throw new Fail("Produto não está no carrinho");
                int quantity = b.optInt("quantity");
                if (quantity < 1 || quantity > lineStock(b.optInt("id"), line[0] == 1)) throw new Fail("Quantidade indisponível em estoque");
                line[1] = quantity;
                return new JSONObject();
            }
            case "/shoppingCart/deleteItem":
                s.cart.remove(b.optInt("id"));
                return new JSONObject();
            case "/shoppingCart/syncValues":
                if (b.has("useClubePoints")) s.useClubePoints = b.optBoolean("useClubePoints");
                if (b.has("coupon")) s.coupon = b.optString("coupon").trim();
                if (b.has("chosenInstallment")) s.chosenInstallment = b.optInt("chosenInstallment", 1);
                return values(s);
            case "/shoppingCart/calculateShippingTax": {
                String cep = cepDigits(b.optString("cep"));
                if (cep == null) throw new Fail(400, "CEP inválido", new JSONObject());
                s.cep = cep;
                JSONObject v = values(s);
                // Freight depends only on the CEP's first digit, which indexes cepRegions, and on
                // the free-shipping rules in values. The product's size field plays no part.
                double value = s.cart.isEmpty() ? data.getJSONArray("cepRegions").getJSONObject(cep.charAt(0) - '0').getDouble("tax") : v.getDouble("shippingTax");
                return new JSONObject().put("value", value).put("mode", "Normal").put("leadTime", v.getString("shippingTime")).put("cep", cepMask(cep));
            }

            // ---- client
            case "/client/login": {
                JSONObject c = clientBy("email", b.optString("email"));
                if (c == null || !c.getString("password").equals(b.optString("senha"))) throw new Fail("E-mail ou senha inválidos.");
                s.clientId = c.getInt("id");
                return clientJson(c, true);
            }
            case "/client/facebookLogin": {
                JSONObject c = b.optString("id").isEmpty() ? null : clientBy("facebook", b.optString("id"));
                if (c == null && !b.optString("email").isEmpty()) {
                    c = clientBy("email", b.optString("email"));
                    if (c != null) c.put("facebook", b.optString("id"));
                }
                if (c == null) throw new Fail("Cadastro não encontrado. Complete o seu cadastro.");
                s.clientId = c.getInt("id");
                return clientJson(c, true);
            }
            case "/client/logout":
                s.clientId = null;
                return new JSONObject();
            case "/client/signup": {
                String email = b.optString("email").trim(), cpf = b.optString("documento1").replaceAll("\\D", "");
                if (b.optString("nome1").trim().isEmpty() || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("Preencha o nome e um e-mail válido.");
                if (b.optString("senha").length() < 6) throw new Fail("A senha deve ter pelo menos 6 caracteres.");
                if (clientBy("email", email) != null) throw new Fail("E-mail já cadastrado.");
                JSONArray clients = data.getJSONArray("clients");
                for (int i = 0; i < clients.length() && !cpf.isEmpty(); i++) {
                    if (clients.getJSONObject(i).optString("documento1").replaceAll("\\D", "").equals(cpf)) throw new Fail("CPF já cadastrado.");
                }
                JSONObject c = new JSONObject().put("id", nextId(clients)).put("email", email).put("password", b.optString("senha"))
                        .put("nome1", b.optString("nome1").trim()).put("nome2", b.optString("nome2").trim()).put("nome_publico", "")
                        .put("documento1", b.optString("documento1")).put("data_nascimento", b.optString("data_nascimento"))
                        .put("sexo", b.optString("sexo", "m")).put("telefone", "").put("celular", "").put("exibir_idade", false)
                        .put("ranking", 0).put("photo", "").put("facebook", b.optString("facebook")).put("clubSubscriber", false)
                        .put("clubBalance", 0).put("cards", new JSONArray()).put("wishlist", new JSONArray());
                clients.put(c);
                s.clientId = c.getInt("id");
                return clientJson(c, true);
            }
            case "/client/get": {
                JSONObject me = me(s, true), out = clientJson(me, true);
                for (String key : new String[]{"data_nascimento", "telefone", "celular", "sexo", "documento1"}) out.put(key, me.optString(key));
                return out;
            }
            case "/client/update": {
                JSONObject me = me(s, true);
                JSONObject other = clientBy("email", b.optString("email", me.getString("email")));
                if (other != null && other != me) throw new Fail("E-mail já cadastrado.");
                for (String key : new String[]{"nome1", "nome2", "email", "data_nascimento", "telefone", "celular", "nome_publico"}) {
                    if (b.has(key)) me.put(key, b.optString(key).trim());
                }
                if (b.has("exibir_idade")) me.put("exibir_idade", b.optBoolean("exibir_idade"));
                return clientJson(me, true);
            }
            case "/client/editPassword": {
                JSONObject me = me(s, true);
                if (!me.getString("password").equals(b.optString("currentPassword"))) throw new Fail("Senha atual incorreta.");
                if (b.optString("password").length() < 6) throw new Fail("A senha deve ter pelo menos 6 caracteres.");
                me.put("password", b.optString("password"));
                return new JSONObject();
            }
            case "/client/requestPasswordReset": {
                JSONObject c = clientBy("email", b.optString("email"));
                if (c == null) throw new Fail("E-mail não cadastrado.");
                String token = Long.toString(Math.abs(RANDOM.nextLong()), 36).substring(0, 8).toUpperCase();
                resetTokens.put(token, new Object[]{c.getInt("id"), System.currentTimeMillis() + 24 * 3600 * 1000L});
                // No e-mail leaves the server. The message with the code is kept in mails and
                // printed, even though the reply says one was sent, so the code must be read from
                // mails() or the log.
                String mail = "Para: " + c.getString("email") + " | Redefinição de senha | Código: " + token;
                mails.add(mail);
                System.out.println("[stub] e-mail " + mail);
                return new Reply("Enviamos um e-mail com as instruções para redefinir a sua senha.", new JSONObject());
            }
            case "/client/validatePasswordResetToken":
                return new JSONObject().put("email", clientById(tokenClient(b.optString("token"))).getString("email"));
            case "/client/resetPassword": {
                JSONObject c = clientById(tokenClient(b.optString("token")));
                if (b.optString("password").length() < 6) throw new Fail("A senha deve ter pelo menos 6 caracteres.");
                c.put("password", b.optString("password"));
                resetTokens.remove(b.optString("token").trim().toUpperCase());
                return new JSONObject();
            }
            case "/client/getProfile": {
                JSONObject c = clientById(b.optInt("id"));
                if (c == null) throw new Fail("Cliente não encontrado");
                List<JSONObject> mine = approvedRatings(r -> r.getInt("clientId") == c.getInt("id"));
                mine.sort(Comparator.comparing((JSONObject r) -> -r.optInt("id")));
                JSONArray comments = new JSONArray();
                for (JSONObject r : slice(mine, b.optInt("offset"), b.optInt("limit", 20))) {
                    JSONObject p = products.get(r.getInt("productId"));
                    comments.put(commentJson(r).put("product", p == null ? new JSONObject().put("name", "").put("images", new JSONArray()) : productJson(p, s)));
                }
                return new JSONObject().put("client", clientJson(c, false)).put("comments", comments);
            }
            case "/client/getLastAddress": {
                JSONObject me = me(s, true), last = me.optJSONObject("lastAddress");
                String cep = b.optString("cep").trim();
                JSONObject address;
                if (cep.isEmpty()) {
                    if (last == null) throw new Fail("Nenhum endereço cadastrado.");
                    address = addressJson(last);
                } else if (cepDigits(cep) == null) {
                    throw new Fail("CEP inválido");
                } else if (last != null && cepDigits(cep).equals(cepDigits(last.optString("postalCode")))) {
                    address = addressJson(last);
                } else {
                    address = addressJson(cepLookup(cepDigits(cep))).put("contactName", me.optString("nome1") + " " + me.optString("nome2"));
                }
                return address.put("clientPhone", me.optString("telefone")).put("clientMobile", me.optString("celular"));
            }
            case "/client/getCheckoutPaymentInfo": {
                JSONObject me = me(s, false);
                return new JSONObject().put("is_clube_da_mens_subscriber", me.optBoolean("clubSubscriber"))
                        .put("clube_balance", me.optDouble("clubBalance", 0)).put("cards", me.getJSONArray("cards"));
            }
            case "/client/getCards":
                return me(s, false).getJSONArray("cards");
            case "/client/deleteCard": {
                JSONObject me = me(s, false);
                JSONArray cards = me.getJSONArray("cards");
                for (int i = 0; i < cards.length(); i++) {
                    if (cards.getJSONObject(i).getInt("id") == b.optInt("cardId")) {
                        if (cards.getJSONObject(i).optBoolean("isClubeDaMensCard")) me.put("clubSubscriber", false);
                        cards.remove(i);
                        return new JSONObject();
                    }
                }
                throw new Fail(404, "Cartão não encontrado", new JSONObject());
            }
            case "/client/getWishlist": {
                JSONArray ids = me(s, false).getJSONArray("wishlist");
                List<JSONObject> list = new ArrayList<>();
                for (int i = 0; i < ids.length(); i++) if (products.containsKey(ids.getInt(i))) list.add(products.get(ids.getInt(i)));
                return new JSONObject().put("products", productArray(slice(list, b.optInt("offset"), b.optInt("limit", 24)), s));
            }
            case "/wishlist/add":
            case "/wishlist/delete": {
                JSONArray ids = me(s, false).getJSONArray("wishlist");
                int id = b.optInt("productId");
                if (!products.containsKey(id)) throw new Fail(404, "Produto não encontrado", new JSONObject());
                for (int i = ids.length() - 1; i >= 0; i--) if (ids.getInt(i) == id) ids.remove(i);
                if (path.endsWith("add")) ids.put(id);
                return new JSONObject();
            }

            // ---- orders
            case "/checkout/checkout":
                return checkout(b, s);
            case "/order/clientList": {
                JSONObject me = me(s, false);
                List<JSONObject> mine = new ArrayList<>();
                JSONArray orders = data.getJSONArray("orders");
                for (int i = 0; i < orders.length(); i++) if (orders.getJSONObject(i).getInt("clientId") == me.getInt("id")) mine.add(orders.getJSONObject(i));
                mine.sort(Comparator.comparing((JSONObject o) -> LocalDate.parse(o.optString("date"), BR_DATE)).reversed().thenComparing(o -> -o.optInt("id")));
                JSONArray out = new JSONArray();
                for (JSONObject o : slice(mine, b.optInt("offset"), b.optInt("limit", 20))) out.put(orderJson(o, s));
                return out;
            }
            case "/order/clientGet": {
                JSONObject me = me(s, false);
                JSONArray orders = data.getJSONArray("orders");
                for (int i = 0; i < orders.length(); i++) {
                    JSONObject o = orders.getJSONObject(i);
                    if (o.getInt("id") == b.optInt("orderId") && o.getInt("clientId") == me.getInt("id")) return orderJson(o, s);
                }
                throw new Fail(404, "Pedido não encontrado", new JSONObject());
            }
            default:
                throw new Fail(404, "Serviço não encontrado", new JSONObject());
        }
    }

    private JSONObject checkout(JSONObject b, Session s) throws JSONException {
        String method = "cartao_adyen".equals(b.optString("paymentMethod")) ? "cartao_adyen" : "boleto_adyen";
        JSONObject refused = new JSONObject().put("paymentStatus", false).put("paymentMethod", method);
        if (s.clientId == null) throw new Fail(200, LOGIN_MSG, refused);
        JSONObject me = me(s, true);
        if (s.cart.isEmpty()) throw new Fail(200, "Seu carrinho está vazio.", refused);
        for (Map.Entry<Integer, int[]> e : s.cart.entrySet()) {
            if (e.getValue()[1] > lineStock(e.getKey(), e.getValue()[0] == 1)) throw new Fail(200, "Um produto do carrinho não tem mais estoque.", refused);
        }
        if (b.has("coupon")) s.coupon = b.optString("coupon").trim();
        if (b.has("installments")) s.chosenInstallment = b.optInt("installments", 1);
        JSONObject v = values(s);
        JSONObject newCard = null;
        // No payment service is called. A stored card passes when its identifier matches one of
        // the client's cards. A new card passes when it has 13 to 19 digits, a valid Luhn check
        // digit and a month not yet past. CVV, holder name and funds are never checked, so a card
        // that passes here could still be declined through Adyen.
        if (method.equals("cartao_adyen")) {
            if (b.optBoolean("useStoredCard")) {
                JSONObject card = null;
                JSONArray cards = me.getJSONArray("cards");
                for (int i = 0; i < cards.length(); i++) if (cards.getJSONObject(i).optString("identifier").equals(b.optString("creditCardAdyenIdentifier"))) card = cards.getJSONObject(i);
                if (card == null) throw new Fail(200, "Pagamento recusado", refused);
            } else {
                String number = b.optString("newCreditCardNumber").replaceAll("[\\s.-]", "");
                int month = parseInt(b.optString("newCreditCardMonth")), year = parseInt(b.optString("newCreditCardYear"));
                year = year < 100 ? 2000 + year : year;
                LocalDate now = LocalDate.now();
                boolean expired = month < 1 || month > 12 || year < now.getYear() || (year == now.getYear() && month < now.getMonthValue());
                if (!number.matches("\\d{13,19}") || !luhn(number) || expired) throw new Fail(200, "Pagamento recusado", refused);
                if (b.optBoolean("newCreditCardSave")) {
                    int id = 1;
                    JSONArray clients = data.getJSONArray("clients");
                    for (int i = 0; i < clients.length(); i++) id = Math.max(id, nextId(clients.getJSONObject(i).getJSONArray("cards")));
                    // The saved card's identifier is "tok_" plus its id, not a reference issued by
                    // Adyen, so it only matches this server's own useStoredCard lookup.
                    newCard = new JSONObject().put("id", id).put("lastDigits", number.substring(number.length() - 4))
                            .put("name", b.optString("newCreditCardName").trim().toUpperCase()).put("month", String.valueOf(month))
                            .put("year", String.valueOf(year)).put("flag", b.optString("newCreditCardType")).put("identifier", "tok_" + id)
                            .put("isClubeDaMensCard", false);
                }
            }
        }
        JSONArray orders = data.getJSONArray("orders"), items = new JSONArray();
        for (Map.Entry<Integer, int[]> e : s.cart.entrySet()) {
            boolean instance = e.getValue()[0] == 1;
            JSONObject p = instance ? valueOwner.get(e.getKey()) : products.get(e.getKey());
            JSONObject stocked = instance ? values.get(e.getKey()) : p;
            stocked.put("stock", stocked.optInt("stock") - e.getValue()[1]);
            JSONObject item = new JSONObject().put("productId", p.getInt("id")).put("quantity", e.getValue()[1]).put("price", p.getDouble("price"));
            items.put(instance ? item.put("valueId", e.getKey()) : item);
        }
        if (v.getString("discountType").equals("pontos_mens")) me.put("clubBalance", v.getDouble("remainingClubeBalance"));
        if (newCard != null) me.getJSONArray("cards").put(newCard);
        JSONObject delivery = new JSONObject();
        for (String key : new String[]{"address", "number", "extra", "neighborhood", "city", "state", "postalCode", "contactName"}) {
            delivery.put(key, b.optString("delivery" + Character.toUpperCase(key.charAt(0)) + key.substring(1)));
        }
        me.put("lastAddress", delivery);
        int id = nextId(orders);
        // An order's status is set here once and never changes afterwards. Card orders are
        // approved at once, boleto orders stay awaiting payment, and trackingCode stays empty
        // unless the data file gives one, as no code here updates either field.
        JSONObject order = new JSONObject().put("id", id).put("number", String.valueOf(100000 + id)).put("clientId", me.getInt("id"))
                .put("date", LocalDate.now().format(BR_DATE)).put("status", method.equals("cartao_adyen") ? "Pagamento aprovado" : "Aguardando pagamento")
                .put("paymentMethod", method.equals("cartao_adyen") ? "Cartão de crédito" : "Boleto bancário")
                .put("installments", v.getInt("chosenInstallmentNum")).put("subtotal", v.getDouble("subTotal")).put("shippingTax", v.getDouble("shippingTax"))
                .put("discount", v.getDouble("discount")).put("total", v.getDouble("total")).put("shippingTime", v.getString("shippingTime"))
                .put("trackingCode", "").put("deliveryAddress", delivery).put("items", items);
        orders.put(order);
        s.cart.clear();
        s.coupon = "";
        s.useClubePoints = false;
        s.chosenInstallment = 1;
        JSONObject o = orderJson(order, s);
        return new JSONObject().put("paymentStatus", true).put("paymentMethod", method).put("order", new JSONObject().put("id", id)
                .put("number", o.getString("number")).put("shippingTime", o.getString("shippingTime")).put("boletoUrl", o.getString("boletoLink")));
    }

    // ---------------------------------------------------------------- lists

    private List<JSONObject> scopeOfCategory(String name) {
        List<JSONObject> scope = new ArrayList<>();
        for (JSONObject p : products.values()) {
            for (String c : categoryPath.get(p.optInt("categoryId"))) if (norm(c).equals(norm(name))) scope.add(p);
        }
        return scope;
    }

    private JSONObject page(List<JSONObject> scope, JSONObject b, Session s) throws JSONException {
        TreeSet<String> brands = new TreeSet<>(String.CASE_INSENSITIVE_ORDER), categories = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        double priceMin = Double.MAX_VALUE, priceMax = 0;
        int discountMin = Integer.MAX_VALUE, discountMax = 0;
        for (JSONObject p : scope) {
            brands.add(brand(p).getString("name"));
            List<String> path = categoryPath.get(p.getInt("categoryId"));
            categories.add(path.get(path.size() - 1));
            priceMin = Math.min(priceMin, p.getDouble("price"));
            priceMax = Math.max(priceMax, p.getDouble("price"));
            discountMin = Math.min(discountMin, discount(p));
            discountMax = Math.max(discountMax, discount(p));
        }
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject p : scope) if (matches(p, b)) list.add(p);
        list = sorted(list, b.optString("sort"));
        JSONArray brandNames = new JSONArray(), categoryNames = new JSONArray();
        for (String name : brands) brandNames.put(new JSONObject().put("name", name));
        for (String name : categories) categoryNames.put(new JSONObject().put("name", name));
        return new JSONObject().put("products", productArray(slice(list, b.optInt("offset"), b.optInt("limit", 24)), s))
                .put("brands", brandNames).put("categories", categoryNames)
                .put("priceMin", scope.isEmpty() ? 0 : (int) Math.floor(priceMin)).put("priceMax", (int) Math.ceil(priceMax))
                .put("discountMin", scope.isEmpty() ? 0 : discountMin).put("discountMax", discountMax).put("total", list.size());
    }

    private boolean matches(JSONObject p, JSONObject b) throws JSONException {
        if (b.has("brand") && !norm(brand(p).getString("name")).equals(norm(b.optString("brand")))) return false;
        if (b.has("category")) {
            boolean in = false;
            for (String c : categoryPath.get(p.getInt("categoryId"))) in |= norm(c).equals(norm(b.optString("category")));
            if (!in) return false;
        }
        for (Iterator<String> it = b.keys(); it.hasNext(); ) {
            String key = it.next();
            if (key.length() <= 3 || !(key.endsWith("Min") || key.endsWith("Max"))) continue;
            String slug = key.substring(0, key.length() - 3);
            double bound = b.optDouble(key, Double.NaN), value;
            if (Double.isNaN(bound)) continue;
            if (slug.equals("price")) {
                value = p.getDouble("price");
            } else if (slug.equals("discount")) {
                value = discount(p);
            } else {
                value = Double.NaN;
                JSONArray attributes = p.optJSONArray("attributes");
                for (int i = 0; attributes != null && i < attributes.length(); i++) {
                    if (attributes.getJSONObject(i).optString("slug").equals(slug)) value = attributes.getJSONObject(i).optDouble("value");
                }
                if (Double.isNaN(value)) return false;
            }
            if (key.endsWith("Min") ? value < bound - 1e-9 : value > bound + 1e-9) return false;
        }
        return true;
    }

    private List<JSONObject> sorted(List<JSONObject> list, String sort) {
        Comparator<JSONObject> byId = Comparator.comparing(p -> p.optInt("id"));
        Comparator<JSONObject> order;
        switch (sort) {
            case "Preço: Menor - Maior": order = Comparator.comparing(p -> p.optDouble("price")); break;
            case "Preço: Maior - Menor": order = Comparator.comparing((JSONObject p) -> p.optDouble("price")).reversed(); break;
            case "Nome: A - Z": order = Comparator.comparing(p -> norm(p.optString("name"))); break;
            case "Nome: Z - A": order = Comparator.comparing((JSONObject p) -> norm(p.optString("name"))).reversed(); break;
            case "Desconto: Menor - Maior": order = Comparator.comparing(this::discount); break;
            case "Desconto: Maior - Menor": order = Comparator.comparing(this::discount).reversed(); break;
            case "newest": order = Comparator.comparing((JSONObject p) -> p.optString("createdAt")).reversed(); break;
            default:
                order = Comparator.comparing((JSONObject p) -> !p.optBoolean("featured"))
                        .thenComparing(Comparator.comparing((JSONObject p) -> p.optString("createdAt")).reversed());
        }
        List<JSONObject> out = new ArrayList<>(list);
        out.sort(order.thenComparing(byId));
        return out;
    }

    private static <T> List<T> slice(List<T> list, int offset, int limit) {
        int from = Math.max(0, Math.min(offset, list.size()));
        return list.subList(from, Math.max(from, Math.min(list.size(), from + Math.max(0, limit))));
    }

    private JSONArray productArray(List<JSONObject> list, Session s) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject p : list) out.put(productJson(p, s));
        return out;
    }

    // ---------------------------------------------------------------- objects

    private JSONObject productJson(JSONObject p, Session s) throws JSONException {
        int id = p.getInt("id");
        double price = p.getDouble("price");
        int installments = installments(price);
        List<JSONObject> rated = approvedRatings(r -> r.getInt("productId") == id);
        double sum = 0;
        for (JSONObject r : rated) sum += r.getInt("rate");
        JSONArray images = new JSONArray(), keys = p.getJSONArray("images");
        for (int i = 0; i < keys.length(); i++) {
            images.put(new JSONObject().put("id", id * 10 + i).put("url", img(keys.getString(i), "")).put("url88", img(keys.getString(i), "_88"))
                    .put("url370", img(keys.getString(i), "_370")).put("featured", i == 0));
        }
        JSONArray instances = new JSONArray();
        JSONObject variations = p.optJSONObject("variations");
        if (variations != null) {
            JSONArray vs = new JSONArray();
            for (int i = 0; i < variations.getJSONArray("values").length(); i++) vs.put(valueJson(variations.getJSONArray("values").getJSONObject(i)));
            instances.put(new JSONObject().put("name", variations.getString("name")).put("values", vs));
        }
        JSONArray attributes = new JSONArray(), attrs = p.optJSONArray("attributes");
        for (int i = 0; attrs != null && i < attrs.length(); i++) {
            attributes.put(new JSONObject().put("slug", attrs.getJSONObject(i).getString("slug")).put("name", attrs.getJSONObject(i).getString("name"))
                    .put("value", attrs.getJSONObject(i).getInt("value")));
        }
        List<String> path = categoryPath.get(p.getInt("categoryId"));
        boolean onWishlist = false;
        JSONObject me = s.clientId == null ? null : clientById(s.clientId);
        for (int i = 0; me != null && i < me.getJSONArray("wishlist").length(); i++) onWishlist |= me.getJSONArray("wishlist").getInt(i) == id;
        return new JSONObject().put("id", id).put("idAlias", id).put("slug", p.optString("slug")).put("name", p.getString("name"))
                .put("description", p.optString("description")).put("price", price).put("oldPrice", p.optDouble("oldPrice", 0))
                .put("size", p.optString("size")).put("freeShipping", p.optBoolean("freeShipping")).put("stockAmount", stock(p))
                .put("rateAverage", rated.isEmpty() ? 0 : money(sum / rated.size())).put("rateTotal", rated.size())
                .put("installmentNum", installments).put("installmentValue", money(price / installments))
                .put("featured", p.optBoolean("featured")).put("on_users_wishlist", onWishlist)
                .put("categoryName", path.get(path.size() - 1)).put("categoryNames", new JSONArray(path)).put("images", images)
                .put("hasInstances", variations != null).put("instances", instances)
                .put("features", p.has("features") ? p.getJSONArray("features") : new JSONArray()).put("attributes", attributes)
                .put("brand", brandJson(brand(p)));
    }

    private static JSONObject valueJson(JSONObject v) throws JSONException {
        return new JSONObject().put("id", v.getInt("id")).put("value", v.getString("value")).put("stockAmount", v.optInt("stock"))
                .put("soldOut", v.optInt("stock") <= 0).put("extra", v.optString("extra"));
    }

    /** A cart or order line: the product, or for a variation the product narrowed to the chosen value (id = value id). */
    private JSONObject lineProduct(int id, boolean instance, Session s) throws JSONException {
        if (!instance) return productJson(products.get(id), s);
        JSONObject p = productJson(valueOwner.get(id), s), v = values.get(id);
        return p.put("id", id).put("stockAmount", v.optInt("stock"))
                .put("instances", new JSONArray().put(new JSONObject().put("name", valueOwner.get(id).getJSONObject("variations").getString("name"))
                        .put("values", new JSONArray().put(valueJson(v)))));
    }

    private int lineStock(int id, boolean instance) {
        return instance ? values.get(id).optInt("stock") : stock(products.get(id));
    }

    private int stock(JSONObject p) {
        JSONObject variations = p.optJSONObject("variations");
        if (variations == null) return p.optInt("stock");
        int total = 0;
        for (int i = 0; i < variations.optJSONArray("values").length(); i++) total += variations.optJSONArray("values").optJSONObject(i).optInt("stock");
        return total;
    }

    private int discount(JSONObject p) {
        double old = p.optDouble("oldPrice", 0);
        return old <= 0 ? 0 : (int) Math.floor((1 - p.optDouble("price") / old) * 100 + 1e-9);
    }

    private JSONObject brand(JSONObject p) throws JSONException {
        JSONArray brands = data.getJSONArray("brands");
        for (int i = 0; i < brands.length(); i++) if (brands.getJSONObject(i).getInt("id") == p.getInt("brandId")) return brands.getJSONObject(i);
        throw new JSONException("no brand " + p.opt("brandId"));
    }

    private JSONObject brandJson(JSONObject br) throws JSONException {
        return new JSONObject().put("id", br.getInt("id")).put("name", br.getString("name")).put("logo", img(br.optString("logo"), ""));
    }

    private JSONObject ratings(JSONObject b) throws JSONException {
        int productId = b.optInt("productId");
        List<JSONObject> list = approvedRatings(r -> r.getInt("productId") == productId);
        JSONArray rates = new JSONArray();
        for (int value = 5; value >= 1; value--) {
            int count = 0;
            for (JSONObject r : list) if (r.getInt("rate") == value) count++;
            rates.put(new JSONObject().put("value", value).put("percent", list.isEmpty() ? 0 : Math.round(count * 100f / list.size())));
        }
        if (b.optBoolean("topComments")) {
            list.sort(Comparator.comparing((JSONObject r) -> -r.optInt("rate")).thenComparing(r -> -clientById(r.optInt("clientId")).optInt("ranking")).thenComparing(r -> -r.optInt("id")));
        } else {
            list.sort(Comparator.comparing((JSONObject r) -> -r.optInt("id")));
        }
        JSONArray comments = new JSONArray();
        for (JSONObject r : slice(list, b.optInt("start"), b.optInt("limit", 10))) comments.put(commentJson(r));
        return new JSONObject().put("rates", rates).put("comments", comments);
    }

    private JSONObject commentJson(JSONObject r) throws JSONException {
        JSONObject c = clientById(r.getInt("clientId"));
        JSONObject comment = new JSONObject().put("id", r.getInt("id"))
                .put("user", new JSONObject().put("id", c.getInt("id")).put("name", c.optString("nome1") + " " + c.optString("nome2")).put("src_70", img(c.optString("photo"), "_70")))
                .put("rate", r.getInt("rate")).put("publishDate", r.getString("publishDate")).put("comment", r.getString("comment"));
        return c.optString("nome_publico").isEmpty() ? comment : comment.put("userPublicName", c.getString("nome_publico"));
    }

    interface Test {
        boolean ok(JSONObject o) throws JSONException;
    }

    private List<JSONObject> approvedRatings(Test test) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray ratings = data.getJSONArray("ratings");
        for (int i = 0; i < ratings.length(); i++) {
            if (ratings.getJSONObject(i).optBoolean("approved") && test.ok(ratings.getJSONObject(i))) out.add(ratings.getJSONObject(i));
        }
        return out;
    }

    private JSONObject clientBy(String key, String value) throws JSONException {
        JSONArray clients = data.getJSONArray("clients");
        for (int i = 0; i < clients.length(); i++) {
            if (!value.trim().isEmpty() && clients.getJSONObject(i).optString(key).trim().equalsIgnoreCase(value.trim())) return clients.getJSONObject(i);
        }
        return null;
    }

    private JSONObject clientById(int id) {
        JSONArray clients = data.optJSONArray("clients");
        for (int i = 0; i < clients.length(); i++) if (clients.optJSONObject(i).optInt("id") == id) return clients.optJSONObject(i);
        return null;
    }

    /** The session's client; without one, the failure form: status 0 when the caller reads it, else HTTP 401. */
    private JSONObject me(Session s, boolean statusForm) {
        JSONObject c = s.clientId == null ? null : clientById(s.clientId);
        if (c == null) throw new Fail(statusForm ? 200 : 401, LOGIN_MSG, new JSONObject());
        return c;
    }

    private JSONObject clientJson(JSONObject c, boolean withEmail) throws JSONException {
        String name = (c.optString("nome1") + " " + c.optString("nome2")).trim();
        int age = 0;
        try {
            age = Period.between(LocalDate.parse(c.optString("data_nascimento"), BR_DATE), LocalDate.now()).getYears();
        } catch (RuntimeException ignored) {
            // no or loose birth date: age unknown
        }
        JSONObject out = new JSONObject().put("id", c.getInt("id")).put("nome1", c.optString("nome1")).put("nome2", c.optString("nome2"))
                .put("nome", name).put("name", name).put("ranking", c.optInt("ranking"))
                .put("is_clube_da_mens_subscriber", c.optBoolean("clubSubscriber")).put("src_70", img(c.optString("photo"), "_70"))
                .put("src_80", img(c.optString("photo"), "_80")).put("src_160", img(c.optString("photo"), "_160"))
                .put("facebook", c.optString("facebook")).put("gender", c.optString("sexo", "m"))
                .put("commentsTotal", approvedRatings(r -> r.getInt("clientId") == c.getInt("id")).size())
                .put("exibir_idade", c.optBoolean("exibir_idade")).put("idade", age);
        if (!c.optString("nome_publico").isEmpty()) out.put("nome_publico", c.getString("nome_publico"));
        return withEmail ? out.put("email", c.optString("email")) : out;
    }

    private int tokenClient(String token) {
        Object[] t = resetTokens.get(token.trim().toUpperCase());
        if (t == null || (Long) t[1] < System.currentTimeMillis()) throw new Fail("Código inválido ou expirado.");
        return (Integer) t[0];
    }

    private static JSONObject addressJson(JSONObject a) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : new String[]{"address", "number", "extra", "neighborhood", "city", "state", "postalCode", "contactName"}) out.put(key, a.optString(key));
        return out;
    }

    private JSONObject findOrder(String number) throws JSONException {
        JSONArray orders = data.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) if (orders.getJSONObject(i).getString("number").equals(number)) return orders.getJSONObject(i);
        return null;
    }

    private double orderSubtotal(JSONObject o) throws JSONException {
        double sum = 0;
        for (int i = 0; i < o.getJSONArray("items").length(); i++) sum += o.getJSONArray("items").getJSONObject(i).getDouble("price") * o.getJSONArray("items").getJSONObject(i).getInt("quantity");
        return money(sum);
    }

    private double orderTotal(JSONObject o) throws JSONException {
        return money(Math.max(0, orderSubtotal(o) + o.optDouble("shippingTax", 0) - o.optDouble("discount", 0)));
    }

    private JSONObject orderJson(JSONObject o, Session s) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = 0; i < o.getJSONArray("items").length(); i++) {
            JSONObject item = o.getJSONArray("items").getJSONObject(i);
            boolean instance = item.has("valueId");
            items.put(new JSONObject().put("product", lineProduct(instance ? item.getInt("valueId") : item.getInt("productId"), instance, s).put("id", item.getInt("productId")))
                    .put("quantity", item.getInt("quantity")).put("price", item.getDouble("price")));
        }
        JSONObject client = clientById(o.getInt("clientId"));
        JSONObject address = o.optJSONObject("deliveryAddress") != null ? o.getJSONObject("deliveryAddress") : client.optJSONObject("lastAddress");
        boolean boleto = o.optString("paymentMethod").startsWith("Boleto");
        String tracking = o.optString("trackingCode");
        JSONObject out = new JSONObject().put("id", o.getInt("id")).put("number", o.getString("number")).put("date", o.getString("date"))
                .put("status", o.getString("status")).put("trackingCode", tracking).put("trackingLink", tracking.isEmpty() ? "" : base() + "/rastreio/" + tracking)
                .put("total", orderTotal(o)).put("subtotal", orderSubtotal(o)).put("shippingTax", o.optDouble("shippingTax", 0))
                .put("discount", o.optDouble("discount", 0)).put("shippingTime", o.optString("shippingTime")).put("paymentMethod", o.optString("paymentMethod"))
                .put("installments", o.optInt("installments", 1)).put("boletoLink", boleto ? base() + "/boleto/" + o.getString("number") + ".pdf" : "")
                .put("orderItems", items);
        return address == null ? out : out.put("deliveryAddress", addressJson(address));
    }

    // ---------------------------------------------------------------- money, CEP

    private int installments(double total) throws JSONException {
        JSONObject settings = data.getJSONObject("settings");
        return Math.max(1, Math.min(settings.optInt("maxInstallments", 10), (int) Math.floor(total / settings.optDouble("minInstallment", 30))));
    }

    /** The cart's values with the session's choices (syncValues, checkout). */
    private JSONObject values(Session s) throws JSONException {
        double subTotal = 0;
        boolean allFree = true;
        for (Map.Entry<Integer, int[]> e : s.cart.entrySet()) {
            JSONObject p = e.getValue()[0] == 1 ? valueOwner.get(e.getKey()) : products.get(e.getKey());
            subTotal += p.getDouble("price") * e.getValue()[1];
            allFree &= p.optBoolean("freeShipping");
        }
        subTotal = money(subTotal);
        double shipping = 0;
        String time = "";
        if (!s.cep.isEmpty()) {
            JSONObject region = data.getJSONArray("cepRegions").getJSONObject(s.cep.charAt(0) - '0');
            time = region.getString("days");
            shipping = s.cart.isEmpty() || allFree || subTotal >= data.getJSONObject("settings").optDouble("freeShippingFrom", 199) ? 0 : region.getDouble("tax");
        }
        double discount = 0, remaining = 0;
        String type = "", coupon = "", couponMsg = "";
        JSONObject me = s.clientId == null ? null : clientById(s.clientId);
        // Coupons never run out or expire. Any key of coupons equal to the upper-cased code
        // applies on every checkout once the subtotal is above zero and reaches minSubtotal. The
        // "expirado" message only appears for codes absent from coupons or when the subtotal falls
        // short of that.
        JSONObject rule = data.getJSONObject("coupons").optJSONObject(s.coupon.toUpperCase());
        if (s.useClubePoints && me != null && me.optBoolean("clubSubscriber") && me.optDouble("clubBalance", 0) > 0) {
            discount = Math.min(me.getDouble("clubBalance"), subTotal + shipping);
            remaining = money(me.getDouble("clubBalance") - discount);
            type = "pontos_mens";
        } else if (rule != null && subTotal > 0 && subTotal >= rule.optDouble("minSubtotal", 0)) {
            discount = rule.has("percent") ? subTotal * rule.getDouble("percent") / 100 : Math.min(subTotal, rule.optDouble("fixed", 0));
            type = "cupom";
            coupon = s.coupon.toUpperCase();
        } else if (!s.coupon.isEmpty()) {
            couponMsg = "Cupom inválido ou expirado.";
            s.coupon = "";
        }
        discount = money(discount);
        double total = money(Math.max(0, subTotal + shipping - discount));
        int installments = installments(total);
        return new JSONObject().put("subTotal", subTotal).put("shippingTax", shipping).put("shippingTime", time).put("discount", discount)
                .put("discountType", type).put("coupon", coupon).put("couponMsg", couponMsg).put("remainingClubeBalance", remaining)
                .put("total", total).put("installmentNum", installments).put("installmentValue", money(total / installments))
                .put("chosenInstallmentNum", Math.max(1, Math.min(installments, s.chosenInstallment)));
    }

    /** 8 digits, or null when the CEP is not one. */
    private static String cepDigits(String cep) {
        String digits = cep.replaceAll("[\\s.-]", "");
        return digits.matches("\\d{8}") && !digits.equals("00000000") ? digits : null;
    }

    private static String cepMask(String digits) {
        return digits.substring(0, 5) + "-" + digits.substring(5);
    }

    /**
     * No postal database is consulted. A well-formed CEP absent from ceps still gets an address:
     * street "Rua" plus its first five digits, neighbourhood Centro, and the city and state of its
     * cepRegions entry. So any 8-digit CEP other than all zeros is accepted.
     */
    private JSONObject cepLookup(String digits) throws JSONException {
        JSONObject known = data.getJSONObject("ceps").optJSONObject(digits);
        JSONObject region = data.getJSONArray("cepRegions").getJSONObject(digits.charAt(0) - '0');
        JSONObject out = known != null ? new JSONObject(known.toString())
                : new JSONObject().put("address", "Rua " + digits.substring(0, 5)).put("neighborhood", "Centro")
                .put("city", region.getString("city")).put("state", region.getString("state"));
        return out.put("postalCode", cepMask(digits));
    }

    static boolean luhn(String digits) {
        int sum = 0;
        for (int i = digits.length() - 1, n = 0; i >= 0; i--, n++) {
            int d = digits.charAt(i) - '0';
            if (n % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int nextId(JSONArray list) {
        int max = 0;
        for (int i = 0; i < list.length(); i++) max = Math.max(max, list.optJSONObject(i).optInt("id"));
        return max + 1;
    }

    private static double money(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static String norm(String s) {
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase().trim();
    }

    // ---------------------------------------------------------------- files it serves

    /** Absolute URL of a placeholder image key ("" stays ""), e.g. p10 + _370 -> http://host/img/p10_370.png. */
    private String img(String key, String size) {
        return key.isEmpty() ? "" : base() + "/img/" + key + size + ".png";
    }

    /**
     * A placeholder: one solid circle, its colour from the name, on white; a banner ("ban...") is one
     * dark solid square, so the white title drawn over it stays readable. "_N" at the end gives the size.
     */
    private byte[] png(String name) throws IOException {
        byte[] cached = pngs.get(name);
        if (cached != null) return cached;
        Matcher m = Pattern.compile("^(.*?)(?:_(\\d{2,4}))?$").matcher(name);
        m.matches();
        int size = m.group(2) == null ? 480 : Math.min(1024, Integer.parseInt(m.group(2)));
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, size, size);
        boolean banner = m.group(1).startsWith("ban");
        g.setColor(Color.getHSBColor((float) (m.group(1).hashCode() * 0.618033988749895 % 1), 0.55f, banner ? 0.45f : 0.8f));
        if (banner) g.fillRect(0, 0, size, size);
        else g.fillOval(size / 8, size / 8, size * 3 / 4, size * 3 / 4);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        pngs.put(name, out.toByteArray());
        return out.toByteArray();
    }

    /** A one-page PDF with one line of (ASCII) text. */
    private static byte[] pdf(String text) {
        String stream = "BT /F1 14 Tf 40 780 Td (" + text + ") Tj ET";
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) sb.append(String.format("%010d 00000 n \n", offset));
        sb.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
