/*
 * Stand-in for the outside services the app talks to, served for real from one in-memory store:
 *  - the app's own server: every *.ashx endpoint the app calls (accounts, members, records, tags,
 *    feedback, message board, reports, VIP plans and orders, version), with the token recipes of SignUtils;
 *  - its SMS gateway: codes are printed to the log ("SMS <phone> <code>") and read back with GET /sms?phone=;
 *  - the Qiniu upload host: multipart form upload POSTed to "/", pictures then served under /pics/;
 *  - WeChat's OAuth API: GET /sns/oauth2/access_token and /sns/userinfo.
 * Purchases stay unpaid: only a test's own markPaid call (no HTTP route) marks an account paid.
 * JDK only (com.sun.net.httpserver). Start it by itself with
 *   java -cp target/classes server.StubServer PORT
 * (it prints its base URL, http://127.0.0.1:PORT/), or in-process: new StubServer(0).start(), baseUrl(), stop().
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Answers every request through one HttpServer context: handle() sorts by path after readParams()
 * has merged the query and the form or multipart body into one name-to-text map, and each *.ashx
 * name goes through endpoint() to a handler that returns a Map, which json() writes out. The store
 * fields are guarded by the StubServer monitor, because handler threads run in parallel. Handlers
 * refuse by throwing Refused. Almost every handler first rebuilds a token with sign() and compares
 * it with the request's token field. Upload tokens from MCUserUpdateStat let pictures be posted to
 * / and read back under /pics/.
 */
public class StubServer {
    /** The salt SignUtils prepends to every signed text. */
    private static final String SALT = "SIGN_SALT_PLACEHOLDER";
    /** First entry of MCGetTopicList's tag bar; a request with this tag means no tag filter. */
    public static final String ALL_TAGS_LABEL = "全部";
    /**
     * Records per page in MCGetTopicList and MCGetMessageList: page n covers indexes n*20 to
     * n*20+19.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Written into the scope of every upload token; the upload route never reads it back.
     */
    private static final String BUCKET = "mcloud-pictures";
    /**
     * The key under which the drawn logo is stored in uploads, so it is served as /pics/logo.png
     * like any upload.
     */
    private static final String LOGO_KEY = "logo.png";
    /**
     * Record dates and VIP end days are kept in this zero-padded form, which also sorts as text in
     * date order; topicList relies on that.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    /**
     * Alphabet for the 10 random characters that scramble inserts.
     */
    private static final String ALNUM = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private final HttpServer http;
    private final ExecutorService executor;
    /**
     * Shared by SMS codes, user secrets, the upload key, scramble and WeChat tokens; SecureRandom
     * may be used from several threads.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Gives the upload token its sign part only; upload accepts a token by looking it up in
     * uploadTokens, never by recomputing the HMAC.
     */
    private final byte[] uploadSecretKey = new byte[20];

    // The store: one per server process.
    private final Map<Integer, User> users = new LinkedHashMap<>();
    /**
     * Phone to its last unused code: a new request for the same phone replaces the old code, and
     * spendSmsCode removes a code once it matches.
     */
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<Integer, Member> members = new LinkedHashMap<>();
    private final Map<Integer, Topic> topics = new LinkedHashMap<>();
    private final Map<Integer, Post> advices = new LinkedHashMap<>();
    /**
     * Insertion order matters: messageList reads this map back to front to list the newest first.
     */
    private final Map<Integer, Post> messages = new LinkedHashMap<>();
    private final List<Map<String, String>> reports = new ArrayList<>();
    private final List<Map<String, String>> usageReports = new ArrayList<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    /**
     * Key to picture bytes, for uploads and the drawn logo alike; thumbnails are not stored, and
     * picture() maps their names back to the key.
     */
    private final Map<String, byte[]> uploads = new HashMap<>();
    /**
     * Every token issued, with its deadline in epoch seconds; entries are never removed, so an old
     * token fails on its deadline, not by being absent.
     */
    private final Map<String, Long> uploadTokens = new HashMap<>();
    /**
     * WeChat access token to the openid it was issued for, checked by /sns/userinfo.
     */
    private final Map<String, String> wxAccessTokens = new HashMap<>();
    private final List<Plan> plans = new ArrayList<>();
    /**
     * Id counters start at 1, so id 0, which intOf gives for a missing or bad field, never names a
     * stored record.
     */
    private int nextUserId = 1, nextMemberId = 1, nextTopicId = 1, nextPostId = 1, nextOrderNo = 1;
    /**
     * What MCGetVersion answers until setVersion changes it.
     */
    private int versionNum = 1;
    private String versionName = "1.0", versionDownUrl = "";
    private String[] versionExpression = new String[0];

    /**
     * One account: phone stays empty for a WeChat-only account and openId empty for a phone
     * account; paidUntil is epoch milliseconds, with 0 meaning never paid.
     */
    static class User {
        int id;
        String phone = "", pwd = "", secret = "", nickName = "", face = "", openId = "";
        long paidUntil;
        boolean boardAdmin;
    }

    /**
     * A patient kept by one user; birth fields are 0 when not given, and Age then goes out as 0.
     */
    static class Member {
        int id, userId, sex, height, weight, birthYear, birthMonth, birthDay;
        String name = "", phone = "", wxid = "", address = "", remark = "", face = "";
    }

    /**
     * One medical record of a user: tags holds at most three names and keys holds picture keys, or
     * whole outside URLs, in the order sent.
     */
    static class Topic {
        int id, userId, memberId;
        String memberName = "", summary = "", diagnose = "", remark = "", date = "";
        List<String> tags = new ArrayList<>();
        List<String> keys = new ArrayList<>();
    }

    /** A feedback entry or a board message (both go out as MsgBoardInfo). */
    static class Post {
        int id, userId;
        String clientName = "", content = "", postTime = "", replyContent = "", replyColor = "";
        /**
         * Kept but never sent back: the phone given with a feedback entry, or the client model and
         * brand of a board message.
         */
        Map<String, String> extra = new HashMap<>();
    }

    static class Order {
        /**
         * price is copied from the plan when the order is made.
         */
        String id, planId, payType, price;
        int userId;
        boolean paid;
    }

    static class Plan {
        /**
         * price and sale are decimal text, sent to the app exactly as written here.
         */
        String id, title, price, sale, vision, summary;
        int days;

        Plan(String id, String title, String price, String sale, String vision, String summary, int days) {
            this.id = id;
            this.title = title;
            this.price = price;
            this.sale = sale;
            this.vision = vision;
            this.summary = summary;
            this.days = days;
        }
    }

    /** A refused request: answered as {"code": 0, "des": message}. */
    static class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;

        /**
         * Thrown from any endpoint handler; endpoint() catches it and answers HTTP 200 with code
         * 0, so the app sees a refusal rather than an HTTP error.
         */
        Refused(String des) {
            super(des);
        }
    }

    public StubServer(int port) {
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // A cached pool lets several exchanges run at once, which is why every access to the store
        // is synchronized; the threads are daemons named stub-server.
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        // A single context for every path; handle() does its own routing.
        http.createContext("/", this::handle);
        // The key is filled before any upload token can be issued.
        random.nextBytes(uploadSecretKey);
        plans.add(new Plan("1", "Monthly VIP", "30.00", "45.00", "VIP", "30 days of unlimited records and pictures", 30));
        plans.add(new Plan("2", "Yearly VIP", "298.00", "540.00", "VIP", "365 days of unlimited records and pictures", 365));
        // drawLogo gives null when imaging fails; there is then no logo, and logoUrl answers an
        // empty string.
        byte[] logo = drawLogo();
        if (logo != null) {
            uploads.put(LOGO_KEY, logo);
        }
    }

    public void start() {
        // Nothing is served before start, though the constructor has already bound the port.
        http.start();
    }

    public void stop() {
        // stop(0) closes at once without waiting for open exchanges; shutdownNow then interrupts
        // any handler threads still running.
        http.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        // Ends with a slash; callers append paths such as pics/ or help.html directly.
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** Test only: the user is paid for `days` more days (counted from now, or from the current paid end). */
    public synchronized void markPaid(int userId, int days) {
        // An unknown id throws IllegalArgumentException rather than Refused.
        User u = knownUser(userId);
        // Worked example: an unpaid user (paidUntil 0) at time T gets T plus 30 days; a user
        // already paid until T plus 5 days gets T plus 35. The long literal keeps the product from
        // overflowing int, which would happen past 24 days.
        u.paidUntil = Math.max(System.currentTimeMillis(), u.paidUntil) + days * 86_400_000L;
    }

    /** Test only: a board admin sees ext 1 in MCGetMessageList and may delete messages. */
    public synchronized void setBoardAdmin(int userId, boolean admin) {
        knownUser(userId).boardAdmin = admin;
    }

    /** Test only: the newest version MCGetVersion answers. */
    public synchronized void setVersion(int versionNum, String versionName, String downUrl, String... expression) {
        this.versionNum = versionNum;
        this.versionName = versionName;
        this.versionDownUrl = downUrl;
        // Copied, so if the caller later changes its array, later answers stay the same.
        this.versionExpression = expression.clone();
    }

    /** Test only: the service answers the user's latest feedback; MCGetMyAdvice sends it as ReplyContent. */
    public synchronized void replyToAdvice(int userId, String reply, String color) {
        // Precondition: the user has sent feedback at least once. The last match wins, and that is
        // the newest, because advices keeps insertion order.
        Post latest = null;
        for (Post a : advices.values()) {
            if (a.userId == userId) {
                latest = a;
            }
        }
        latest.replyContent = reply;
        latest.replyColor = color;
    }

    /** Test only: the user reports received (MCUserReport), oldest first. */
    public synchronized List<Map<String, String>> reports() {
        // A copy of the list, so the caller can read it while requests keep adding; the report
        // maps inside are shared.
        return new ArrayList<>(reports);
    }

    /** The last SMS code sent to the phone and not yet used, or null. Also served as GET /sms?phone=. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    public static void main(String[] args) {
        // The port comes from the first argument, or 0 for any free port; the printed base URL
        // shows which one was chosen.
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.start();
        System.out.println(server.baseUrl());
    }

    private User knownUser(int userId) {
        User u = users.get(userId);
        if (u == null) {
            throw new IllegalArgumentException("no user " + userId);
        }
        return u;
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        // Only top-level *.ashx paths reach endpoint(); a null reply means an unknown name and
        // goes out as a JSON 404, and anything thrown becomes a 500 carrying the exception text.
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            readParams(ex, p, files);
            // lastIndexOf('/') == 0 means there is no folder: /MCValiUser.ashx passes, while
            // /api/MCValiUser.ashx falls through to the final 404.
            if (path.endsWith(".ashx") && path.lastIndexOf('/') == 0) {
                Map<String, Object> reply = endpoint(path.substring(1), p);
                if (reply == null) {
                    sendJson(ex, 404, obj("code", 0, "des", "unknown endpoint " + path));
                } else {
                    sendJson(ex, 200, reply);
                }
            } else if (path.equals("/") && "POST".equals(ex.getRequestMethod())) {
                upload(ex, p, files);
            } else if (path.startsWith("/pics/")) {
                // The name after /pics/ is looked up as a key; picture() also accepts its _320 and
                // _120 thumbnail forms.
                byte[] data = picture(path.substring("/pics/".length()));
                if (data == null) {
                    send(ex, 404, "text/plain; charset=utf-8", "no such picture".getBytes(StandardCharsets.UTF_8));
                } else {
                    // The content type is chosen by extension alone: .png as PNG, any other name
                    // as JPEG, whatever the bytes are.
                    send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", data);
                }
            } else if (path.equals("/sms")) {
                // A missing phone reads as empty, and setMobileCode never stores a code for an
                // empty phone, so the answer is then an empty code.
                String code = smsCode(get(p, "phone"));
                sendJson(ex, 200, obj("code", code == null ? "" : code));
            } else if (path.equals("/sns/oauth2/access_token")) {
                sendJson(ex, 200, wxAccessToken(p));
            } else if (path.equals("/sns/userinfo")) {
                sendJson(ex, 200, wxUserInfo(p));
            } else if (path.equals("/help.html")) {
                send(ex, 200, "text/html; charset=utf-8", HELP_PAGE.getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            // Closing in finally also ends exchanges where no response was sent.
            ex.close();
        }
    }

    /** Query string, then the body: form-urlencoded or multipart (text fields to p, file parts to files). */
    private static void readParams(HttpExchange ex, Map<String, String> p, Map<String, byte[]> files) throws IOException {
        // Query fields go in first, so a body field of the same name overwrites the query value.
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            parseForm(query, p);
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        // An empty body leaves only the query fields, whatever the Content-Type says.
        if (body.length == 0) {
            return;
        }
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            // The boundary may be quoted or bare and stops at a quote or a semicolon; a multipart
            // type with no boundary discards the body.
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (m.find()) {
                parseMultipart(body, m.group(1), p, files);
            }
        } else {
            // Any other or missing Content-Type is parsed as form-urlencoded, which is how the
            // app's Request sends POST bodies.
            parseForm(new String(body, StandardCharsets.UTF_8), p);
        }
    }

    private static void parseForm(String text, Map<String, String> p) {
        // The text is split on & and then at the first =; a pair with no = gets an empty value,
        // and a repeated name keeps its last value. URLDecoder turns + into a space, and a bad %
        // escape throws IllegalArgumentException, which handle answers with 500.
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // Walks from delimiter to delimiter: a part's headers run up to the first blank line and
        // its data up to the CRLF before the next delimiter. Parts with a filename go to files,
        // others to p as UTF-8 text, and a part with no name is skipped.
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            // Two dashes right after a delimiter mark the closing delimiter, which ends the walk.
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            // Skips the CRLF that follows the delimiter.
            start += 2;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, headerEnd, start);
            // A part with no later delimiter, or whose headers run past it, stops parsing; parts
            // read before it are kept.
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            // Data ends two bytes before the next delimiter, to drop its CRLF. The max keeps an
            // empty part from giving a negative range: with headersEnd + 4 = 100 and next = 101,
            // the range is 100 to 100, which is empty.
            byte[] data = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
            String name = headerAttribute(headers, "name");
            if (name != null) {
                // Any filename attribute makes a file part, even an empty filename="", since the
                // pattern allows an empty quoted value.
                if (headerAttribute(headers, "filename") != null) {
                    files.put(name, data);
                } else {
                    p.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerAttribute(String headers, String attribute) {
        // The attribute must follow ; or whitespace and be quoted, so name= does not match inside
        // filename=, where the character before it is e; unquoted values are not found.
        Matcher m = Pattern.compile("[;\\s]" + attribute + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        // Plain byte search from index from; -1 when the pattern is absent or from is past the
        // last possible start.
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // Length -1 tells HttpExchange that no body follows; otherwise the exact length is
        // announced, so the stream must get exactly that many bytes.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void sendJson(HttpExchange ex, int status, Object value) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json(value).getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ the app's endpoints

    private synchronized Map<String, Object> endpoint(String name, Map<String, String> p) {
        // Runs under the server lock, so handlers share the store without locking again; a Refused
        // from any handler becomes {code: 0, des}, and an unknown name returns null for handle's
        // 404.
        try {
            switch (name) {
                case "MCSetMobileCode.ashx": return setMobileCode(p);
                case "MCRegister.ashx": return register(p);
                case "MCUserPwdGet.ashx": return resetPassword(p);
                case "HMBindMobile.ashx": return bindMobile(p);
                case "MCValiUser.ashx": return login(p);
                case "XMRegisterWX.ashx": return registerWechat(p);
                case "MCUserPwdMod.ashx": return changePassword(p);
                case "MCUpdateUser.ashx": return updateUser(p);
                case "MCGetMeCount.ashx": return meCount(p);
                case "MCUserUpdateStat.ashx": return updateStat(p);
                case "MCGetUserStat.ashx": return userStat(p);
                case "MCGetMemberList.ashx": return memberList(p);
                case "MCGetMemberInfo.ashx": return memberInfo(p);
                case "MCAddMember.ashx": return saveMember(p, false);
                case "MCEditMember.ashx": return saveMember(p, true);
                case "MCDelMember.ashx": return deleteMember(p);
                case "MCGetTopicList.ashx": return topicList(p);
                case "MCGetTopicDetail.ashx": return topicDetail(p);
                case "MCAddTopic.ashx": return saveTopic(p, false);
                case "MCEditTopic.ashx": return saveTopic(p, true);
                case "MCDelTopic.ashx": return deleteTopic(p);
                case "MCGetTag.ashx": return tagList(p);
                case "MCAddUserAdvice.ashx": return addAdvice(p);
                case "MCGetMyAdvice.ashx": return myAdvice(p);
                case "MCGetMessageList.ashx": return messageList(p);
                case "MCAddMessage.ashx": return addMessage(p);
                case "MCDelMsgAdmin.ashx": return deleteMessage(p);
                case "MCUserReport.ashx": return userReport(p);
                case "MCGetVipItem.ashx": return vipItems(p);
                case "MCAddVipOrder.ashx": return addVipOrder(p);
                case "MCGetVersion.ashx": return version(p);
                default: return null;
            }
        } catch (Refused r) {
            return reply(0, r.getMessage());
        }
    }

    private Map<String, Object> setMobileCode(Map<String, String> p) {
        String phone = get(p, "phone");
        // The token is checked first, so a bad token is refused even for an empty phone; it is
        // digest(SALT + timestamp + phone + device id), the signWithPrefix recipe.
        checkToken(p, sign(get(p, "timestamp"), phone, imei(p)));
        if (phone.isEmpty()) {
            throw new Refused("Please enter a phone number");
        }
        // With otype 1 the phone must already be registered; any other otype sends a code to any
        // phone.
        if ("1".equals(get(p, "otype")) && userByPhone(phone) == null) {
            throw new Refused("This phone number is not registered");
        }
        // Six digits with leading zeros, so 4821 becomes 004821; it replaces any earlier unused
        // code for the phone.
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.put(phone, code);
        // Printed to the log instead of being sent; tests read it back through smsCode or GET
        // /sms.
        System.out.println("SMS " + phone + " " + code);
        return reply(1, "");
    }

    private Map<String, Object> register(Map<String, String> p) {
        String phone = get(p, "phone");
        checkToken(p, sign(get(p, "timestamp"), phone, imei(p)));
        // Checked before the code is spent, so a refused duplicate leaves the code usable.
        if (userByPhone(phone) != null) {
            throw new Refused("This phone number is already registered");
        }
        // Refuses a wrong or missing code and removes a matching one, so each code registers at
        // most one account.
        spendSmsCode(phone, get(p, "code"));
        User u = newUser();
        u.phone = phone;
        // The password is kept as sent; login compares it with the pwd field by plain equality.
        u.pwd = get(p, "pwd");
        u.nickName = phone;
        // ActionId is 1 for a newly made account, here and in registerWechat, and 2 for a login to
        // an existing one.
        return reply(1, "", userInfo(u, 1));
    }

    private Map<String, Object> resetPassword(Map<String, String> p) {
        String phone = get(p, "phone");
        // The token covers the timestamp, phone, code and new password in that order, with no
        // device id.
        checkToken(p, sign(get(p, "timestamp"), phone, get(p, "code"), get(p, "pwd")));
        User u = userByPhone(phone);
        if (u == null) {
            throw new Refused("This phone number is not registered");
        }
        spendSmsCode(phone, get(p, "code"));
        u.pwd = get(p, "pwd");
        return reply(1, "Your password has been reset");
    }

    private Map<String, Object> bindMobile(Map<String, String> p) {
        String phone = get(p, "phone");
        checkToken(p, sign(get(p, "timestamp"), phone, imei(p)));
        // The user comes from userid alone; the token covers the timestamp, phone and device id,
        // not the user secret.
        User u = users.get(intOf(get(p, "userid")));
        if (u == null) {
            throw new Refused("Unknown user");
        }
        User owner = userByPhone(phone);
        // Binding the user's own phone again is allowed; a phone owned by another account is
        // refused.
        if (owner != null && owner != u) {
            throw new Refused("This phone number belongs to another account");
        }
        spendSmsCode(phone, get(p, "code"));
        u.phone = phone;
        return reply(1, "");
    }

    private Map<String, Object> login(Map<String, String> p) {
        // The phone is URL-decoded a second time, and the token is checked against the decoded
        // number, so the app must sign the plain number.
        String phone = decoded(p, "phone");
        String pwd = get(p, "pwd");
        checkToken(p, sign(get(p, "timestamp"), phone, pwd));
        User u = userByPhone(phone);
        // An unknown phone and a wrong password get the same refusal.
        if (u == null || !u.pwd.equals(pwd)) {
            throw new Refused("Wrong phone number or password");
        }
        return reply(1, "", userInfo(u, 2));
    }

    private Map<String, Object> registerWechat(Map<String, String> p) {
        String openId = get(p, "openid");
        // The token covers the timestamp, openid and device id and is checked before the
        // empty-openid refusal.
        checkToken(p, sign(get(p, "timestamp"), openId, imei(p)));
        if (openId.isEmpty()) {
            throw new Refused("WeChat did not give an account id");
        }
        // An openid seen before logs in to the same account with ActionId 2; its nickname and
        // picture are then left as they were.
        for (User u : users.values()) {
            if (u.openId.equals(openId)) {
                return reply(1, "", userInfo(u, 2));
            }
        }
        User u = newUser();
        u.openId = openId;
        u.nickName = decoded(p, "nickname");
        // pictureKey keeps an outside avatar URL whole, and cuts one of this server's
        // .../pics/logo.png URLs down to the key logo.png.
        u.face = pictureKey(get(p, "headimgurl"));
        return reply(1, "", userInfo(u, 1));
    }

    private Map<String, Object> changePassword(Map<String, String> p) {
        // user() checks the user token first, so a wrong old password is reported only to a
        // correctly signed request.
        User u = user(p);
        if (!u.pwd.equals(get(p, "oldpwd"))) {
            throw new Refused("The old password is wrong");
        }
        u.pwd = get(p, "newpwd");
        return reply(1, "Your password has been changed, please log in again");
    }

    private Map<String, Object> updateUser(Map<String, String> p) {
        User u = user(p);
        // Only nickname and face are known keys, with the new value in value1; a face given as one
        // of this server's /pics/ URLs is stored as its key.
        String key = get(p, "key");
        if (key.equals("nickname")) {
            u.nickName = decoded(p, "value1");
        } else if (key.equals("face")) {
            u.face = pictureKey(get(p, "value1"));
        } else {
            throw new Refused("Unknown field " + key);
        }
        return reply(1, "");
    }

    private Map<String, Object> meCount(Map<String, String> p) {
        User u = user(p);
        // paid decides every VIP field at once: IsExpired 0, UserVip 1 and the end day when paid,
        // and the expiry texts otherwise.
        boolean paid = isPaid(u);
        return reply(1, "", obj("NickName", u.nickName, "PhoneNumber", u.phone, "Face", faceUrl(u.face),
                "IsExpired", paid ? 0 : 1, "ExpiredDes", paid ? "" : "Your free period has ended",
                "ShareUrl", baseUrl() + "help.html", "ShareTitle", "Medical record notebook",
                "ShareDes", "Keep your patients' records and pictures in one place",
                "SharePic", logoUrl(), "UserVip", paid ? 1 : 0, "UserVipEnd", paid ? paidEnd(u) : "",
                "BuyDes", paid ? "" : "Become a VIP to keep adding records", "Url1", "",
                "Url2", baseUrl() + "help.html"));
    }

    private Map<String, Object> updateStat(Map<String, String> p) {
        int userId = intOf(get(p, "userid"));
        // The signed tail is the device id, the literal 2, then versionid; for userid 7, secret
        // S3, device dev and versionid 12 the token is digest(SALT + timestamp + 7 + S3 + dev + 2
        // + 12).
        String tail = imei(p) + "2" + get(p, "versionid");
        // A userid of 0 or less, or none, signs without id and secret, the same rule
        // signWithUserSecret follows for such ids.
        if (userId > 0) {
            User u = users.get(userId);
            if (u == null) {
                throw new Refused("Unknown user");
            }
            checkToken(p, sign(get(p, "timestamp"), "" + userId, u.secret, tail));
        } else {
            checkToken(p, sign(get(p, "timestamp"), tail));
        }
        Map<String, String> report = new LinkedHashMap<>();
        for (String field : new String[]{"userid", "versionid", "actionid", "clientbrand", "clientmodel", "os", "imei"}) {
            report.put(field, get(p, field));
        }
        report.put("time", LocalDateTime.now().format(MINUTE));
        usageReports.add(report);
        // Each call issues a new upload token, valid for one hour.
        String token = issueUploadToken();
        // UpToken goes out with 10 random characters after its 10th, which the app's
        // getShortenedSetting removes again; UpUrl has no trailing slash, and uploads then POST to
        // the root.
        return reply(1, "", obj("PicPress", 60, "PicSize", 750, "UpToken", scramble(token),
                "UpUrl", "http://127.0.0.1:" + getPort()));
    }

    private Map<String, Object> userStat(Map<String, String> p) {
        User u = user(p);
        // Paid users get empty texts; unpaid users get the three texts of the expiry prompt.
        if (isPaid(u)) {
            return reply(1, "", obj("IsExpired", 0, "TitleDes", "", "ExpiredDes", "", "ButtonDes", ""));
        }
        return reply(1, "", obj("IsExpired", 1, "TitleDes", "Your free period has ended",
                "ExpiredDes", "Become a VIP to keep adding records and patients. Your saved records stay readable.",
                "ButtonDes", "Become a VIP"));
    }

    private Map<String, Object> memberList(Map<String, String> p) {
        User u = user(p);
        List<Object> list = new ArrayList<>();
        // Only this user's members, in creation order.
        for (Member m : members.values()) {
            if (m.userId == u.id) {
                list.add(memberInfo(m));
            }
        }
        return reply(1, "", list);
    }

    private Map<String, Object> memberInfo(Map<String, String> p) {
        // member() gives the same No such patient refusal for an unknown id and for another user's
        // id.
        return reply(1, "", memberInfo(member(user(p), get(p, "memberid"))));
    }

    private Map<String, Object> saveMember(Map<String, String> p, boolean edit) {
        User u = user(p);
        // An edit loads the member and checks its owner first; an add starts from a blank member
        // that is stored only once every field has been read.
        Member m = edit ? member(u, get(p, "memberid")) : new Member();
        // Every field is replaced, so any field missing from an edit is cleared: numbers to 0,
        // text to empty.
        m.name = decoded(p, "membername");
        m.birthYear = intOf(get(p, "birthyear"));
        m.birthMonth = intOf(get(p, "birthmonth"));
        m.birthDay = intOf(get(p, "birthday"));
        m.sex = intOf(get(p, "sex"));
        m.height = intOf(get(p, "height"));
        m.weight = intOf(get(p, "weight"));
        m.face = pictureKey(get(p, "face"));
        m.phone = get(p, "phone");
        m.wxid = decoded(p, "wxid");
        m.address = decoded(p, "address");
        m.remark = decoded(p, "remark");
        // The id and owner are given only now, so a refused add uses up no id.
        if (!edit) {
            m.id = nextMemberId++;
            m.userId = u.id;
            members.put(m.id, m);
        }
        return reply(1, "");
    }

    private Map<String, Object> deleteMember(Map<String, String> p) {
        // Only the member goes; its records stay, keep their memberId and then show the name saved
        // with them, through memberName's fallback.
        members.remove(member(user(p), get(p, "memberid")).id);
        return reply(1, "");
    }

    private Map<String, Object> topicList(Map<String, String> p) {
        User u = user(p);
        String tag = get(p, "tag");
        // The keyword is matched without regard to case, as a substring of the summary, diagnosis,
        // remark and member name.
        String key = get(p, "key").toLowerCase(Locale.ROOT);
        // A memberid of 0 or none means every member.
        int memberId = intOf(get(p, "memberid"));
        // Pages count from 0; a negative or non-number pagenum gives page 0.
        int page = Math.max(0, intOf(get(p, "pagenum")));
        List<Topic> found = new ArrayList<>();
        for (Topic t : topics.values()) {
            // An empty tag or the all-tags label keeps every record; any other tag must be on the
            // record exactly.
            if (t.userId != u.id || (memberId > 0 && t.memberId != memberId)
                    || (!tag.isEmpty() && !tag.equals(ALL_TAGS_LABEL) && !t.tags.contains(tag))) {
                continue;
            }
            String text = (t.summary + "\n" + t.diagnose + "\n" + t.remark + "\n" + memberName(t)).toLowerCase(Locale.ROOT);
            if (key.isEmpty() || text.contains(key)) {
                found.add(t);
            }
        }
        // reversed() turns the whole comparator around: the newest date first, and within one day
        // the higher id first, so two records of one day with ids 3 and 5 list as 5, then 3.
        found.sort(Comparator.comparing((Topic t) -> t.date).thenComparingInt(t -> t.id).reversed());
        List<Object> result = new ArrayList<>();
        // Page 1 covers found indexes 20 to 39; a page past the end gives an empty list.
        for (int i = page * PAGE_SIZE; i < Math.min(found.size(), (page + 1) * PAGE_SIZE); i++) {
            result.add(topicInfo(found.get(i)));
        }
        // tags rides beside result at the top level: the all-tags entry first, then this user's
        // tags in order of first use.
        List<Object> tags = new ArrayList<>();
        tags.add(obj("Tag", ALL_TAGS_LABEL));
        tags.addAll(tagInfos(u));
        Map<String, Object> reply = reply(1, "", result);
        reply.put("tags", tags);
        return reply;
    }

    private Map<String, Object> topicDetail(Map<String, String> p) {
        return reply(1, "", topicInfo(topic(user(p), get(p, "topicid"))));
    }

    private Map<String, Object> saveTopic(Map<String, String> p, boolean edit) {
        User u = user(p);
        Topic t = edit ? topic(u, get(p, "topicid")) : new Topic();
        // Unpadded y-M-d input is accepted and stored zero-padded, so month 3 and day 7 become 03
        // and 07; an empty date means today, and anything unparsable is refused before other
        // fields change.
        String date = get(p, "date");
        try {
            t.date = date.isEmpty() ? LocalDate.now().format(DAY)
                    : LocalDate.parse(date, DateTimeFormatter.ofPattern("y-M-d")).format(DAY);
        } catch (RuntimeException e) {
            throw new Refused("Bad date " + date);
        }
        t.summary = decoded(p, "summary");
        t.diagnose = decoded(p, "diagnose");
        t.remark = decoded(p, "remark");
        t.memberId = intOf(get(p, "memberid"));
        t.memberName = decoded(p, "membername");
        // Rebuilt from tag1 to tag3 with empty ones skipped, so a record holds at most three tags,
        // which topicInfo's three slots rely on.
        t.tags.clear();
        for (String field : new String[]{"tag1", "tag2", "tag3"}) {
            if (!get(p, field).isEmpty()) {
                t.tags.add(get(p, field));
            }
        }
        t.keys.clear();
        // key2 is a comma-separated list of picture keys or URLs; blank entries are skipped and
        // this server's /pics/ URLs are cut down to keys.
        for (String entry : get(p, "key2").split(",")) {
            if (!entry.trim().isEmpty()) {
                t.keys.add(pictureKey(entry.trim()));
            }
        }
        // As with members, a new record gets its id and owner only after every field has been
        // read.
        if (!edit) {
            t.id = nextTopicId++;
            t.userId = u.id;
            topics.put(t.id, t);
        }
        return reply(1, "");
    }

    private Map<String, Object> deleteTopic(Map<String, String> p) {
        // topic() refuses another user's record, so only its owner can delete it.
        topics.remove(topic(user(p), get(p, "topicid")).id);
        return reply(1, "");
    }

    private Map<String, Object> tagList(Map<String, String> p) {
        // This user's tags only, without the all-tags entry that MCGetTopicList puts first.
        return reply(1, "", tagInfos(user(p)));
    }

    private Map<String, Object> addAdvice(Map<String, String> p) {
        User u = user(p);
        // The content is URL-decoded a second time, and text that is only whitespace is refused.
        String content = decoded(p, "content");
        if (content.trim().isEmpty()) {
            throw new Refused("Please write your feedback");
        }
        Post a = newPost(u, content);
        a.extra.put("phone", get(p, "phone"));
        advices.put(a.id, a);
        return reply(1, "Thank you, your feedback has been received");
    }

    private Map<String, Object> myAdvice(Map<String, String> p) {
        User u = user(p);
        List<Object> list = new ArrayList<>();
        for (Post a : advices.values()) {
            if (a.userId == u.id) {
                // Inserting at 0 reverses insertion order, so the newest feedback comes first.
                list.add(0, postInfo(a));
            }
        }
        return reply(1, "", list);
    }

    private Map<String, Object> messageList(Map<String, String> p) {
        User u = user(p);
        // One board shared by all users: every signed-in user sees every message.
        List<Post> all = new ArrayList<>(messages.values());
        int page = Math.max(0, intOf(get(p, "pagenum")));
        List<Object> result = new ArrayList<>();
        for (int i = page * PAGE_SIZE; i < Math.min(all.size(), (page + 1) * PAGE_SIZE); i++) {
            // Reads from the end: with 25 messages, page 0 lists messages 25 down to 6 and page 1
            // lists 5 down to 1.
            result.add(postInfo(all.get(all.size() - 1 - i)));
        }
        Map<String, Object> reply = reply(1, "", result);
        // ext 1 tells the app that the user may delete messages; it stays 0 until setBoardAdmin is
        // called.
        reply.put("ext", u.boardAdmin ? 1 : 0);
        return reply;
    }

    private Map<String, Object> addMessage(Map<String, String> p) {
        User u = user(p);
        // Unlike feedback, a message's content is not URL-decoded a second time but kept as
        // received.
        String content = get(p, "content");
        if (content.trim().isEmpty()) {
            throw new Refused("Please write a message");
        }
        Post m = newPost(u, content);
        m.extra.put("clientModel", get(p, "clientModel"));
        m.extra.put("clientBrand", get(p, "clientBrand"));
        messages.put(m.id, m);
        // Answers with the new message itself, so the app can show it without reloading the list.
        return reply(1, "", postInfo(m));
    }

    private Map<String, Object> deleteMessage(Map<String, String> p) {
        User u = user(p);
        if (!u.boardAdmin) {
            throw new Refused("Only board administrators may delete messages");
        }
        // A missing or non-number recid becomes 0, which no message has, and is refused.
        if (messages.remove(intOf(get(p, "recid"))) == null) {
            throw new Refused("No such message");
        }
        return reply(1, "");
    }

    private Map<String, Object> userReport(Map<String, String> p) {
        User u = user(p);
        Map<String, String> report = new LinkedHashMap<>();
        // userid is taken from the checked user, not from the request field.
        report.put("userid", "" + u.id);
        for (String field : new String[]{"personid", "newsid", "item1", "item2", "item3", "item4"}) {
            report.put(field, get(p, field));
        }
        report.put("summary", decoded(p, "summary"));
        // The key is stored as a picture key when it is one of this server's URLs.
        report.put("key", pictureKey(get(p, "key")));
        reports.add(report);
        return reply(1, "Thank you, your report has been received and will be reviewed");
    }

    private Map<String, Object> vipItems(Map<String, String> p) {
        User u = user(p);
        // Every plan carries the same UserVipEnd: the user's paid end day, or empty text when
        // unpaid.
        String end = isPaid(u) ? paidEnd(u) : "";
        List<Object> list = new ArrayList<>();
        for (Plan plan : plans) {
            // Amount repeats the price, and Days goes out as text rather than as a number.
            list.add(obj("VipID", plan.id, "VipTitle", plan.title, "VipPrice", plan.price, "VipSale", plan.sale,
                    "VipVision", plan.vision, "VipSummary", plan.summary, "Amount", plan.price,
                    "Days", "" + plan.days, "Storage", "Unlimited", "NowStorage", "", "BuyStorage", "",
                    "UserVipEnd", end));
        }
        Map<String, Object> reply = reply(1, "", list);
        reply.put("ext", obj("Des1", "", "Des2", "Unlimited records, patients and pictures",
                "Des3", logoUrl(), "Des4", "The VIP period starts when the payment is confirmed",
                "DefaultID", 0, "IsSVIP", 0));
        return reply;
    }

    private Map<String, Object> addVipOrder(Map<String, String> p) {
        User u = user(p);
        Plan plan = null;
        for (Plan candidate : plans) {
            // The last plan with a matching id wins; the plan ids here are unique, so at most one
            // matches.
            if (candidate.id.equals(get(p, "itemid"))) {
                plan = candidate;
            }
        }
        if (plan == null) {
            throw new Refused("Unknown plan " + get(p, "itemid"));
        }
        // Only pay types 1 and 2 are accepted; nothing in this handler changes the user's paid
        // state.
        if (!get(p, "paytype").equals("1") && !get(p, "paytype").equals("2")) {
            throw new Refused("Unknown pay type " + get(p, "paytype"));
        }
        Order o = new Order();
        // The order id is the local time to the second plus a four-digit counter, so counter 7
        // ends the id in 0007 and ids stay distinct within one second; past 9999 the counter
        // simply grows to five digits.
        o.id = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + String.format("%04d", nextOrderNo++);
        o.userId = u.id;
        o.planId = plan.id;
        o.payType = get(p, "paytype");
        o.price = plan.price;
        orders.put(o.id, o);
        return reply(1, "", obj("OrderID", o.id, "Price", o.price,
                "MoneyToken", sign(get(p, "timestamp"), o.price),
                "Partner", "stub-partner", "Seller", "stub-seller", "PrivateKey", "stub-private-key",
                "WXPartner", "stub-wx-partner", "WXKey", "stub-wx-key"));
    }

    private Map<String, Object> version(Map<String, String> p) {
        // With a user id the full user check runs; without one the token is digest(SALT +
        // timestamp) alone.
        if (intOf(get(p, "userid")) > 0) {
            user(p);
        } else {
            checkToken(p, sign(get(p, "timestamp")));
        }
        return reply(1, "", obj("VersionNum", versionNum, "VersionName", versionName, "DownUrl", versionDownUrl,
                "Expression", versionExpression, "PhoneType", 2));
    }

    // ------------------------------------------------------------------ lookups and beans

    /** The request's user after checking the user token digest(SALT + timestamp + userid + UserSecret). */
    private User user(Map<String, String> p) {
        // A missing or non-number userid gives 0, which no user has.
        User u = users.get(intOf(get(p, "userid")));
        if (u == null) {
            throw new Refused("Unknown user, please log in again");
        }
        // The token is digest(SALT + timestamp + id + UserSecret) with no further fields; the
        // secret leaves the server only in userInfo replies.
        checkToken(p, sign(get(p, "timestamp"), "" + u.id, u.secret));
        return u;
    }

    private User userByPhone(String phone) {
        for (User u : users.values()) {
            // An empty phone never matches, so WeChat-only accounts, whose phone is empty, are
            // never found this way.
            if (!phone.isEmpty() && u.phone.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    private User newUser() {
        User u = new User();
        u.id = nextUserId++;
        // 32 hex characters; the user is stored at once, before the caller sets a phone or openId.
        u.secret = randomHex(16);
        users.put(u.id, u);
        return u;
    }

    private Member member(User u, String id) {
        Member m = members.get(intOf(id));
        // Ownership is part of the lookup: another user's id gets the same refusal as an unknown
        // one.
        if (m == null || m.userId != u.id) {
            throw new Refused("No such patient");
        }
        return m;
    }

    private Topic topic(User u, String id) {
        Topic t = topics.get(intOf(id));
        if (t == null || t.userId != u.id) {
            throw new Refused("No such record");
        }
        return t;
    }

    private void spendSmsCode(String phone, String code) {
        // Refused when empty or not the last code sent to that phone; a wrong guess keeps the
        // code, and a matching one is removed so it cannot be used twice.
        if (code.isEmpty() || !code.equals(smsCodes.get(phone))) {
            throw new Refused("Wrong verification code");
        }
        smsCodes.remove(phone);
    }

    private boolean isPaid(User u) {
        // A paidUntil of 0, for a never-paid user, is always in the past.
        return u.paidUntil > System.currentTimeMillis();
    }

    private String paidEnd(User u) {
        // The end day in the server's default time zone.
        return Instant.ofEpochMilli(u.paidUntil).atZone(ZoneId.systemDefault()).toLocalDate().format(DAY);
    }

    private Post newPost(User u, String content) {
        Post post = new Post();
        post.id = nextPostId++;
        post.userId = u.id;
        // The nickname is copied when posting, so a later nickname change does not rename old
        // posts.
        post.clientName = u.nickName;
        post.content = content;
        post.postTime = LocalDateTime.now().format(MINUTE);
        return post;
    }

    private String memberName(Topic t) {
        Member m = members.get(t.memberId);
        // Prefers the current name of the record's member while it exists and belongs to the same
        // user; otherwise the name saved with the record.
        return m != null && m.userId == t.userId ? m.name : t.memberName;
    }

    private List<Object> tagInfos(User u) {
        // A LinkedHashSet drops repeats and keeps the order of first use across records.
        Set<String> tags = new LinkedHashSet<>();
        for (Topic t : topics.values()) {
            if (t.userId == u.id) {
                tags.addAll(t.tags);
            }
        }
        List<Object> list = new ArrayList<>();
        for (String tag : tags) {
            list.add(obj("Tag", tag));
        }
        return list;
    }

    private Map<String, Object> userInfo(User u, int actionId) {
        // The only reply that carries UserSecret; Safe is always 0.
        return obj("UserID", u.id, "UserSecret", u.secret, "NickName", u.nickName, "Phone", u.phone,
                "Face", faceUrl(u.face), "ActionId", actionId, "Safe", 0);
    }

    private Map<String, Object> memberInfo(Member m) {
        // Count is how many of the owner's records point at this member.
        int count = 0;
        for (Topic t : topics.values()) {
            if (t.userId == m.userId && t.memberId == m.id) {
                count++;
            }
        }
        // Spy is the upper-cased first letter when it falls in A to Z, else #: a name starting
        // with b gives B, while one starting with a digit or a non-Latin letter gives #.
        char first = m.name.isEmpty() ? '#' : Character.toUpperCase(m.name.charAt(0));
        return obj("MemberID", m.id, "MemberName", m.name, "Sex", m.sex,
                "Age", m.birthYear > 0 ? LocalDate.now().getYear() - m.birthYear : 0,
                "Height", m.height, "Weight", m.weight, "BirthYear", m.birthYear, "BirthMonth", m.birthMonth,
                "BirthDay", m.birthDay, "PhoneNumber", m.phone, "WXID", m.wxid, "Address", m.address,
                "Remark", m.remark, "Face", faceUrl(m.face), "Count", count, "IsAdmin", 0,
                "Spy", first >= 'A' && first <= 'Z' ? "" + first : "#");
    }

    private Map<String, Object> topicInfo(Topic t) {
        List<String> pics = new ArrayList<>();
        for (String key : t.keys) {
            // Each picture URL is the _320 thumbnail with 10 random characters put into its file
            // name, which the app's shortenFileName cuts out again: key abc.jpg gives abc_320.jpg,
            // 11 long, so the characters go after abc_320.jp.
            pics.add(scrambleLastSegment(pictureUrl(key, "_320")));
        }
        // Three slots filled in order; a record with fewer tags leaves the rest empty, and
        // saveTopic never stores more than three.
        String[] tags = {"", "", ""};
        for (int i = 0; i < t.tags.size(); i++) {
            tags[i] = t.tags.get(i);
        }
        return obj("TopicID", t.id, "MemberID", t.memberId, "MemberName", memberName(t), "Summary", t.summary,
                "Diagnose", t.diagnose, "Remark", t.remark, "Date", t.date, "Time", t.date,
                "Tag1", tags[0], "Tag2", tags[1], "Tag3", tags[2], "TagDes", String.join(" ", t.tags),
                "Pics", pics, "PicDes", "", "Hospital", "", "Title", "", "Name", "", "NameID", "", "Value", "");
    }

    private Map<String, Object> postInfo(Post post) {
        return obj("RecID", post.id, "ClientID", post.userId, "ClientName", post.clientName, "Content", post.content,
                "PostTime", post.postTime, "ReplyContent", post.replyContent, "ReplyColor", post.replyColor);
    }

    // ------------------------------------------------------------------ pictures and upload

    /** A bare key, or the key of one of this server's picture URLs; any other URL is kept whole. */
    private static String pictureKey(String value) {
        // Examples: abc.jpg stays abc.jpg; a .../pics/abc.jpg URL of this server gives abc.jpg; an
        // outside URL with slashes stays whole.
        if (value.contains("/pics/") || !value.contains("/")) {
            return value.substring(value.lastIndexOf('/') + 1);
        }
        return value;
    }

    private String faceUrl(String face) {
        // Empty stays empty and an outside URL stays whole; a stored key becomes its _120
        // thumbnail URL.
        if (face.isEmpty() || face.contains("://")) {
            return face;
        }
        return pictureUrl(face, "_120");
    }

    /** base/pics/key with the thumbnail suffix put before the extension. */
    private String pictureUrl(String key, String suffix) {
        if (key.contains("://")) {
            return key;
        }
        // The suffix goes before the last dot, so abc.jpg with _320 gives pics/abc_320.jpg; a key
        // with no dot just gets the suffix at its end.
        int dot = key.lastIndexOf('.');
        String name = dot < 0 ? key + suffix : key.substring(0, dot) + suffix + key.substring(dot);
        return baseUrl() + "pics/" + name;
    }

    private String logoUrl() {
        return uploads.containsKey(LOGO_KEY) ? baseUrl() + "pics/" + LOGO_KEY : "";
    }

    /** An uploaded picture by key, or by the key with its _320 / _120 thumbnail suffix (same bytes). */
    private synchronized byte[] picture(String name) {
        byte[] data = uploads.get(name);
        if (data == null) {
            // Strips a trailing _320 or _120 and keeps any extension after it, so abc_320.jpg
            // finds abc.jpg and abc_120 finds abc; both sizes serve the original bytes unresized.
            data = uploads.get(name.replaceFirst("_(320|120)(\\.[^.]*)?$", "$2"));
        }
        return data;
    }

    /** Inserts 10 random characters after the first 10 characters of the text, when it is at least 10 long. */
    private String scramble(String text) {
        // A text of at least 10 ends at least 20 long, which the app's shortening cuts back; a
        // shorter one is left alone, since with 10 added it would stay under 20 and would not be
        // cut.
        if (text.length() < 10) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.substring(0, 10));
        for (int i = 0; i < 10; i++) {
            sb.append(ALNUM.charAt(random.nextInt(ALNUM.length())));
        }
        return sb.append(text.substring(10)).toString();
    }

    private String scrambleLastSegment(String url) {
        // Only the part after the last slash is scrambled, the same part that shortenFileName
        // cuts.
        int slash = url.lastIndexOf('/');
        return url.substring(0, slash + 1) + scramble(url.substring(slash + 1));
    }

    /** A Qiniu-shaped token <ak>:<sign>:<data>, data = URL-safe base64 of {"scope","deadline"}, valid 1 h. */
    private String issueUploadToken() {
        // Deadline in epoch seconds, one hour ahead.
        long deadline = System.currentTimeMillis() / 1000 + 3600;
        Base64.Encoder b64 = Base64.getUrlEncoder();
        // data is URL-safe base64, with padding, of the JSON policy; the HMAC-SHA1 of data, also
        // in URL-safe base64, sits between the access key and data.
        String data = b64.encodeToString(("{\"scope\":\"" + BUCKET + "\",\"deadline\":" + deadline + "}")
                .getBytes(StandardCharsets.UTF_8));
        String token;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(uploadSecretKey, "HmacSHA1"));
            token = "stub-access-key:" + b64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) + ":" + data;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Recorded so that upload can accept this exact text; the HMAC is never checked again.
        uploadTokens.put(token, deadline);
        return token;
    }

    /** Qiniu form upload: fields token, key, file (crc32 ignored); 200 {"hash","key"} with an X-Reqid header. */
    private void upload(HttpExchange ex, Map<String, String> p, Map<String, byte[]> files) throws IOException {
        // Status and body are settled under the lock and sent after it, so a slow client does not
        // hold up other requests.
        String error = null;
        int status = 200;
        Map<String, Object> body = null;
        synchronized (this) {
            // The token must match an issued one exactly, as UpToken was before scrambling; a
            // token still carrying the 10 inserted characters counts as a bad token.
            Long deadline = uploadTokens.get(get(p, "token"));
            byte[] data = files.get("file");
            if (deadline == null) {
                status = 401;
                error = "bad token";
            } else if (deadline < System.currentTimeMillis() / 1000) {
                status = 401;
                error = "expired token";
            } else if (data == null) {
                status = 400;
                error = "file not specified";
            } else {
                String hash = digest(data);
                // With no key the picture is stored under its MD5 hex; an existing key is
                // overwritten.
                String key = get(p, "key").isEmpty() ? hash : get(p, "key");
                uploads.put(key, data);
                body = obj("hash", hash, "key", key);
            }
        }
        // A new random X-Reqid for every upload, errors included.
        ex.getResponseHeaders().set("X-Reqid", randomHex(8));
        sendJson(ex, status, error == null ? body : obj("error", error));
    }

    /** A 120x120 PNG drawn here (a red cross on white): the share picture, the VIP banner, WeChat avatars. */
    private static byte[] drawLogo() {
        try {
            BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 120; x++) {
                for (int y = 0; y < 120; y++) {
                    // Two bars 30 pixels wide and 80 long, crossing at the centre, form the cross.
                    boolean cross = (x >= 45 && x < 75 && y >= 20 && y < 100) || (y >= 45 && y < 75 && x >= 20 && x < 100);
                    image.setRGB(x, y, cross ? 0xD83A3A : 0xFFFFFF);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (Throwable e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ WeChat OAuth

    private synchronized Map<String, Object> wxAccessToken(Map<String, String> p) {
        String code = get(p, "code");
        // Only grant_type authorization_code with a non-empty code is accepted.
        if (code.isEmpty() || !"authorization_code".equals(get(p, "grant_type"))) {
            return obj("errcode", 40029, "errmsg", "invalid code");
        }
        // wx_ plus the first 13 hex characters of the code's MD5, 16 in all, so the same code
        // always gives the same openid and thus the same account.
        String openId = ("wx_" + digest(code.getBytes(StandardCharsets.UTF_8))).substring(0, 16);
        String accessToken = randomHex(16);
        // Each call issues a new access token, and earlier ones stay valid.
        wxAccessTokens.put(accessToken, openId);
        return obj("access_token", accessToken, "expires_in", 7200, "refresh_token", randomHex(16),
                "openid", openId, "scope", "snsapi_userinfo");
    }

    private synchronized Map<String, Object> wxUserInfo(Map<String, String> p) {
        String openId = wxAccessTokens.get(get(p, "access_token"));
        // The access token must have been issued for exactly this openid.
        if (openId == null || !openId.equals(get(p, "openid"))) {
            return obj("errcode", 40001, "errmsg", "invalid credential");
        }
        // The nickname ends with the last 4 characters of the openid; headimgurl is this server's
        // logo, which registerWechat stores as the key logo.png.
        return obj("openid", openId, "nickname", "WeChat user " + openId.substring(openId.length() - 4),
                "sex", 1, "province", "Guangdong", "city", "Shenzhen", "headimgurl", logoUrl());
    }

    // ------------------------------------------------------------------ tokens and small helpers

    /** digest(SALT + parts...), the recipe of signWithPrefix / signWithUserSecret / signParams. */
    private static String sign(String... parts) {
        // Parts are joined with no separator, so different splits give the same token: sign("12",
        // "3") equals sign("1", "23").
        return digest((SALT + String.join("", parts)).getBytes(StandardCharsets.UTF_8));
    }

    private static void checkToken(Map<String, String> p, String expected) {
        // A missing token reads as empty text and is refused.
        if (!expected.equals(get(p, "token"))) {
            throw new Refused("Signature check failed, please try again");
        }
    }

    /** The device id as the app signed it: absent means it was null, joined as the text "null". */
    private static String imei(Map<String, String> p) {
        // A present but empty imei is signed as empty, not as null.
        return p.containsKey("imei") ? p.get("imei") : "null";
    }

    private static String get(Map<String, String> p, String name) {
        // A missing field reads as empty text, so handlers never see null.
        String value = p.get(name);
        return value == null ? "" : value;
    }

    /** A field the app sent through EncodeUtils (URLEncoder): decoded once more. */
    private static String decoded(Map<String, String> p, String name) {
        try {
            // A second decode on top of parseForm's: a value sent as %2520 arrives here as %20 and
            // ends as a space, and a + left by the first decode becomes a space; a bad escape
            // gives a refusal, not a 500.
            return URLDecoder.decode(get(p, name), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Refused("Badly encoded " + name);
        }
    }

    private static int intOf(String s) {
        try {
            // Blank, non-number or out-of-range text gives 0, which no stored id has.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String digest(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            // %02x formats a negative byte as its unsigned value, so every byte gives exactly two
            // lowercase digits and the result is 32 characters.
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomHex(int bytes) {
        // n random bytes give 2n hex characters: 16 gives 32, and 8 gives 16.
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static Map<String, Object> reply(int code, String des) {
        // Every app reply begins with code and des: 1 for success, 0 for a refusal.
        return obj("code", code, "des", des);
    }

    private static Map<String, Object> reply(int code, String des, Object result) {
        Map<String, Object> reply = reply(code, des);
        reply.put("result", result);
        return reply;
    }

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Arguments alternate key and value; insertion order is kept, so JSON fields come out in
        // the order written. An odd count throws ArrayIndexOutOfBoundsException, and a key that is
        // not a String throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Hand-written JSON: maps, collections, arrays, strings, numbers, booleans, null. */
    static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, value);
        return sb.toString();
    }

    private static void writeJson(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(first ? "" : ",");
                // Keys are written as JSON strings through String.valueOf.
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
                first = false;
            }
            sb.append('}');
        } else if (value instanceof Collection || value instanceof Object[]) {
            // Object[] arrays are listed like collections; a primitive array is neither and falls
            // through to the string case.
            Collection<?> items = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
            sb.append('[');
            boolean first = true;
            for (Object item : items) {
                sb.append(first ? "" : ",");
                writeJson(sb, item);
                first = false;
            }
            sb.append(']');
        } else {
            sb.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }

    /**
     * Served at /help.html and given as ShareUrl and Url2 in MCGetMeCount.
     */
    private static final String HELP_PAGE = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>Help</title></head>\n"
            + "<body>\n<h2>Help</h2>\n"
            + "<p><b>Patients</b>: add a patient from the patient tab; tap a patient to see the details and records.</p>\n"
            + "<p><b>Records</b>: add a record with a date, up to 3 tags, summary, diagnosis, remark and up to 12 "
            + "pictures. Search by keyword or pick a tag to filter the list.</p>\n"
            + "<p><b>VIP</b>: after the free period adding records and patients needs a VIP plan; your saved "
            + "records stay readable.</p>\n"
            + "<p><b>Feedback</b>: write to us from Settings; the replies show under My feedback.</p>\n"
            + "</body></html>\n";
}
