/*
 * Exercises the Hocon wrapper: typed getters with defaults, in-place overrides and removals, and
 * merging of strings and folders with newer values winning. It also covers loading files,
 * evaluating arithmetic strings and flattening a subtree into a map.
 */
package dalberio.platform.util;

import com.typesafe.config.ConfigException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class HoconTest {
    @TempDir
    Path tmp;

    @Test
    void gettersDefaultsAndOverrides() {
        Hocon h = new Hocon("a { s = text, i = 7, l = 9000000000, d = 2.5, b = true, c = xyz, list = [x, y] }");
        assertEquals("text", h.getString("a.s"));
        assertEquals(7, h.getInt("a.i"));
        assertEquals(9000000000L, h.getLong("a.l"));
        assertEquals(2.5, h.getDouble("a.d"));
        assertTrue(h.getBoolean("a.b"));
        // getChar yields the first character of the value.
        assertEquals('x', h.getChar("a.c"));
        assertEquals(List.of("x", "y"), h.getStringList("a.list"));
        // A missing list gives null rather than an empty list.
        assertNull(h.getStringList("a.none"));
        assertEquals(3, h.getInt("a.none", 3));
        assertEquals("dflt", h.getString("a.none", "dflt"));
        // only a missing key gives the default
        assertThrows(ConfigException.WrongType.class, () -> h.getInt("a.s", 3));
        // getKeys lists only the direct children of the path.
        assertEquals(Set.of("s", "i", "l", "d", "b", "c", "list"), h.getKeys("a"));
        assertEquals(7, h.get("a").getInt("i"));
        // A missing sub-path gives null.
        assertNull(h.get("none"));

        h.set("a.i", 8);
        assertEquals(8, h.getInt("a.i"));
        assertEquals("8", h.getString("a.i"));
        // An override set as an int reads back as an int or a string, but not as a long.
        assertThrows(ConfigException.WrongType.class, () -> h.getLong("a.i"));
        // add makes the key read as absent, so the getters fall back to null or to the default.
        h.add("a.s");
        assertNull(h.getString("a.s"));
        assertEquals(3, h.getInt("a.s", 3));
        Hocon bare = new Hocon();
        bare.set("k", 1);
        // Defaults still apply to keys never set on an empty config.
        assertEquals(2, bare.getInt("other", 2));
        // the sub-config does not carry the overrides
        assertEquals(7, h.get("a").getInt("i"));
    }

    @Test
    void mergesGiveTheNewestSourcePrecedence() throws Exception {
        Hocon h = new Hocon("a = 1, b = 1");
        h.merge("b = 2, c = 2");
        assertEquals(List.of(1, 2, 2), List.of(h.getInt("a"), h.getInt("b"), h.getInt("c")));

        Files.createDirectories(tmp.resolve("sub"));
        Files.write(tmp.resolve("sub/one.conf"), "c = 3".getBytes());
        Files.write(tmp.resolve("two.txt"), "a = 3".getBytes());
        // Files are picked by suffix, sub-folders included; two.txt is skipped, so a stays 1 and c
        // becomes 3.
        h.mergeFolder(tmp.toFile(), ".conf");
        assertEquals(List.of(1, 2, 3), List.of(h.getInt("a"), h.getInt("b"), h.getInt("c")));

        Hocon f = new Hocon();
        f.loadFolder(tmp.toString(), ".txt");
        assertEquals(3, f.getInt("a"));
        Files.write(tmp.resolve("p.properties"), "x.y=5".getBytes());
        // A properties file is read with its dotted keys as paths.
        assertEquals(5, new Hocon(new File(tmp.toFile(), "p.properties")).getInt("x.y"));
        assertTrue(f.loadFromContext(tmp.resolve("p.properties").toString()));
        assertEquals(5, f.getInt("x.y"));
        // A missing file gives false.
        assertFalse(f.loadFromContext(tmp.resolve("missing.conf").toString()));
        Files.write(tmp.resolve("empty.conf"), new byte[0]);
        assertTrue(f.loadFromContext(tmp.resolve("empty.conf").toString()));
        // The empty file replaces what f held before instead of merging into it, so f is empty
        // afterwards.
        assertTrue(f.isEmpty());
    }

    @Test
    void expressionsAreEvaluated() {
        Hocon h = new Hocon("half = \"7/2\", bad = \"7/\", word = \"'a'\"");
        // The integer read truncates: 7/2 is 3.5 as a double and 3 as an int.
        assertEquals(3, h.eval2Int("half", 0));
        assertEquals(3.5, h.eval2Double("half", 0));
        // A malformed expression, a quoted word and a missing key each give the default.
        assertEquals(-1, h.eval2Int("bad", -1));
        assertEquals(-1, h.eval2Int("word", -1));
        assertEquals(-1, h.eval2Int("missing", -1));
    }

    @Test
    void populateToMapFlattensWithoutOverwriting() {
        Map<String, Object> map = new HashMap<>();
        map.put("a.b", "kept");
        new Hocon("a { b = 1, c { d = 2 } }").populateToMap("a", map);
        // Leaves become dotted keys under the prefix. a.b was already present, so it keeps its
        // value and only a.c.d is added.
        assertEquals(Map.of("a.b", "kept", "a.c.d", 2), map);
    }
}
