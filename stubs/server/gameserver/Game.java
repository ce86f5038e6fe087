// Stand-in for the Spin the Bottle game server's game logic and data (users, tables, turns, chats,
// friends, gifts, hearts, achievements). Not the real game's rules: every answer is computed from
// what the app sent, kept in this one in-memory store. Used by GameServer (HTTP and socket.io).
package gameserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Supplier;
import javax.imageio.ImageIO;

final class Game {
    /** Sends one {"event","data"} message to every client connected with this socket token. */
    interface Sender { void send(String socketToken, String event, Map<String, Object> data); }

    static final class Fail extends RuntimeException {
        Fail(String code) { super(code, null, false, false); }
    }

    static final int SEATS = 10, START_HEARTS = 10, BOTTLE_COST = 1;
    static final String[] ACH_TYPES = {"Kisser", "Romantic", "Drinker", "Celebrity", "Royalty"};
    static final int[] ACH_LEVELS = {100, 1000, 10000};
    static final int[][] ACH_REWARDS = {{10, 50, 100}, {15, 75, 150}, {10, 50, 100}, {50, 120, 500}, {100, 500, 1000}};

    static final class Gift {
        final int id, type, cost, rgb; final String en, ru, descr;
        Gift(int id, int type, int cost, int rgb, String en, String ru, String descr) {
            this.id = id; this.type = type; this.cost = cost; this.rgb = rgb; this.en = en; this.ru = ru; this.descr = descr;
        }
    }
    /** type 0 love, 1 drinks, 2 presents, 3 jokes. */
    static final List<Gift> GIFTS = Arrays.asList(
            new Gift(1, 0, 1, 0xE0245E, "Kiss", "Поцелуй", "A kiss"),
            new Gift(2, 0, 2, 0xC8102E, "Rose", "Роза", "A red rose"),
            new Gift(3, 1, 2, 0xF2C14E, "Beer", "Пиво", "A drink for you"),
            new Gift(4, 1, 3, 0xF7E7CE, "Champagne", "Шампанское", "A glass of champagne"),
            new Gift(5, 2, 5, 0x8B5A2B, "Teddy Bear", "Мишка", "A soft teddy bear"),
            new Gift(6, 2, 10, 0xFFD700, "Crown", "Корона", "A crown for royalty"),
            new Gift(7, 3, 1, 0x3A9D23, "Frog", "Лягушка", "A frog, ribbit"));

    static final class User {
        int id, age, place, hearts = START_HEARTS, kissCount, kissesGiven, giftsSent, drinksSent, heartsSpent, imageVersion;
        String email, password, fbId, fbToken, username, gender, authToken, socketToken, deviceToken, tokenType, image;
        Table table;
        int[] levels = new int[ACH_TYPES.length];
        final List<Gift> gifts = new ArrayList<>();
    }

    static final class Table {
        int id, bottle, lastPlace = -1; String title, type, key; boolean playing;
        final User[] seats = new User[SEATS];
        User spinner, target; Boolean spinnerKiss, targetKiss;
        final List<Map<String, Object>> chat = new ArrayList<>();
        List<User> players() { List<User> l = new ArrayList<>(); for (User u : seats) if (u != null) l.add(u); return l; }
    }

    static final class Friendship { int id; User from, to; String status = "request"; }
    static final class Chat { int id; User from, to; final List<Map<String, Object>> messages = new ArrayList<>(); }

    private final Sender sender;
    private final Supplier<String> baseUrl;
    private final Random random = new Random();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Table> tables = new LinkedHashMap<>();
    private final List<Friendship> friendships = new ArrayList<>();
    private final List<Chat> chats = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private int nextId = 1;

    Game(Sender sender, Supplier<String> baseUrl) { this.sender = sender; this.baseUrl = baseUrl; }

    // ---- entry points (all synchronized on this store) ----

    /**
     * Runs the call at path with the form; answers {"error", "result"}. An error answer has no
     * result: the app's checks of result != null tell a refusal that way.
     */
    synchronized Map<String, Object> handle(String path, Map<String, String> f) {
        Map<String, Object> res = new LinkedHashMap<>();
        try {
            Map<String, Object> r = call(path, f);
            res.put("error", ""); res.put("result", r);
        } catch (Fail e) {
            res.put("error", e.getMessage());
        }
        return res;
    }

    /** PNG bytes of /images/NAME.png, or null. */
    synchronized byte[] image(String name) {
        if (name.startsWith("gift_")) {
            for (Gift g : GIFTS) if (name.equals("gift_" + g.id)) return square(g.rgb);
        }
        return images.get(name);
    }

    /** All socket connections of this token are gone: drop its user from the table. */
    synchronized void socketGone(String token) {
        for (User u : users.values()) if (token.equals(u.socketToken) && u.table != null) leave(u, "TableUserDroppedEvent");
    }

    private Map<String, Object> call(String path, Map<String, String> f) {
        if (path.equals("/api/user/register")) return register(f);
        if (path.equals("/api/user/login")) return login(f);
        String token = f.get("auth_token");
        User me = null;
        if (token != null) for (User u : users.values()) if (token.equals(u.authToken)) me = u;
        if (me == null) throw new Fail("ERROR_AUTH");
        switch (path) {
            case "/api/user/my-info": return map("user", user(me));
            case "/api/user/user-info": return map("user", user(userById(f, "user_id")));
            case "/api/user/logout":
                if (me.table != null) leave(me, "TableUserLeftEvent");
                me.authToken = null;
                return map();
            case "/api/user/update-profile": return updateProfile(me, f);
            case "/api/user/update-token":
                me.deviceToken = need(f, "device_token");
                me.tokenType = f.get("token_type");
                return map();
            case "/api/user/achievements": return map("achievements", achievements(me));
            case "/api/chat/send": {
                Table t = seated(me);
                Map<String, Object> m = map("id", nextId++, "created_at",
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "user", user(me), "message", need(f, "message"));
                t.chat.add(m);
                toTable(t, "TableChatEvent", m);
                return map();
            }
            case "/api/chat/get": return map("chat", me.table == null ? new ArrayList<>() : new ArrayList<>(me.table.chat));
            case "/api/private-chat/list": {
                List<Chat> mine = new ArrayList<>();
                for (Chat c : chats) if ((c.from == me || c.to == me) && !c.messages.isEmpty()) mine.add(c);
                mine.sort((a, b) -> lastId(b) - lastId(a));
                List<Object> l = new ArrayList<>();
                for (Chat c : mine) l.add(map("id", c.id, "from_user", user(c.from), "to_user", user(c.to),
                        "last_message", c.messages.get(c.messages.size() - 1)));
                return map("private_chats", l);
            }
            case "/api/private-chat/get": {
                int id = integer(f, "private_chat_id");
                for (Chat c : chats) if (c.id == id && (c.from == me || c.to == me))
                    return map("private_chat", map("id", c.id, "from_user", user(c.from), "to_user", user(c.to),
                            "messages", new ArrayList<>(c.messages)));
                throw new Fail("ERROR_CHAT_NOT_FOUND");
            }
            case "/api/private-chat/send": {
                User to = other(me, f, "to_user_id");
                String text = need(f, "message");
                Chat chat = null;
                for (Chat c : chats) if ((c.from == me && c.to == to) || (c.from == to && c.to == me)) chat = c;
                if (chat == null) { chat = new Chat(); chat.id = nextId++; chat.from = me; chat.to = to; chats.add(chat); }
                chat.messages.add(map("id", nextId++, "author_id", me.id, "message", text));
                send(to, "PrivateMessageEvent", map("private_chat", map("id", chat.id)));
                return map();
            }
            case "/api/gift/list": {
                boolean ru = "ru".equalsIgnoreCase(f.get("lang"));
                List<Object> l = new ArrayList<>();
                for (Gift g : GIFTS) l.add(gift(g, ru));
                return map("gifts", l);
            }
            case "/api/gift/send": return sendGift(me, f);
            case "/api/friend/list": {
                List<Object> l = new ArrayList<>();
                for (Friendship fr : friendships) if (fr.from == me || fr.to == me) l.add(friend(fr, me));
                return map("friends", l);
            }
            case "/api/friend/request": return requestFriend(me, f);
            case "/api/friend/response": {
                User from = other(me, f, "from_user_id");
                String status = f.get("status");
                if (!"accept".equals(status) && !"refuse".equals(status)) throw new Fail("ERROR_FIELD_STATUS");
                Friendship fr = friendship(me, from);
                if (fr == null || fr.from != from || !fr.status.equals("request")) throw new Fail("ERROR_REQUEST_NOT_FOUND");
                Map<String, Object> answer;
                if (status.equals("accept")) {
                    fr.status = "accept";
                    answer = friend(fr, me);
                } else {
                    friendships.remove(fr);
                    answer = map("id", fr.id, "status", "refuse", "user", user(from), "direction", "from");
                }
                send(from, "FriendEvent", map("friend", map("id", fr.id, "status", status, "from_user", user(me))));
                return map("friend", answer);
            }
            case "/api/friend/remove": {
                Friendship fr = friendship(me, other(me, f, "friend_user_id"));
                if (fr == null) throw new Fail("ERROR_FRIEND_NOT_FOUND");
                friendships.remove(fr);
                return map();
            }
            case "/api/hearts/add": {
                int n = integer(f, "hearts");
                if (n <= 0) throw new Fail("ERROR_FIELD_HEARTS");
                me.hearts += n;
                return map("hearts", map("hearts", me.hearts, "hearts_left", me.hearts, "message", f.getOrDefault("message", "")));
            }
            case "/api/stats/most-kissed": {
                List<User> l = new ArrayList<>(users.values());
                l.sort((a, b) -> a.kissCount != b.kissCount ? b.kissCount - a.kissCount : a.id - b.id);
                return map("users", users(l.subList(0, Math.min(100, l.size()))));
            }
            case "/api/table/list": {
                List<Object> l = new ArrayList<>();
                for (Table t : tables.values()) l.add(table(t));
                return map("tables", l);
            }
            case "/api/table/create": {
                String type = f.getOrDefault("type", "public");
                if (!type.equals("public") && !type.equals("private")) throw new Fail("ERROR_FIELD_TYPE");
                String key = f.getOrDefault("secret_key", "");
                if (type.equals("private") && key.isEmpty()) throw new Fail("ERROR_FIELD_SECRET_KEY");
                Table t = newTable(f.get("title"), type, type.equals("private") ? key : "");
                join(me, t);
                return joined(t);
            }
            case "/api/table/join": {
                Table t = tables.get(integer(f, "table_id"));
                if (t == null) throw new Fail("ERROR_TABLE_NOT_FOUND");
                if (t != me.table && t.type.equals("private") && !t.key.equals(f.get("secret_key"))) throw new Fail("ERROR_WRONG_SECRET_KEY");
                join(me, t);
                return joined(t);
            }
            case "/api/table/join-auto": {
                Table best = me.table;
                if (best == null) {
                    for (Table t : tables.values())
                        if (t.type.equals("public") && t.players().size() < SEATS
                                && (best == null || t.players().size() > best.players().size())) best = t;
                    if (best == null) best = newTable(null, "public", "");
                    join(me, best);
                }
                return joined(best);
            }
            case "/api/table/invite": {
                User to = other(me, f, "to_user_id");
                Table t = seated(me);
                if (to.table == t) throw new Fail("ERROR_ALREADY_AT_TABLE");
                send(to, "InviteTableEvent", map("table", map("table_id", t.id, "title", t.title, "type", t.type,
                        "secret_key", t.key, "owner", user(me))));
                return map();
            }
            case "/api/game/spin": {
                Table t = seated(me);
                if (t.spinner != me || t.target != null) throw new Fail("ERROR_NOT_YOUR_TURN");
                List<User> others = new ArrayList<>();
                for (User u : t.players()) if (!u.gender.equals(me.gender)) others.add(u);
                t.target = others.get(random.nextInt(others.size()));
                t.spinnerKiss = t.targetKiss = null;
                toTable(t, "TableBottleSpinnedEvent", map("table", table(t)));
                return joined(t);
            }
            case "/api/game/change-bottle": {
                Table t = seated(me);
                int b = integer(f, "bottle_type");
                if (b < 0) throw new Fail("ERROR_FIELD_BOTTLE_TYPE");
                spend(me, BOTTLE_COST);
                t.bottle = b;
                toTable(t, "TableBottleChangedEvent", map("table", table(t)));
                checkAchievements(me);
                return joined(t);
            }
            case "/api/game/kiss": return kiss(me, f);
            case "/api/game/players": return map("users", me.table == null ? new ArrayList<>() : users(me.table.players()));
            default: throw new Fail("ERROR_UNKNOWN_METHOD");
        }
    }

    // ---- users ----

    private Map<String, Object> register(Map<String, String> f) {
        String type = type(f);
        User u = new User();
        if (type.equals("facebook")) {
            u.fbId = need(f, "facebook_id");
            for (User o : users.values()) if (u.fbId.equals(o.fbId)) throw new Fail("ERROR_FIELD_FACEBOOK_ID_EXISTS");
            u.fbToken = f.get("facebook_token");
        } else {
            u.email = need(f, "email").toLowerCase(Locale.ROOT);
            if (!u.email.contains("@")) throw new Fail("ERROR_FIELD_EMAIL");
            u.password = need(f, "password");
            for (User o : users.values()) if (u.email.equals(o.email)) throw new Fail("ERROR_FIELD_EMAIL_EXISTS");
        }
        u.gender = gender(f.get("gender"));
        if (u.gender == null) throw new Fail("ERROR_FIELD_GENDER");
        if (f.containsKey("age")) u.age = integer(f, "age");
        u.id = nextId++;
        String name = f.get("username");
        u.username = name != null && !name.trim().isEmpty() ? name.trim()
                : u.email != null ? u.email.substring(0, u.email.indexOf('@')) : "Player" + u.id;
        u.socketToken = UUID.randomUUID().toString().replace("-", "");
        users.put(u.id, u);
        return loggedIn(u);
    }

    private Map<String, Object> login(Map<String, String> f) {
        String type = type(f);
        for (User u : users.values()) {
            boolean ok = type.equals("facebook")
                    ? f.get("facebook_id") != null && f.get("facebook_id").equals(u.fbId)
                    : f.get("email") != null && f.get("email").toLowerCase(Locale.ROOT).equals(u.email)
                      && u.password.equals(f.get("password"));
            if (ok) {
                if (type.equals("facebook") && f.get("facebook_token") != null) u.fbToken = f.get("facebook_token");
                return loggedIn(u);
            }
        }
        throw new Fail("ERROR_LOGIN_FAILED");
    }

    private static String type(Map<String, String> f) {
        String type = f.get("type");
        if (type == null || type.isEmpty()) type = f.containsKey("facebook_id") && !f.containsKey("email") ? "facebook" : "emailpass";
        if (!type.equals("facebook") && !type.equals("emailpass")) throw new Fail("ERROR_FIELD_TYPE");
        return type;
    }

    private Map<String, Object> loggedIn(User u) {
        if (u.authToken == null) u.authToken = UUID.randomUUID().toString().replace("-", "");
        return map("auth_token", u.authToken, "socket_token", u.socketToken, "user", user(u));
    }

    private Map<String, Object> updateProfile(User me, Map<String, String> f) {
        String gender = me.gender;
        if (f.containsKey("gender") && (gender = gender(f.get("gender"))) == null) throw new Fail("ERROR_FIELD_GENDER");
        int age = f.containsKey("age") ? integer(f, "age") : me.age;
        byte[] png = null;
        String b64 = f.get("image_file");
        if (b64 != null && !b64.isEmpty()) {
            try {
                if (b64.startsWith("data:")) b64 = b64.substring(b64.indexOf(',') + 1);
                byte[] raw = Base64.getMimeDecoder().decode(b64.replace(' ', '+'));
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(raw));
                if (img == null) throw new Fail("ERROR_FIELD_IMAGE_FILE");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(img, "png", out);
                png = out.toByteArray();
            } catch (IllegalArgumentException | IOException e) {
                throw new Fail("ERROR_FIELD_IMAGE_FILE");
            }
        }
        String name = f.get("username");
        if (name != null && !name.trim().isEmpty()) me.username = name.trim();
        me.age = age;
        if (png != null) {
            if (me.image != null) images.remove(me.image);
            me.image = "user_" + me.id + "_" + (++me.imageVersion);
            images.put(me.image, png);
        }
        boolean genderChanged = !gender.equals(me.gender);
        me.gender = gender;
        if (me.table != null) {
            Table t = me.table;
            toTable(t, "UserUpdatedProfileEvent", map("user", user(me)));
            if (genderChanged && (t.spinner == me || t.target == me)) { endTurn(t); }
            evaluate(t);
        }
        return map("user", user(me));
    }

    private static String gender(String g) {
        return g == null ? null : g.equalsIgnoreCase("male") ? "male" : g.equalsIgnoreCase("female") ? "female" : null;
    }

    // ---- tables and turns ----

    private Table newTable(String title, String type, String key) {
        Table t = new Table();
        t.id = nextId++;
        t.title = title != null && !title.trim().isEmpty() ? title.trim() : "Table " + t.id;
        t.type = type; t.key = key;
        tables.put(t.id, t);
        return t;
    }

    private void join(User u, Table t) {
        if (u.table == t) return;
        int free = -1;
        for (int i = SEATS - 1; i >= 0; i--) if (t.seats[i] == null) free = i;
        if (free < 0) throw new Fail("ERROR_TABLE_FULL");
        if (u.table != null) leave(u, "TableUserLeftEvent");
        t.seats[free] = u; u.table = t; u.place = free + 1;
        toTable(t, "TableUserJoinedEvent", map("user", user(u)));
        evaluate(t);
    }

    /** Takes u from its table; the event goes to those still seated there. */
    private void leave(User u, String event) {
        Table t = u.table;
        Map<String, Object> gone = map("user", user(u));
        if (t.spinner == u || t.target == u) endTurn(t);
        t.seats[u.place - 1] = null; u.table = null; u.place = 0;
        if (t.players().isEmpty()) { tables.remove(t.id); return; }
        toTable(t, event, gone);
        evaluate(t);
    }

    private void endTurn(Table t) {
        if (t.spinner != null) t.lastPlace = t.spinner.place > 0 ? t.spinner.place - 1 : t.lastPlace;
        t.spinner = t.target = null; t.spinnerKiss = t.targetKiss = null;
    }

    /** Starts a turn once both genders sit at t; stops the game when one gender is left alone. */
    private void evaluate(Table t) {
        boolean male = false, female = false;
        for (User u : t.players()) { if (u.gender.equals("male")) male = true; else female = true; }
        if (!(male && female)) {
            if (t.playing) { t.playing = false; endTurn(t); toTable(t, "TableGameStoppedEvent", map()); }
        } else if (t.spinner == null) {
            for (int i = 1; i <= SEATS && t.spinner == null; i++) t.spinner = t.seats[(t.lastPlace + i + SEATS) % SEATS];
            t.playing = true;
            toTable(t, "TableNewTurnEvent", map("table", table(t)));
        }
    }

    private Map<String, Object> kiss(User me, Map<String, String> f) {
        String k = f.get("kiss");
        if (!"1".equals(k) && !"0".equals(k)) throw new Fail("ERROR_FIELD_KISS");
        Table t = seated(me);
        if (t.target == null || (me != t.spinner && me != t.target)) throw new Fail("ERROR_NOT_YOUR_TURN");
        if ((me == t.spinner ? t.spinnerKiss : t.targetKiss) != null) throw new Fail("ERROR_ALREADY_ANSWERED");
        if (me == t.spinner) t.spinnerKiss = k.equals("1"); else t.targetKiss = k.equals("1");
        if (t.spinnerKiss != null && t.targetKiss != null) {
            User s = t.spinner, g = t.target;
            if (t.spinnerKiss) { s.kissesGiven++; g.kissCount++; }
            if (t.targetKiss) { g.kissesGiven++; s.kissCount++; }
            toTable(t, "TableTurnFinishedEvent", map("turn_result", map("spinner", user(s), "target", user(g),
                    "spinner_kisses", t.spinnerKiss, "target_kisses", t.targetKiss)));
            endTurn(t);
            checkAchievements(s);
            checkAchievements(g);
            evaluate(t);
        }
        return map();
    }

    private Map<String, Object> joined(Table t) { return map("table", table(t), "players", users(t.players())); }

    private Table seated(User me) {
        if (me.table == null) throw new Fail("ERROR_NOT_AT_TABLE");
        return me.table;
    }

    // ---- gifts, hearts, achievements ----

    private Map<String, Object> sendGift(User me, Map<String, String> f) {
        int id = integer(f, "gift_id");
        Gift g = null;
        for (Gift x : GIFTS) if (x.id == id) g = x;
        if (g == null) throw new Fail("ERROR_GIFT_NOT_FOUND");
        User to = userById(f, "to_user_id");
        spend(me, g.cost);
        me.giftsSent++;
        if (g.type == 1) me.drinksSent++;
        to.gifts.add(g);
        Map<String, Object> ug = gift(g, false);
        ug.put("message", f.getOrDefault("message", ""));
        ug.put("from_user", user(me));
        ug.put("to_user", user(to));
        Set<User> who = new LinkedHashSet<>();
        if (me.table != null) who.addAll(me.table.players());
        who.add(to);
        // the sender's app shows its own gift when the send call succeeds
        who.remove(me);
        for (User u : who) send(u, "GiftSentEvent", map("user_gift", ug));
        checkAchievements(me);
        return map();
    }

    private void spend(User u, int hearts) {
        if (u.hearts < hearts) throw new Fail("ERROR_NOT_ENOUGH_HEARTS");
        u.hearts -= hearts; u.heartsSpent += hearts;
    }

    private static int[] counts(User u) {
        return new int[]{u.kissesGiven, u.giftsSent, u.drinksSent, u.kissCount, u.heartsSpent};
    }

    private static int level(int count) {
        int l = 0;
        while (l < ACH_LEVELS.length && count >= ACH_LEVELS[l]) l++;
        return l;
    }

    private List<Object> achievements(User u) {
        int[] c = counts(u);
        List<Object> l = new ArrayList<>();
        for (int i = 0; i < ACH_TYPES.length; i++) {
            int lv = level(c[i]);
            l.add(map("type", ACH_TYPES[i], "level", lv, "progress", c[i], "left", lv < 3 ? ACH_LEVELS[lv] - c[i] : 0));
        }
        return l;
    }

    /** A level reached pays its hearts and tells the user with AchievementEvent. */
    private void checkAchievements(User u) {
        int[] c = counts(u);
        boolean up = false;
        for (int i = 0; i < ACH_TYPES.length; i++) {
            while (u.levels[i] < level(c[i])) { u.hearts += ACH_REWARDS[i][u.levels[i]]; u.levels[i]++; up = true; }
        }
        if (up) send(u, "AchievementEvent", map());
    }

    // ---- friends ----

    private Map<String, Object> requestFriend(User me, Map<String, String> f) {
        User to = other(me, f, "to_user_id");
        Friendship fr = friendship(me, to);
        if (fr != null && fr.status.equals("accept")) throw new Fail("ERROR_ALREADY_FRIENDS");
        if (fr != null && fr.from == me) throw new Fail("ERROR_ALREADY_REQUESTED");
        if (fr != null) { // they asked first: this accepts
            fr.status = "accept";
            send(to, "FriendEvent", map("friend", map("id", fr.id, "status", "accept", "from_user", user(me))));
            return map("friend", friend(fr, me));
        }
        fr = new Friendship(); fr.id = nextId++; fr.from = me; fr.to = to;
        friendships.add(fr);
        send(to, "FriendEvent", map("friend", map("id", fr.id, "status", "request", "from_user", user(me))));
        return map("friend", friend(fr, me));
    }

    private Friendship friendship(User a, User b) {
        for (Friendship fr : friendships) if ((fr.from == a && fr.to == b) || (fr.from == b && fr.to == a)) return fr;
        return null;
    }

    private Map<String, Object> friend(Friendship fr, User me) {
        User other = fr.from == me ? fr.to : fr.from;
        return map("id", fr.id, "status", fr.status, "user", user(other), "direction", fr.from == me ? "to" : "from");
    }

    // ---- JSON shapes ----

    Map<String, Object> user(User u) {
        int rank = 1;
        for (User o : users.values()) if (o.kissCount > u.kissCount) rank++;
        List<Object> gifts = new ArrayList<>();
        for (Gift g : u.gifts) gifts.add(gift(g, false));
        return map("user_id", u.id, "username", u.username, "age", u.age, "gender", u.gender,
                "userimage", u.image == null ? "" : baseUrl.get() + "/images/" + u.image + ".png",
                "table_id", u.table == null ? 0 : u.table.id, "place", u.place, "hearts", u.hearts,
                "kiss_count", u.kissCount, "rank", rank, "active_gifts", gifts, "achievements", achievements(u));
    }

    private List<Object> users(List<User> l) {
        List<Object> r = new ArrayList<>();
        for (User u : l) r.add(user(u));
        return r;
    }

    private Map<String, Object> table(Table t) {
        return map("table_id", t.id, "title", t.title, "type", t.type, "bottle_type", t.bottle,
                "status", t.spinner == null ? "waiting" : t.target == null ? "spin" : "kiss",
                "users_count", t.players().size(),
                "spinner", t.spinner == null ? null : user(t.spinner), "target", t.target == null ? null : user(t.target));
    }

    private Map<String, Object> gift(Gift g, boolean ru) {
        return map("gift_id", g.id, "type", g.type, "title", ru ? g.ru : g.en, "title_en", g.en, "descr", g.descr,
                "image", baseUrl.get() + "/images/gift_" + g.id + ".png", "hearts_cost", g.cost);
    }

    private static byte[] square(int rgb) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb)); g.fillRect(0, 0, 64, 64); g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", out); } catch (IOException e) { throw new IllegalStateException(e); }
        return out.toByteArray();
    }

    // ---- helpers ----

    private void send(User u, String event, Map<String, Object> data) { sender.send(u.socketToken, event, data); }

    private void toTable(Table t, String event, Map<String, Object> data) { for (User u : t.players()) send(u, event, data); }

    private static int lastId(Chat c) { return (Integer) c.messages.get(c.messages.size() - 1).get("id"); }

    private static String need(Map<String, String> f, String name) {
        String v = f.get(name);
        if (v == null || v.trim().isEmpty()) throw new Fail("ERROR_FIELD_" + name.toUpperCase(Locale.ROOT));
        return v;
    }

    private static int integer(Map<String, String> f, String name) {
        try { return Integer.parseInt(need(f, name).trim()); }
        catch (NumberFormatException e) { throw new Fail("ERROR_FIELD_" + name.toUpperCase(Locale.ROOT)); }
    }

    private User userById(Map<String, String> f, String name) {
        User u = users.get(integer(f, name));
        if (u == null) throw new Fail("ERROR_USER_NOT_FOUND");
        return u;
    }

    private User other(User me, Map<String, String> f, String name) {
        User u = userById(f, name);
        if (u == me) throw new Fail("ERROR_SELF");
        return u;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
