/*
 * Stand-in for the game server, which is not rebuilt.
 *
 * A plain Java SE program (JDK only) that speaks the client's binary protocol over HTTP POST on
 * this machine, so that the client's own code can run its jobs. Everything is kept in memory.
 *
 *   javac --release 8 -d out stubs/server/GameServer.java
 *   java -cp out server.GameServer [port]        (default 8080; listens on 127.0.0.1)
 *
 * The client reaches it as "http://127.0.0.1:<port>" (NetworkWorker prepends "http://" to its
 * host setting); any path is accepted. The server list it returns names the same address.
 *
 * Request body (NetworkWorker.run): u8 2, s32 sequence, then chunks of s16 length (including the
 * length field) + packet. A packet id is one byte for 1, 2 and 101 (register, log in) and an s16
 * for all others; the idle heartbeat is the s16 id 1: session(5), bool flag, s16 11.
 * Response body: u16 N + N bytes of chunks "s16 length (4 + body), s16 id, body" (parseMessage).
 * N is never 0: NetworkWorker reads the N payload bytes with read(b, off, 0), which returns -1 on
 * MicroEmulator's HTTP stream once Content-Length is reached, and it would resend forever. With
 * nothing to say, the reply is one chunk with id 0, which parseMessage skips.
 *
 * Its world: a village (map 0; new characters start on tile 32,32, a wall runs along row 34) with
 * a merchant on 24,32 (an errand, then a shop), a skill teacher on 24,28 and a door on 40,32 to
 * the fields outside (map 1), where wolves roam. A new character carries a sword that can be
 * enhanced, two gems and three potions.
 *
 * Also, for tests: GET /notice?id=253&text=...[&to=name] queues a server notice (253 message box,
 * -8 notice that quits) for the characters in the world; it rides on their next reply.
 *
 * Other players are other clients of this server. What one player does that others see (being on
 * the same map, chat, private messages, team invitations, stalls, shared battles) is queued for
 * them and rides on their next reply too: 17/18 for the players on the same map, 255 chat, 128 team
 * invitation, 129/132 team role, 131 follow the leader, 196/197 shared battle start and turns.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.IntBinaryOperator;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class GameServer {
    static final String HOST = "127.0.0.1";
    static int port;

    static final Map<String, Account> accounts = new HashMap<>();
    static final Map<Integer, Hero> sessions = new HashMap<>();
    static final Random random = new Random();
    static int nextSession = 1, nextBattle = 1;

    // Item catalogue: col0 -> row (cols 0..9) + name; skill catalogue: col1 (id) -> row (cols 0..8) + name.
    static final Map<Integer, Entry> items = new LinkedHashMap<>();
    static final Map<Integer, Entry> skills = new LinkedHashMap<>();
    static final int SWORD = 0x2501, ARMOUR = 0x2C82, HELM = 0x3203, GOLD_ARMOUR = 0x2C84, POTION = 0x6403, GEM = 0xA001;
    // Per map, each exit: tile x, y, destination map, destination x, y.
    static final int[][][] EXITS = {{{40, 32, 1, 10, 10}}, {{6, 6, 0, 38, 32}}};
    static final int QUEST_FLAG = 4; // 2-bit quest flag: byte 1, bits 0-1
    static byte[] tileset;
    static byte[][] maps = new byte[2][];

    static final class Account {
        String name, password;
        int token;
        List<Hero> heroes = new ArrayList<>();
    }

    static final class Hero {
        String name;
        int type, map, session;
        boolean entering, panorama;
        long created = System.currentTimeMillis();
        byte[] equip = new byte[7];
        int[] resources = {0, 1000, 100};
        short[] stats = {5, 5, 5, 5, 5, 0, 100, 50, 0, 0};
        byte[] flags = new byte[256];
        List<int[]> equipped = new ArrayList<>(), inventory = new ArrayList<>(), learned = new ArrayList<>();
        List<String> friends = new ArrayList<>();
        List<Object[]> quests = new ArrayList<>();
        List<byte[]> notices = new ArrayList<>();
        boolean inWorld;
        int signs; // bits added to the look word others see: 0x4000 stall open, 0x2000 auto-hunting
        Map<Integer, Long> seen = new HashMap<>(); // players this client was told of: session -> x, y, look
        List<Object[]> stall; // rows of 14 x s16 (col11 stock, col12:col13 unit price) + name
        int stallSerial, takings;
        long huntStart;
        List<Hero> team; // the leader first
        Hero invitedBy;
        Battle battle, entered; // the shared battle, and the one whose 196 the client has answered (75)
    }

    /** A battle shared by players: a team against monsters, or two players (packets 20, 196-199). */
    static final class Battle {
        int id = nextBattle++;
        boolean team;
        int monsters;
        Hero[] slots = new Hero[10];
        Map<Hero, short[]> rows = new LinkedHashMap<>(); // the players' rows of this turn, slots as in b.slots
        List<short[]> monsterRows = new ArrayList<>();
        int reports; // challenge: the won fights reported so far
    }

    static final class Entry {
        short[] row;
        String name;

        Entry(String name, int... cols) {
            this.name = name;
            row = new short[cols.length];
            for (int i = 0; i < cols.length; i++) {
                row[i] = (short) cols[i];
            }
        }
    }

    /** Big-endian writer with the client's string forms. */
    static final class Buf extends ByteArrayOutputStream {
        Buf u8(int v) { write(v); return this; }
        Buf s16(int v) { write(v >> 8); write(v); return this; }
        Buf s32(int v) { return s16(v >> 16).s16(v); }
        Buf raw(byte[] b) { write(b, 0, b.length); return this; }
        Buf blob(byte[] b) { return s16(b.length).raw(b); }
        Buf chars(String s) { for (char c : s.toCharArray()) s16(c); return this; }
        Buf ca(String s) { return u8(s.length()).chars(s); }
        Buf txt(String s) { return ca(s.length() > 120 ? s.substring(0, 120) : s); }

        Buf fixed(String s, int n, char pad) {
            for (int i = 0; i < n; i++) {
                s16(i < s.length() ? s.charAt(i) : pad);
            }
            return this;
        }
    }

    public static void main(String[] args) throws IOException {
        port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        if (port <= 0 || port > 32767) {
            // The client reads the server-list port as a signed s16.
            System.err.println("port must be 1..32767 (the client reads it as a signed short)");
            System.exit(2);
        }
        buildCatalogue();
        tileset = buildTileset();
        for (int m = 0; m < maps.length; m++) {
            maps[m] = buildMap(m);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        http.createContext("/", GameServer::handle);
        http.start();
        System.out.println("game server stand-in on http://" + HOST + ":" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        byte[] reply;
        int status = 200;
        try {
            if ("POST".equals(ex.getRequestMethod())) {
                reply = serve(readAll(ex.getRequestBody()));
            } else {
                reply = control(ex.getRequestURI().getRawQuery()).getBytes("UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = ("bad request: " + e).getBytes("UTF-8");
            status = 400;
        }
        ex.sendResponseHeaders(status, reply.length);
        OutputStream out = ex.getResponseBody();
        out.write(reply);
        out.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        Buf b = new Buf();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- framing

    static synchronized byte[] serve(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        if (in.readUnsignedByte() != 2) {
            throw new IOException("version byte is not 2");
        }
        int sequence = in.readInt();
        List<byte[]> chunks = new ArrayList<>();
        Hero[] who = new Hero[1];
        boolean ordered = false;
        StringBuilder log = new StringBuilder("seq " + sequence + " <-");
        while (in.available() >= 2) {
            byte[] packet = new byte[in.readShort() - 2];
            in.readFully(packet);
            boolean oneByte = packet[0] == 1 || packet[0] == 2 || packet[0] == 101;
            int id = oneByte ? packet[0] : (short) ((packet[0] << 8) | (packet[1] & 255));
            int skip = oneByte ? 1 : 2;
            log.append(oneByte ? " op" : " ").append(id);
            ordered |= !oneByte && (id == -55 || id == 25 || id == 24);
            DataInputStream p = new DataInputStream(new ByteArrayInputStream(packet, skip, packet.length - skip));
            try {
                if (oneByte) {
                    account(id, p, chunks);
                } else {
                    packet(id, p, chunks, who);
                }
            } catch (Exception e) {
                log.append("(bad packet: ").append(e).append(')');
            }
        }
        if (who[0] != null && !ordered) {
            // Server notices ride on a reply that has no ordering rule (25 first, 24 last).
            if (who[0].inWorld) {
                chunks.addAll(presence(who[0]));
            }
            // One chat line per reply: the client stops reading a reply at a line it filters out.
            boolean chat = false;
            for (Iterator<byte[]> it = who[0].notices.iterator(); it.hasNext(); ) {
                byte[] c = it.next();
                if (c[3] != (byte) 255 || c[2] != 0 || !chat) {
                    chat |= c[3] == (byte) 255 && c[2] == 0;
                    chunks.add(c);
                    it.remove();
                }
            }
        }
        if (chunks.isEmpty()) {
            chunks.add(chunk(0, new Buf()));
        }
        Buf reply = new Buf();
        log.append("  ->");
        for (byte[] c : chunks) {
            reply.raw(c);
            log.append(' ').append((short) ((c[2] << 8) | (c[3] & 255)));
        }
        System.out.println(log);
        return new Buf().s16(reply.size()).raw(reply.toByteArray()).toByteArray();
    }

    static byte[] chunk(int id, Buf body) {
        return new Buf().s16(4 + body.size()).s16(id).raw(body.toByteArray()).toByteArray();
    }

    /** A -1 reply that is not the server list: the client shows the text and returns to the title. */
    static byte[] message(String text) {
        return chunk(-1, new Buf().u8(1).u8(0).s32(0).u8(0).txt(text));
    }

    static String fixed(DataInputStream in, int n) throws IOException {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n && in.available() >= 2; i++) {
            char c = in.readChar();
            if (c != 0) {
                s.append(c);
            }
        }
        return s.toString();
    }

    static String ca(DataInputStream in) throws IOException {
        return fixed(in, in.readUnsignedByte());
    }

    // ---------------------------------------------------------------- accounts and characters

    /** Ops 1 (register) and 2 (log in): F10 account, F10 password, u8 1, s16 164. */
    static void account(int op, DataInputStream in, List<byte[]> out) throws IOException {
        String name = fixed(in, 10), password = fixed(in, 10);
        Account a = accounts.get(name);
        if (op == 1) {
            if (name.isEmpty() || password.isEmpty()) {
                out.add(message("\u7528\u6237\u540d\u548c\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a")); // name and password must not be empty
            } else if (a != null) {
                out.add(message("\u7528\u6237\u540d\u5df2\u88ab\u6ce8\u518c")); // name already registered
            } else {
                a = new Account();
                a.name = name;
                a.password = password;
                accounts.put(name, a);
                out.add(message("\u6ce8\u518c\u6210\u529f\uff0c\u8bf7\u767b\u9646")); // registered, please log in
            }
        } else if (op == 2) {
            if (a == null || !a.password.equals(password)) {
                out.add(message("\u7528\u6237\u540d\u6216\u5bc6\u7801\u9519\u8bef")); // wrong name or password
            } else {
                a.token = random.nextInt(Integer.MAX_VALUE - 1) + 1;
                out.add(serverList(a.token));
            }
        } else {
            out.add(chunk(0, new Buf())); // op 101 has no caller
        }
    }

    /** -1 success: token, two groups with one server each, both this machine; unused server rows are 19 zero bytes each. */
    static byte[] serverList(int token) {
        Buf b = new Buf().u8(2).u8(0).s32(token).u8(1).u8(2);
        String[][] groups = {{"\u672c\u673a\u670d\u52a1", "\u6d4b\u8bd5\u670d\u52a1\u5668"}, // "local service", "test server"
                {"\u5907\u7528\u670d\u52a1", "\u5907\u7528\u670d\u52a1\u5668"}}; // "spare service", "spare server"
        for (String[] group : groups) {
            b.fixed(group[0], 4, ' ').u8(1);
            b.fixed(group[1], 6, ' ');
            for (String part : HOST.split("\\.")) {
                b.u8(Integer.parseInt(part));
            }
            b.s16(port).u8(0);
            for (int i = 0; i < 9 * 19; i++) {
                b.u8(0);
            }
        }
        return chunk(-1, b);
    }

    static Hero heroByName(String name) {
        for (Account a : accounts.values()) {
            for (Hero h : a.heroes) {
                if (h.name.equals(name)) {
                    return h;
                }
            }
        }
        return null;
    }

    static Hero session(DataInputStream in, Hero[] who) throws IOException {
        byte[] ses = new byte[5];
        in.readFully(ses);
        Hero h = sessions.get((ses[0] << 24) | ((ses[1] & 255) << 16) | ((ses[2] & 255) << 8) | (ses[3] & 255));
        if (h != null) {
            who[0] = h;
        }
        return h;
    }

    /** Session plus the own character name that follows it; the name finds the hero after a restart. */
    static Hero sessionAndName(DataInputStream in, Hero[] who) throws IOException {
        Hero h = session(in, who);
        Hero named = heroByName(ca(in));
        return h != null ? h : named;
    }

    static void packet(int id, DataInputStream in, List<byte[]> out, Hero[] who) throws IOException {
        switch (id) {
            case 1: // heartbeat: session, bool flag, s16 11
                session(in, who);
                break;
            case 16: { // s32 -1, s32 token, F10 account -> -3 character list
                in.readInt();
                int token = in.readInt();
                Account a = accounts.get(fixed(in, 10));
                if (a == null || a.token != token) {
                    out.add(message("\u8bf7\u91cd\u65b0\u767b\u9646")); // please log in again
                    break;
                }
                Buf b = new Buf().u8(0).u8(a.heroes.size());
                for (Hero h : a.heroes) {
                    b.fixed(h.name, 4, '\0').u8(0).s16(look(h));
                }
                out.add(chunk(-3, b));
                break;
            }
            case -2: { // u8 type, CA account, CA name -> -2 ok, text
                int type = in.readUnsignedByte();
                Account a = accounts.get(ca(in));
                String name = ca(in);
                String error = a == null ? "\u8bf7\u91cd\u65b0\u767b\u9646" // please log in again
                        : name.trim().isEmpty() || name.length() > 4 ? "\u540d\u5b57\u65e0\u6548" // invalid name
                        : a.heroes.size() >= 3 ? "\u89d2\u8272\u5df2\u6ee1" // character slots full
                        : heroByName(name) != null ? "\u540d\u5b57\u5df2\u88ab\u4f7f\u7528" : null; // name taken
                if (error == null) {
                    a.heroes.add(newHero(name, type));
                }
                out.add(chunk(-2, new Buf().u8(error == null ? 1 : 0).txt(error == null ? "\u521b\u5efa\u6210\u529f" : error))); // created
                break;
            }
            case -4: { // CA account, CA name -> -4 ok, text
                Account a = accounts.get(ca(in));
                Hero h = heroByName(ca(in));
                boolean ok = a != null && h != null && a.heroes.remove(h);
                if (ok) {
                    sessions.remove(h.session);
                }
                out.add(chunk(-4, new Buf().u8(ok ? 1 : 0).txt(ok ? "\u5220\u9664\u6210\u529f" : "\u89d2\u8272\u4e0d\u5b58\u5728"))); // deleted / no such character
                break;
            }
            case -55: { // s32 token, u8 2, u8 slot, CA account, CA name -> -55 data of the named character
                int token = in.readInt();
                in.readByte();
                in.readUnsignedByte(); // slot
                Account a = accounts.get(ca(in));
                Hero h = heroByName(ca(in));
                if (a == null || a.token != token) {
                    out.add(message("\u8bf7\u91cd\u65b0\u767b\u9646")); // please log in again
                    break;
                }
                if (h == null || !a.heroes.contains(h)) {
                    out.add(message("\u89d2\u8272\u4e0d\u5b58\u5728")); // no such character
                    break;
                }
                sessions.remove(h.session);
                h.session = nextSession++;
                sessions.put(h.session, h);
                h.inWorld = false;
                h.signs = 0;
                who[0] = h;
                h.entering = true;
                out.add(chunk(-55, enter(h)));
                h.notices.add(info(h)); // rides on the next reply, after the map
                break;
            }
            case 25: // session, name -> 25 tileset records
                sessionAndName(in, who);
                out.add(chunk(25, new Buf().raw(tileset)));
                break;
            case 24: { // session, s8 dir, s8 target (-1 = none: entering or a plain exit), u8 destX, u8 destY -> 24 map
                Hero h = session(in, who);
                in.readByte();
                int target = in.readByte(), x = in.readUnsignedByte(), y = in.readUnsignedByte();
                int map = target >= 0 && target < maps.length ? target : h == null ? 0 : h.map;
                if (h != null) {
                    if (h.entering) {
                        x = h.equip[3] & 255;
                        y = h.equip[4] & 255;
                        h.entering = false;
                    } else if (target < 0) {
                        for (int[] e : EXITS[h.map]) {
                            if (e[3] == x && e[4] == y) {
                                map = e[2]; // the exit of the current map that leads to x, y
                            }
                        }
                    }
                    h.map = map;
                    h.equip[3] = (byte) x;
                    h.equip[4] = (byte) y;
                    h.inWorld = true;
                    h.seen.clear();
                } else if (target < 0) {
                    x = 32;
                    y = 32;
                }
                out.add(chunk(24, new Buf().u8(x).u8(y).raw(maps[map])));
                break;
            }
            case 19: { // session, u8 tileX, u8 tileY, bool
                Hero h = session(in, who);
                byte x = in.readByte(), y = in.readByte();
                boolean panorama = in.readBoolean();
                if (h != null) {
                    h.equip[3] = x;
                    h.equip[4] = y;
                    h.panorama = panorama;
                    if (h.team != null && h.team.get(0) == h) { // the members follow their leader
                        for (Hero m : h.team.subList(1, h.team.size())) {
                            m.notices.add(chunk(131, new Buf().u8(x).u8(y)));
                        }
                    }
                }
                break;
            }
            case 214: { // system item: session, name -> -11 the character's info, as it stands now
                Hero h = sessionAndName(in, who);
                if (h != null) {
                    out.add(info(h));
                }
                break;
            }
            case 217: { // invite by phone: session, name, CA "name:number", u8 face -> 253 confirmation
                Hero h = sessionAndName(in, who);
                String text = ca(in), number = text.substring(text.indexOf(':') + 1).trim();
                boolean ok = h != null && number.matches("[0-9]{5,15}");
                out.add(chunk(253, new Buf().txt(ok ? "\u5df2\u5411" + number + "\u53d1\u51fa\u9080\u8bf7" // invitation sent to
                        : "\u53f7\u7801\u65e0\u6548"))); // invalid number
                break;
            }
            case -6: { // save; a player who has entered a shared battle and saves has left it (a flee sends no 199)
                Hero h = sessionAndName(in, who);
                save(id, h, in);
                if (h != null && h.battle != null && h.entered == h.battle) {
                    Battle b = h.battle;
                    h.battle = null;
                    b.rows.remove(h);
                    turn(b);
                }
                break;
            }
            case 218: // save after a script item roll: u8 result before the mask
                save(id, sessionAndName(in, who), in);
                break;
            case -10: { // friends: u8 n, n x CA
                Hero h = sessionAndName(in, who);
                List<String> list = new ArrayList<>();
                for (int n = in.readUnsignedByte(); n > 0; n--) {
                    list.add(ca(in));
                }
                if (h != null) {
                    h.friends = list;
                }
                break;
            }
            case 81: { // quest log: u8 n, n x (s16 id, CA text)
                Hero h = sessionAndName(in, who);
                List<Object[]> list = new ArrayList<>();
                for (int n = in.readUnsignedByte(); n > 0; n--) {
                    list.add(new Object[] {in.readShort(), ca(in)});
                }
                if (h != null) {
                    h.quests = list;
                }
                break;
            }
            case 210: { // skill teacher: u8 class -> 210 skills for sale, each 9 x s16 + CA name
                sessionAndName(in, who);
                Buf b = new Buf();
                int n = 0;
                for (Entry e : skills.values()) {
                    if (e.row[1] > 5) {
                        for (int c = 0; c < 9; c++) {
                            b.s16(e.row[c]);
                        }
                        b.ca(e.name);
                        n++;
                    }
                }
                out.add(chunk(210, new Buf().u8(n).raw(b.toByteArray())));
                break;
            }
            case 249: case 250: case 251: case 252: case 253: case 255: { // chat: session, CA text, u8 face (not 251)
                Hero h = session(in, who);
                String text = ca(in);
                int face = id == 251 ? 0 : in.readUnsignedByte();
                if (h != null) {
                    chat(h, id, text, face);
                }
                break;
            }
            case 254: { // private message: CA target, CA text ("name：text"), u8 face
                Hero h = sessionAndName(in, who), to = heroByName(ca(in));
                String text = ca(in);
                if (h != null && to != null) {
                    to.notices.add(say(0xFFFF00, in.readUnsignedByte(), text));
                }
                break;
            }
            case 106: { // team invitation of the player named
                Hero h = sessionAndName(in, who), to = heroByName(ca(in));
                if (h != null && to != null && to != h && to.team == null) {
                    to.invitedBy = h;
                    to.notices.add(chunk(128, new Buf().ca(h.name)));
                }
                break;
            }
            case 129: // invitation accepted: the inviter leads, the invitee becomes a member
            case 130: { // declined
                Hero h = sessionAndName(in, who), from = heroByName(ca(in));
                if (h == null || from == null || h.invitedBy != from) {
                    break;
                }
                h.invitedBy = null;
                if (id == 130) {
                    from.notices.add(chunk(253, new Buf().txt(h.name + "\u62d2\u7edd\u7ec4\u961f"))); // declines the team
                }
                if (id == 129 && h.team == null && (from.team == null || from.team.get(0) == from && from.team.size() < 5)) {
                    if (from.team == null) {
                        from.team = new ArrayList<>();
                        from.team.add(from);
                        from.notices.add(chunk(129, new Buf().u8(0)));
                    }
                    from.team.add(h);
                    h.team = from.team;
                    out.add(chunk(129, new Buf().u8(from.team.size() - 1)));
                }
                break;
            }
            case 132: { // leave the team; a leader leaving ends it
                Hero h = sessionAndName(in, who);
                if (h != null && h.team != null) {
                    List<Hero> team = h.team;
                    for (Hero m : team.get(0) == h || team.size() <= 2 ? new ArrayList<>(team) : Arrays.asList(h)) {
                        m.team = null;
                        team.remove(m);
                        m.notices.add(chunk(132, new Buf()));
                    }
                }
                break;
            }
            case 20: { // challenge the player named: a battle of the two (196 kind 0)
                Hero h = sessionAndName(in, who), to = heroByName(ca(in));
                if (h != null && to != null && to != h && to.inWorld && to.map == h.map && h.battle == null && to.battle == null) {
                    Battle b = new Battle();
                    b.slots[0] = h;
                    b.slots[5] = to;
                    startBattle(b);
                }
                break;
            }
            case 75: { // the client has entered the battle that 196 started
                Hero h = sessionAndName(in, who);
                if (h != null) {
                    h.entered = h.battle;
                }
                break;
            }
            case 196: { // the team leader met monsters: u8 n, n x u8
                Hero h = sessionAndName(in, who);
                if (h != null && h.team != null && h.team.get(0) == h && h.battle == null) {
                    Battle b = new Battle();
                    b.team = true;
                    b.monsters = Math.min(5, in.readUnsignedByte());
                    for (int i = 0; i < h.team.size(); i++) {
                        b.slots[i] = h.team.get(i);
                    }
                    startBattle(b);
                }
                break;
            }
            case 197: { // a turn: s32 battle, s16 turn, u8 n, own row, then the monster rows, 12 x s16 each
                Hero h = sessionAndName(in, who);
                in.readInt();
                in.readShort();
                in.readByte();
                Battle b = h == null ? null : h.battle;
                if (b == null) {
                    break;
                }
                List<short[]> rows = new ArrayList<>();
                while (in.available() >= 24) {
                    short[] row = new short[12];
                    for (int i = 0; i < 12; i++) {
                        row[i] = in.readShort();
                    }
                    rows.add(row);
                }
                if (!rows.isEmpty()) {
                    b.rows.put(h, view(rows.remove(0), shift(b, h)));
                }
                if (h == b.slots[0] && b.team) {
                    b.monsterRows = rows; // the leader's client plays the monsters
                }
                turn(b);
                break;
            }
            case 199: { // battle end: s32 battle, s16 turn, u8 kind, u8 outcome, u8 death, then rewards or drops
                Hero h = sessionAndName(in, who);
                in.readInt();
                in.readShort();
                int kind = in.readUnsignedByte(), outcome = in.readUnsignedByte();
                in.readByte();
                if (h == null) {
                    break;
                }
                if (kind == 2) { // a won solo fight: the drops are granted with 200
                    Buf items = new Buf();
                    int n = outcome == 0 ? in.readUnsignedByte() : 0;
                    for (int i = 0; i < n; i++) {
                        give(h, items, item(in.readShort()), 1);
                    }
                    out.add(chunk(200, new Buf().u8(n).raw(items.toByteArray())));
                    break;
                }
                Battle b = h.battle;
                if (b != null && !b.team) { // a challenge: a reported loss decides it, a won fight waits for the other's report
                    if (outcome == 0 && ++b.reports < 2) {
                        break;
                    }
                    for (Hero m : b.slots) { // the reporter gets its result; the other player has won
                        if (m != null && m.battle == b) {
                            m.battle = null;
                            int result = m == h ? outcome : 0;
                            (m == h ? out : m.notices).add(chunk(199, new Buf().u8(result).u8(result)));
                        }
                    }
                    break;
                }
                Buf r = new Buf().u8(outcome).u8(outcome); // result; a loss costs rank points
                if (outcome == 0 && h.team != null) { // team rewards, shared among the players of the battle
                    int players = 0;
                    for (Hero m : b != null ? b.slots : new Hero[0]) {
                        players += m != null ? 1 : 0;
                    }
                    for (int i = 0; i < 3; i++) {
                        r.s32(kind == 0 ? in.readInt() / Math.max(1, players) : 0);
                    }
                    r.u8(0);
                }
                if (b != null) {
                    h.battle = null;
                    b.rows.remove(h);
                }
                out.add(chunk(199, r));
                break;
            }
            case 51: { // stall opened: u8 n, n x (14 x s16, CA name)
                Hero h = sessionAndName(in, who);
                List<Object[]> rows = new ArrayList<>();
                for (int n = in.readUnsignedByte(); n > 0 && in.available() > 28; n--) {
                    short[] row = new short[14];
                    for (int i = 0; i < 14; i++) {
                        row[i] = in.readShort();
                    }
                    rows.add(new Object[] {row, ca(in), (int) row[11]});
                }
                if (h != null) {
                    h.stall = rows;
                    h.stallSerial++;
                    h.signs |= 0x4000;
                }
                break;
            }
            case 50: { // view the stall of the player named -> 51 owner, serial, rows with the stock left
                sessionAndName(in, who);
                Hero o = heroByName(ca(in));
                if (o == null || o.stall == null) {
                    out.add(chunk(51, new Buf().u8(0)));
                    break;
                }
                Buf b = new Buf().ca(o.name).s32(o.stallSerial).u8(o.stall.size());
                for (Object[] r : o.stall) {
                    for (short v : (short[]) r[0]) {
                        b.s16(v);
                    }
                    b.ca((String) r[1]);
                }
                out.add(chunk(51, b));
                break;
            }
            case 54: { // buy from a stall: CA owner, s32 serial, u8 n, n x (s32 id, s32 count), s32 -> 52 ok, money
                Hero h = sessionAndName(in, who), o = heroByName(ca(in));
                int serial = in.readInt(), n = in.readUnsignedByte(), total = 0;
                int[][] bought = new int[n][];
                boolean ok = h != null && o != null && o.stall != null && serial == o.stallSerial;
                for (int i = 0; i < n; i++) {
                    bought[i] = new int[] {in.readInt(), in.readInt()};
                    short[] row = ok ? stallRow(o, bought[i][0]) : null;
                    ok &= row != null && row[11] >= bought[i][1];
                    total += row == null ? 0 : bought[i][1] * (row[12] << 16 | row[13] & 0xFFFF);
                }
                ok &= h != null && total <= h.resources[1];
                if (ok) {
                    for (int[] b : bought) {
                        stallRow(o, b[0])[11] -= b[1];
                    }
                    o.takings += total;
                    h.resources[1] -= total;
                }
                out.add(chunk(52, new Buf().u8(ok ? 1 : 0).s32(h == null ? 0 : h.resources[1])));
                break;
            }
            case 53: { // stall closed -> 53 u8 n, n x (s32 id, s32 stock left), s32 money with the takings
                Hero h = sessionAndName(in, who);
                if (h == null || h.stall == null) {
                    break;
                }
                Buf b = new Buf().u8(h.stall.size());
                for (Object[] r : h.stall) {
                    short[] row = (short[]) r[0];
                    b.s32(row[0]).s32(row[11]);
                    int sold = (Integer) r[2] - row[11];
                    for (int[] it : h.inventory) {
                        if (it[0] == row[0] && sold > 0) {
                            it[1] -= (row[0] >> 13 & 7) >= 3 ? sold : it[1];
                            break;
                        }
                    }
                    h.inventory.removeIf(it -> it[1] <= 0);
                }
                h.resources[1] += h.takings;
                out.add(chunk(53, b.s32(h.resources[1])));
                h.stall = null;
                h.takings = 0;
                h.signs &= ~0x4000;
                break;
            }
            case 55: { // auto-hunt started
                Hero h = sessionAndName(in, who);
                if (h != null) {
                    h.huntStart = System.currentTimeMillis();
                    h.signs |= 0x2000;
                }
                break;
            }
            case 56: { // auto-hunt stopped -> 56 the potions found, one per 5 s hunted (at least one)
                Hero h = sessionAndName(in, who);
                if (h == null || (h.signs & 0x2000) == 0) {
                    break;
                }
                h.signs &= ~0x2000;
                int found = (int) Math.min(20, 1 + (System.currentTimeMillis() - h.huntStart) / 5000);
                Buf items = new Buf();
                give(h, items, item(POTION), found);
                out.add(chunk(56, new Buf().u8(1).raw(items.s16(found).toByteArray())));
                break;
            }
            case 80: { // level reached: u8 level -> 80 the rank points of this level and of the next
                Hero h = sessionAndName(in, who);
                int level = in.readUnsignedByte();
                if (h != null) {
                    h.equip[2] = (byte) level;
                }
                out.add(chunk(80, new Buf().s32(rank(level)).s32(rank(level + 1))));
                break;
            }
            default: // everything else gets the no-op reply
                if (in.available() >= 5 && id != -1) {
                    session(in, who);
                }
        }
    }

    /** -11: age in days, level code, title (none), rank points, friends, quests logged, stat 5. */
    static byte[] info(Hero h) {
        int days = (int) ((System.currentTimeMillis() - h.created) / 86400000L);
        return chunk(-11, new Buf().s32(days).u8(0).u8(0).s32(h.resources[0]).s32(h.friends.size())
                .s32(h.quests.size()).s16(h.stats[5]));
    }

    static Hero newHero(String name, int type) {
        Hero h = new Hero();
        h.name = name;
        h.type = type;
        h.equip = new byte[] {0, 0, 1, 32, 32, (byte) ((type & 1) << 7), 0};
        h.inventory.add(new int[] {SWORD, 128}); // column 10 bit 7: can be enhanced once
        h.inventory.add(new int[] {GEM, 2});
        h.inventory.add(new int[] {POTION, 3});
        for (int id = 1; id <= 5; id++) {
            h.learned.add(new int[] {id, 1});
        }
        return h;
    }

    /** -3 look word: bit 15 gender, bits 9-10 sprite set from the class (as the client packs it). */
    static int look(Hero h) {
        int cls = h.equip[1];
        return (h.equip[5] & 0x80) << 8 | (cls > 0 ? cls / 8 + 1 : 0) << 9;
    }

    /** -6 / 218: mask bit 1 stats, 2 equipped (col0, col10), 4 inventory (col0, col10), 8 skills (id, level, 0). */
    static void save(int id, Hero h, DataInputStream in) throws IOException {
        if (h == null) {
            return;
        }
        if (id == 218) {
            in.readByte();
        }
        int mask = in.readUnsignedByte();
        if ((mask & 1) != 0) {
            in.readFully(h.equip);
            for (int i = 0; i < 3; i++) {
                h.resources[i] = in.readInt();
            }
            for (int i = 0; i < 10; i++) {
                h.stats[i] = in.readShort();
            }
            int flag = in.readShort(), value = in.readByte();
            if (flag > 0 && flag <= h.flags.length) {
                h.flags[flag - 1] = (byte) value; // index + 1 of the last changed quest-flag byte
            }
        }
        if ((mask & 2) != 0) {
            h.equipped = table(in, false);
        }
        if ((mask & 4) != 0) {
            h.inventory = table(in, false);
        }
        if ((mask & 8) != 0) {
            h.learned = table(in, true);
        }
        in.readInt(); // money change since the last save; the absolute money came with the stats
    }

    static List<int[]> table(DataInputStream in, boolean skill) throws IOException {
        List<int[]> list = new ArrayList<>();
        for (int n = in.readUnsignedByte(); n > 0; n--) {
            list.add(new int[] {in.readShort() & 0xFFFF, in.readUnsignedByte()});
            if (skill) {
                in.readShort();
            }
        }
        return list;
    }

    /** -55 body: welcome text, alt name, session, name colour, then the save block loadGame reads. */
    static Buf enter(Hero h) {
        String welcome = "\u6b22\u8fce\u6765\u5230\u65b0\u624b\u6751"; // welcome to the novice village
        Buf b = new Buf().u8(welcome.length() * 2).chars(welcome).ca("\u65b0\u4eba"); // alt name "newcomer"
        b.s32(h.session).u8(0x5A).u8(255).u8(255).u8(0).raw(h.equip);
        for (int v : h.resources) {
            b.s32(v);
        }
        for (short v : h.stats) {
            b.s16(v);
        }
        b.raw(h.flags).u8(h.equipped.size());
        for (int[] it : h.equipped) {
            Entry e = item(it[0]);
            for (int c = 0; c < 10; c++) {
                b.s16(e.row[c]);
            }
            b.s16(it[1]).fixed(e.name, 5, '\0');
        }
        b.u8(Math.min(30, h.inventory.size()));
        for (int[] it : h.inventory.subList(0, Math.min(30, h.inventory.size()))) {
            Entry e = item(it[0]);
            for (int c = 0; c < 10; c++) {
                b.s16(e.row[c]);
            }
            b.s16(it[1]).fixed(e.name, 5, '\0');
        }
        // Rows 0-4 are the basic attacks (one per weapon type); learned skills follow.
        List<int[]> rows = new ArrayList<>();
        for (int id = 1; id <= 5; id++) {
            rows.add(new int[] {id, 1});
        }
        for (int[] s : h.learned) {
            if (s[0] >= 1 && s[0] <= 5) {
                rows.get(s[0] - 1)[1] = s[1];
            } else if (skills.containsKey(s[0])) {
                rows.add(s);
            }
        }
        b.u8(rows.size());
        for (int[] s : rows) {
            Entry e = skills.get(s[0]);
            for (int c = 0; c < 9; c++) {
                b.s16(e.row[c]);
            }
            b.s16(s[1]).fixed(e.name, 10, '\0');
        }
        b.u8(h.friends.size());
        for (String f : h.friends) {
            b.fixed(f, 4, '\0');
        }
        b.u8(h.quests.size());
        for (Object[] q : h.quests) {
            b.s16((Short) q[0]).ca((String) q[1]);
        }
        // expFloor and nextLevelExp, the rank points of this level and of the next; tileset id 0
        return b.s32(rank(h.equip[2])).s32(rank(h.equip[2] + 1)).u8(0);
    }

    static Entry item(int id) {
        Entry e = items.get(id);
        return e != null ? e : new Entry("?", id, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    // ---------------------------------------------------------------- other players

    /** 17 players who came onto or left the map of h, 18 the ones who moved or changed their look. */
    static List<byte[]> presence(Hero h) {
        Buf added = new Buf(), moved = new Buf(), gone = new Buf();
        int na = 0, nm = 0, ng = 0;
        Map<Integer, Long> now = new HashMap<>();
        for (Hero o : sessions.values()) {
            if (o == h || !o.inWorld || o.map != h.map) {
                continue;
            }
            int x = o.equip[3] & 255, y = o.equip[4] & 255, look = look(o) | o.signs;
            long state = x | y << 8 | (long) (look & 0xFFFF) << 16;
            now.put(o.session, state);
            Long told = h.seen.get(o.session);
            if (told == null) {
                na++;
                added.u8(o.session).fixed(o.name, 4, '\0').ca("").s16(look).u8(x).u8(y).u8(255).u8(255).u8(255);
            } else if (told != state) {
                nm++;
                moved.u8(o.session).u8(x).u8(y).s16(look).u8(0);
            }
        }
        for (int session : h.seen.keySet()) {
            if (!now.containsKey(session)) {
                ng++;
                gone.u8(session);
            }
        }
        h.seen = now;
        List<byte[]> out = new ArrayList<>();
        if (na + ng > 0) {
            out.add(chunk(17, new Buf().u8(na).u8(ng).raw(added.toByteArray()).raw(gone.toByteArray())));
        }
        if (nm > 0) {
            out.add(chunk(18, new Buf().u8(nm).raw(moved.toByteArray())));
        }
        return out;
    }

    /** 255 chat line: colour, emoticon (6..17, else none), text. */
    static byte[] say(int rgb, int face, String text) {
        text = text.length() > 60 ? text.substring(0, 60) : text;
        return chunk(255, new Buf().u8(text.length()).u8(rgb >> 16).u8(rgb >> 8).u8(rgb).u8(face).chars(text));
    }

    /**
     * Chat channels: 255 everyone in the world (white, the colour the panorama option hides),
     * 253 the same map, 252 the team, 251 everyone, 249 the friends; 250 whispers to the player
     * named before "：" in the text (the form a reply from the message history has). The sender
     * sees its own line too.
     */
    static void chat(Hero h, int channel, String text, int face) {
        if (channel == 250) {
            int colon = text.indexOf(':'), mark = text.indexOf('\uff1a', colon + 1);
            Hero to = colon < 0 || mark < 0 ? null : heroByName(text.substring(colon + 1, mark).trim());
            if (to != null) {
                byte[] line = say(0xFFFF00, face, h.name + '\uff1a' + text.substring(mark + 1));
                to.notices.add(line);
                h.notices.add(line);
            }
            return;
        }
        int rgb = channel == 255 ? 0xFFFFFF : channel == 253 ? 0x80FF80 : channel == 252 ? 0x80FFFF
                : channel == 251 ? 0xFFA040 : 0xFF80FF;
        for (Hero o : sessions.values()) {
            if (o == h || o.inWorld && (channel == 255 || channel == 251 || channel == 253 && o.map == h.map
                    || channel == 252 && h.team != null && h.team == o.team
                    || channel == 249 && h.friends.contains(o.name))) {
                o.notices.add(say(rgb, face, text));
            }
        }
    }

    /** 196 to every player of the battle: kind 1 team, 0 two players; slot types 1 self, 2 other. */
    static void startBattle(Battle b) {
        for (Hero m : b.slots) {
            if (m == null) {
                continue;
            }
            m.battle = b;
            Buf p = new Buf().s32(b.id).u8(b.team ? 1 : 0).u8(b.monsters);
            for (int s = 0; s < 10; s++) {
                Hero o = b.slots[(s + shift(b, m)) % 10];
                boolean monster = b.team && s >= 5 && s < 5 + b.monsters;
                p.u8(o == m ? 1 : o != null || monster ? 2 : 0).s16(o != null ? look(o) : monster ? 2 : 0);
            }
            m.notices.add(chunk(196, p));
        }
    }

    /**
     * Each player sees a battle from its own side, slots 0-4, and the other side on 5-9: in a
     * challenge the player on slot 5 sees every slot number moved by 5.
     */
    static int shift(Battle b, Hero m) {
        return Arrays.asList(b.slots).indexOf(m) < 5 ? 0 : 5;
    }

    /** A copy of a turn row (12 x s16) with its unit's slot (col 0) and target (col 1) moved by the shift. */
    static short[] view(short[] row, int shift) {
        short[] r = row.clone();
        for (int c = 0; c < 2; c++) {
            if (r[c] >= 0 && r[c] <= 9) { // above 9 a whole side, -1 none
                r[c] = (short) ((r[c] + shift) % 10);
            }
        }
        return r;
    }

    /** Once every player still in the battle has sent its row, the turn goes to all of them, each in its own view. */
    static void turn(Battle b) {
        for (Hero m : b.slots) {
            if (m != null && m.battle == b && !b.rows.containsKey(m)) {
                return;
            }
        }
        if (b.rows.isEmpty()) {
            return;
        }
        List<short[]> rows = new ArrayList<>(b.rows.values());
        rows.addAll(b.monsterRows);
        for (Hero m : b.rows.keySet()) {
            Buf t = new Buf().u8(rows.size());
            for (short[] row : rows) {
                for (short v : view(row, shift(b, m))) {
                    t.s16(v);
                }
            }
            m.notices.add(chunk(197, t));
        }
        b.rows.clear();
    }

    static short[] stallRow(Hero o, int id) {
        for (Object[] r : o.stall) {
            if (((short[]) r[0])[0] == id) {
                return (short[]) r[0];
            }
        }
        return null;
    }

    /** Adds n of an item to the hero's bag and writes its ITEMS record (10 x s16, CA name). */
    static void give(Hero h, Buf items, Entry e, int n) {
        for (int c = 0; c < 10; c++) {
            items.s16(e.row[c]);
        }
        items.ca(e.name);
        for (int[] it : h.inventory) {
            if (it[0] == e.row[0] && (e.row[0] >> 13 & 7) >= 3) {
                it[1] += n;
                return;
            }
        }
        for (int i = 0; i < ((e.row[0] >> 13 & 7) >= 3 ? 1 : n); i++) {
            h.inventory.add(new int[] {e.row[0], (e.row[0] >> 13 & 7) >= 3 ? n : 0});
        }
    }

    /** Rank points a hero needs for a level: 100, 300, 600 ... for levels 2, 3, 4 ... */
    static int rank(int level) {
        return 100 * level * (level - 1) / 2;
    }

    // ---------------------------------------------------------------- notices (test control)

    static synchronized String control(String query) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String kv : query == null ? new String[0] : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) {
                q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            }
        }
        if (!q.containsKey("text")) {
            return "game server stand-in; GET /notice?id=253|-8&text=...[&to=name] queues a notice\n";
        }
        int id = Integer.parseInt(q.containsKey("id") ? q.get("id") : "253");
        if (id != 253 && id != -8) {
            return "id must be 253 or -8\n";
        }
        int n = 0;
        for (Hero h : sessions.values()) {
            if (!q.containsKey("to") || h.name.equals(q.get("to"))) {
                h.notices.add(chunk(id, new Buf().txt(q.get("text"))));
                n++;
            }
        }
        return "queued for " + n + " character(s)\n";
    }

    // ---------------------------------------------------------------- static world content

    static void buildCatalogue() {
        // Items: col0 (kind bits 13-15, subtype 10-12 (a weapon's 1-4: its basic attack), equip slot
        // 7-9), col1-5 bonuses (target bits 13-15 + amount), col6 class mask, col7 level, col8:col9 price.
        items.put(SWORD, new Entry("\u6728\u5251", SWORD, 5, 0, 0, 0, 0, 0x7FFF, 0, 0, 50)); // wooden sword
        items.put(ARMOUR, new Entry("\u5e03\u8863", ARMOUR, 0x2003, 0, 0, 0, 0, 0x7FFF, 0, 0, 40)); // cloth armour
        items.put(HELM, new Entry("\u94c1\u76d4", HELM, 0x2002, 0, 0, 0, 0, 0x7FFF, 5, 0, 120)); // iron helm, level 5
        items.put(GOLD_ARMOUR, new Entry("\u91d1\u7532", GOLD_ARMOUR, 0x2010, 0, 0, 0, 0, 0x7FFF, 0, 0, 5000)); // gold armour
        // Kind 3 subtype 1 (bits 10-12) heals column 2; kind 5 is a gem, its low nibble picks the bonus.
        items.put(POTION, new Entry("\u836f\u6c34", POTION, 0, 30, 0, 0, 0, 0x7FFF, 0, 1, 20)); // potion, 65556
        items.put(GEM, new Entry("\u5b9d\u77f3", GEM, 0, 0, 0, 0, 0, 0x7FFF, 0, 0, 100)); // gem
        // Skills: col0 (type bits 13-15, 0x800 harms the target, target mode low bits), col1 id
        // (high byte = level needed), col3 price, col5 (cost bits 7-15, hit % low 7), col6 (damage
        // in hundredths of the attack, taken in tenths, 10 or less a plain 1.0 x, << 5 | step per
        // level), col7 animation, col8 (price factor << 8 | cost per level); col9, the level, is
        // added per character.
        for (int t = 0; t < 5; t++) {
            skills.put(t + 1, new Entry("\u666e\u901a\u653b\u51fb", t << 13 | 0x801, t + 1, 0, 0, 0, 95, 8 << 5 | 1, 6, 0)); // normal attack
        }
        skills.put(0x0010, new Entry("\u91cd\u51fb", 5 << 13 | 0x801, 0x0010, 0, 20, 0, 5 << 7 | 90, 150 << 5 | 10, 7, 12 << 8 | 2)); // heavy strike
        skills.put(0x0111, new Entry("\u75be\u98ce\u65a9", 5 << 13 | 0x801, 0x0111, 0, 40, 0, 8 << 7 | 85, 220 << 5 | 10, 8, 12 << 8 | 3)); // gale slash
    }

    static final int[] TILE_RGB = {0x3CA03C, 0x2E802E, 0x707078, 0xD8C080, 0x905820, 0x404048};

    /** Tile 0 grass, 1 wall, 2 sand, 3 door; palette indexes into TILE_RGB. */
    static int tilePixel(int tile, int x, int y) {
        switch (tile) {
            case 0: return (x * 7 + y * 3) % 11 == 0 ? 1 : 0;
            case 1: return y % 8 == 7 || x % 8 == (y / 8 % 2) * 4 ? 5 : 2;
            case 2: return (x * 5 + y * 11) % 13 == 0 ? 4 : 3;
            default: return x == 0 || x == 15 || y == 0 ? 5 : 4;
        }
    }

    /** Reply 25 body: mc (128 x RGB), shop, head0, mp00..mp011, as parseMessage case 25 stores them. */
    static byte[] buildTileset() {
        Buf b = new Buf();
        for (int t = 0; t < 128; t++) {
            int rgb = t < 4 ? TILE_RGB[new int[] {0, 2, 3, 4}[t]] : 0;
            b.u8(rgb >> 16).u8(rgb >> 8).u8(rgb);
        }
        Buf shop = new Buf();
        int n = 0;
        for (Entry e : items.values()) {
            for (short c : e.row) {
                shop.s16(c);
            }
            shop.ca(e.name);
            n++;
        }
        b.blob(new Buf().s16(n).raw(shop.toByteArray()).toByteArray());
        int p = TILE_RGB.length;
        Buf head = new Buf().u8(p).raw(pngChunk("IEND", new byte[0])).raw(PNG_SIG);
        head.raw(pngChunk("IHDR", ihdr(16, 16))).raw(pngChunk("PLTE", plte(TILE_RGB))).raw(pngChunk("tRNS", trns(p)));
        b.blob(head.toByteArray());
        for (int r = 0; r < 12; r++) {
            Buf mp = new Buf();
            for (int id = r * 10; id < r * 10 + 10; id++) {
                if (id < 4) {
                    final int tile = id;
                    byte[] idat = pngChunk("IDAT", zlib(pixels(16, 16, (x, y) -> tilePixel(tile, x, y))));
                    mp.s16(idat.length - 12).write(idat, 8, idat.length - 8); // data + CRC
                } else {
                    mp.s16(0).s32(0); // unused tile id: empty entry, never decoded
                }
            }
            b.blob(mp.toByteArray());
        }
        return b.toByteArray();
    }

    /** Map m as a 64 x 64 grid: tile id, or -1 outside. */
    static int tileAt(int m, int x, int y) {
        if (x == 0 || y == 0 || x == 63 || y == 63) {
            return 1;
        }
        if (m == 0) {
            return x == 40 && y == 32 ? 3 : x >= 30 && x <= 34 && y == 34 ? 1 : 0;
        }
        return x == 6 && y == 6 ? 3 : 2;
    }

    /** Reply 24 body after the two start bytes (see parseMessage case 24). */
    static byte[] buildMap(int m) {
        Buf b = new Buf();
        byte[] ft = new byte[162]; // battle map: 2 unused bytes, 8 x 10 plane 0 (the map's ground), plane 1 empty
        Arrays.fill(ft, 2, 82, (byte) tileAt(m, 32, 32)); // a tile the map holds: the client loads only those
        Arrays.fill(ft, 82, 162, (byte) -1);
        b.blob(ft).u8(1); // has monster sprites
        b.blob(png(16, 16, new int[] {0, 0xC03020, 0x601810, 0xFFFFFF}, (x, y) -> {
            int dx = x - 8, dy = y - 9;
            return (dx == -3 || dx == 2) && dy == -3 ? 3 : dx * dx + dy * dy < 36 ? (dy > 3 ? 2 : 1) : 0;
        }));
        b.blob(new byte[] {1, 101, 0, 0, 16, 16}); // one region: frame 101 = the whole sheet
        byte[] pack = {1, 0, 5, 1, 101, 0, -8, -16}; // one frame: draw frame 101 at (-8, -16)
        for (int i = 0; i < 4; i++) {
            b.blob(pack); // h20, h21, h22, then s20
        }
        b.u8(1).blob(new byte[] {0, 0}); // a0: no events, no clips
        b.u8(1).blob(new byte[] {1, 0, 0, 0, 6, 1, 0, 0, 0}); // cl0: one empty frame
        b.u8(EXITS[m].length);
        for (int[] e : EXITS[m]) {
            b.u8(-1).u8(e[0]).u8(e[1]).u8(e[3]).u8(e[4]); // exit: -1 (no instance), x, y, destX, destY
        }
        // Monster types: 24 x s16 (HP, 2 defences, spawn %, flags, attack by level 5-9, level
        // weights 10-14, rank points, money, kill score, 3 x (drop item, chance of 65535)), name,
        // 5 attack names. Wolves are for beginners and always leave a potion; a bear is too strong.
        // None wander in the village: it has no monster types.
        int[] wolf = {12, 1, 1, 25, 0, 6, 8, 10, 12, 14, 60, 25, 10, 5, 0, 30, 8, 2, POTION, 65535, 0, 0, 0, 0};
        int[] bear = {400, 30, 30, 5, 0, 60, 60, 60, 60, 60, 100, 0, 0, 0, 0, 80, 50, 5, 0, 0, 0, 0, 0, 0};
        int[][] types = m == 0 ? new int[0][] : new int[][] {wolf, bear};
        b.u8(types.length);
        for (int[] monster : types) {
            for (int v : monster) {
                b.s16(v);
            }
            b.ca(monster == wolf ? "\u91ce\u72fc" : "\u9ed1\u718a"); // wild wolf, black bear
            for (String s : new String[] {"\u6495\u54ac", "\u6251\u51fb", "\u731b\u54ac", "\u568e\u53eb", "\u51b2\u649e"}) {
                b.ca(s); // bite, pounce, savage bite, howl, charge
            }
        }
        b.u8(2).blob(person(0x3050C0)).blob(person(0xA02828)); // NPC images 0 and 1
        if (m == 0) {
            b.u8(2).ca("\u5546\u4eba").u8(0x08).u8(24).u8(32).u8(2).blob(merchantScript()); // merchant
            b.ca("\u6b66\u5e08").u8(0x16).u8(24).u8(28).u8(0); // skill teacher: flags & 15 == 6, image 1
        } else {
            b.u8(0);
        }
        b.ca(m == 0 ? "\u65b0\u624b\u6751" : "\u57ce\u5916").u8(2); // title (novice village / outside town), 2 group sizes
        byte[] grid = new byte[2 + 2 * 4096 + 512];
        grid[0] = 64;
        grid[1] = 64;
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                int t = tileAt(m, x, y), i = y * 64 + x;
                grid[2 + i] = (byte) t;
                grid[2 + 4096 + i] = -1;
                if (t == 1) {
                    grid[8194 + i / 8] |= 0x80 >> (x % 8); // blocked
                }
            }
        }
        return b.raw(lzssLiterals(grid)).toByteArray();
    }

    /**
     * The merchant (flags 0x08: talks, shop of item kind 1, image 0) has two blocks. While the
     * quest flag is 0 it offers an errand in four parts (decline text, offer, thanks, quest-log
     * line); accepting sets the flag, logs the quest and gives two potions and 100 gold. Then it
     * only greets. Block: s16, (joiner, condition, operand)..., -1, s16 length, payload.
     */
    static byte[] merchantScript() {
        Buf offer = new Buf().u8(4);
        for (String t : new String[] {"\u90a3\u5c31\u7b97\u4e86\u3002", // never mind then
                "\u80fd\u5e2e\u6211\u9001\u4fe1\u5417\uff1f\u63095\u7b54\u5e94\uff0c7\u62d2\u7edd\u3002", // deliver a letter? 5 yes, 7 no
                "\u591a\u8c22\uff01\u8fd9\u662f\u8c22\u793c\u3002", // thanks, here is a reward
                "\u7ed9\u6b66\u5e08\u9001\u4fe1"}) { // quest log: take the letter to the teacher
            offer.ca(t);
        }
        byte[] accept = new Buf().u8(3).u8(0).s16(QUEST_FLAG).u8(1).u8(4).s16(POTION).u8(2).u8(8).s32(100).toByteArray();
        offer.blob(accept).u8(0); // accepting runs 3 ops (flag, item, gold); declining runs none
        byte[] hello = new Buf().u8(1).ca("\u6b22\u8fce\u5149\u4e34\uff0c\u9700\u8981\u4ec0\u4e48\uff1f").toByteArray(); // welcome
        return new Buf().s16(0).u8(1).u8(0).s16(QUEST_FLAG).u8(-1).blob(offer.toByteArray()) // if the flag is 0
                .s16(0).u8(1).u8(16).u8(0).u8(-1).blob(hello).toByteArray(); // if level >= 0
    }

    /**
     * The client's LZSS (GameCanvas.8 decompress): u16 little-endian size, then groups of a control
     * byte (bit set = literal, LSB first) and 8 items. Literal-only groups decode the same for any
     * window size and start position, which the client never sets.
     */
    static byte[] lzssLiterals(byte[] data) {
        Buf b = new Buf().u8(data.length).u8(data.length >> 8);
        for (int i = 0; i < data.length; i += 8) {
            b.u8(0xFF).write(data, i, Math.min(8, data.length - i));
        }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- PNG

    static final byte[] PNG_SIG = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};

    static byte[] person(int cloth) {
        return png(16, 24, new int[] {0, 0xF0C090, cloth, 0x202020}, (x, y) -> {
            int dx = x - 8, dy = y - 5;
            if (dx * dx + dy * dy < 20) {
                return dy < -2 ? 3 : 1;
            }
            return y >= 10 && x >= 3 && x <= 12 ? (y >= 21 && x > 6 && x < 9 ? 0 : 2) : 0;
        });
    }

    /** An 8-bit palette PNG; palette index 0 is transparent. */
    static byte[] png(int w, int h, int[] palette, IntBinaryOperator pixel) {
        return new Buf().raw(PNG_SIG).raw(pngChunk("IHDR", ihdr(w, h))).raw(pngChunk("PLTE", plte(palette)))
                .raw(pngChunk("tRNS", trns(palette.length))).raw(pngChunk("IDAT", zlib(pixels(w, h, pixel))))
                .raw(pngChunk("IEND", new byte[0])).toByteArray();
    }

    static byte[] ihdr(int w, int h) {
        return new Buf().s32(w).s32(h).u8(8).u8(3).u8(0).u8(0).u8(0).toByteArray();
    }

    static byte[] plte(int[] rgb) {
        Buf b = new Buf();
        for (int c : rgb) {
            b.u8(c >> 16).u8(c >> 8).u8(c);
        }
        return b.toByteArray();
    }

    static byte[] trns(int n) {
        byte[] a = new byte[n];
        Arrays.fill(a, 1, n, (byte) -1);
        return a;
    }

    static byte[] pixels(int w, int h, IntBinaryOperator pixel) {
        Buf b = new Buf();
        for (int y = 0; y < h; y++) {
            b.u8(0); // filter: none
            for (int x = 0; x < w; x++) {
                b.u8(pixel.applyAsInt(x, y));
            }
        }
        return b.toByteArray();
    }

    static byte[] zlib(byte[] raw) {
        Deflater d = new Deflater(9);
        d.setInput(raw);
        d.finish();
        byte[] buf = new byte[raw.length + 64];
        int n = d.deflate(buf);
        d.end();
        return Arrays.copyOf(buf, n);
    }

    static byte[] pngChunk(String type, byte[] data) {
        CRC32 crc = new CRC32();
        byte[] t = type.getBytes();
        crc.update(t);
        crc.update(data);
        return new Buf().s32(data.length).raw(t).raw(data).s32((int) crc.getValue()).toByteArray();
    }
}
