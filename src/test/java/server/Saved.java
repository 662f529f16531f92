package server;

import java.util.List;

/** What the game server stand-in keeps of a character: what its next entry into the world sends. */
public final class Saved {
    /** Map, tile x, tile y, and the panorama flag of the last packet 19. */
    public static int[] place(String name) {
        synchronized (GameServer.class) {
            GameServer.Hero h = GameServer.heroByName(name);
            return new int[] {h.map, h.equip[3], h.equip[4], h.panorama ? 1 : 0};
        }
    }

    /** Rank points, gold, skill points. */
    public static int[] resources(String name) {
        synchronized (GameServer.class) {
            return GameServer.heroByName(name).resources.clone();
        }
    }

    public static byte[] flags(String name) {
        synchronized (GameServer.class) {
            return GameServer.heroByName(name).flags.clone();
        }
    }

    /** Rows of (id, column 10 or level): 0 equipped, 1 bag, 2 skills. */
    public static String table(String name, int which) {
        synchronized (GameServer.class) {
            GameServer.Hero h = GameServer.heroByName(name);
            List<int[]> rows = which == 0 ? h.equipped : which == 1 ? h.inventory : h.learned;
            StringBuilder s = new StringBuilder();
            for (int[] r : rows) {
                s.append(Integer.toHexString(r[0])).append('/').append(r[1]).append(' ');
            }
            return s.toString().trim();
        }
    }
}
