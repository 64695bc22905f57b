/*
 * Wraps a Typesafe Config tree with a thread-safe map of per-key overrides, and offers typed
 * getters that check the overrides first and the parsed config second. Load methods replace the
 * config, while merge methods layer new content over it so that newer keys win and older ones fill
 * the gaps. Strings, strict JSON, properties and files are each parsed and then resolved on their
 * own, with environment variables available to substitutions. Sub-trees and object lists come back
 * as new wrappers without the overrides. A lazily created script engine lets string values be
 * evaluated as numeric expressions.
 */
package dalberio.platform.util;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigOrigin;
import com.typesafe.config.ConfigOriginFactory;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigResolveOptions;
import com.typesafe.config.ConfigSyntax;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class Hocon {

    /**
     * Tags each override so checkMap can tell whether a stored value matches the type a getter
     * asks for; only an exact tag match, or a request for STRING, succeeds.
     */
    enum Type {
        BOOLEAN,
        BOOLEAN_LIST,
        CHAR,
        CHAR_LIST,
        STRING,
        STRING_ARRAY,
        STRING_LIST,
        INT,
        INT_ARRAY,
        INT_LIST,
        LONG,
        LONG_ARRAY,
        LONG_LIST,
        DOUBLE,
        DOUBLE_ARRAY,
        DOUBLE_LIST,
        DATE,
        TIMESTAMP,
        STRUCTURE,
    }

    /**
     * Entry of the override map. A null value marks a key created by add(), which every scalar
     * getter then reports as null, and every defaulting one as its default.
     */
    static class Value {
        Type type;
        Object value;
        Value(Type t, Object v) {
            type = t;
            value = v;
        }
    }

    /**
     * Shared by every instance and created on first use; the volatile field plus the second null
     * check inside the lock make concurrent first callers build a single engine.
     */
    private volatile static ScriptEngine scriptEngine = null;
    private static ScriptEngine getScriptEngine() {
        if (scriptEngine == null) {
            synchronized(Hocon.class) {
                if (scriptEngine == null) {
                    scriptEngine = new ScriptEngineManager().getEngineByName("nashorn");
                }
            }
        }
        return scriptEngine;
    }

    /**
     * Overrides written by the setters and by add(); the scalar getters consult it before conf,
     * the list getters do not. Being a ConcurrentHashMap, it throws NullPointerException for a
     * null name.
     */
    private Map<String, Value> map = new ConcurrentHashMap<>();

    /**
     * Null until something is loaded or merged, which isOk() reports; getJSON, isEmpty, dump, get
     * and the origin accessors dereference it without checking, so they need a loaded config.
     */
    private Config conf = null;

    public Hocon(){
    }

    /**
     * Wraps an existing sub-tree for get and getList; the new instance starts with an empty
     * override map.
     */
    private Hocon(Config c) {
        this();
        conf = c;
    }

    /**
     * A null string leaves the instance unloaded rather than throwing; syntax errors surface as
     * ConfigException.
     */
    public Hocon(String cfg) throws ConfigException {
        this();
        if (cfg != null) {
            conf = parseString(cfg);
        }
    }

    /**
     * Picks properties syntax by a bare suffix test, so app.properties is read as key=value pairs
     * and every other name as HOCON.
     */
    public Hocon(File file) throws ConfigException {
        this();
        if (file != null) {
            if (file.getName().endsWith("properties")) {
                conf = parseProperties(file);
            }
            else {
                conf = parseFile(file);
            }
        }
    }

    protected static Config parseFile(String filename) throws ConfigException {
        return parseFile(new File(filename));
    }

    public void loadFolder(String folder, String extension) throws ConfigException {
        loadFolder(new File(folder), extension);
    }

    public void loadFolder(File folder, String extension) throws ConfigException {
        // The extension is a plain suffix match, so "conf" accepts both a.conf and aconf.
        loadFolder(folder, (dir,name)->name.endsWith(extension));
    }

    public void loadFolder(String folder, FilenameFilter ff) throws ConfigException {
        loadFolder(new File(folder), ff);
    }

    /**
     * Tries the name first as a resource of the thread's context class loader, then as a file
     * path, and returns false only when neither opens. Unlike the merge methods, the parsed result
     * replaces conf instead of layering over it.
     */
    public boolean loadFromContext(String file) throws ConfigException {
        InputStream iStream;
        try {
            // A failing lookup, such as a missing context loader, is treated like a resource that
            // is not there, so the file path is tried next.
            iStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(file);
        } catch (Exception e) {
            iStream = null;
        }
        if (iStream== null) {
            try {
                iStream = new FileInputStream(new File(file));
            } catch (FileNotFoundException ex) {
                iStream = null;
            }
        }

        if (iStream == null)
            return false;

        Scanner scanner = new Scanner(iStream);
        // The end-of-input delimiter makes the whole stream come back as a single token; an empty
        // stream gives an empty config.
        String s = scanner.useDelimiter("\\Z").hasNext() ? scanner.next() : "";
        scanner.close();

        try {
            iStream.close();
        } catch (IOException e) {}

        // This suffix test includes the dot, unlike the one in the File constructor.
        if (file.endsWith(".properties")) {
            conf = parseProperties(s);
        }
        else {
            conf = parseString(s);
        }

        return true;
    }

    /**
     * Delegates to mergeFolder, so the files found are layered over whatever conf already holds
     * rather than replacing it.
     */
    public void loadFolder(File folder, FilenameFilter ff) throws ConfigException {
        mergeFolder(folder, ff);
    }

    public void load(String s) throws ConfigException {
        if (s != null) {
            conf = parseString(s);
        }
    }

    public void loadJson(String strictJson) throws ConfigException {
        if (strictJson != null) {
           conf = parseJson(strictJson);
        }
    }

    public void mergeFolder(File folder, String extension) throws ConfigException {
        FilenameFilter ff = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(extension);
            }
        };

        mergeFolder(folder, ff);
    }

    public void mergeFolder(File folder, FilenameFilter ff) throws ConfigException {
        // A missing path or a plain file is ignored, leaving conf as it was.
        if (!folder.exists() || !folder.isDirectory()) {
            return;
        }

        // Files are merged in the order walk returns them, so keys from a later file win over
        // those from an earlier one. That order comes from File.listFiles, which is not sorted.
        for (File file : walk(false, folder, ff, null)) {
            mergeFile(file);
        }
    }

    public void mergeFile(File file) throws ConfigException {
        if (file == null)
            return;

        Config c = parseFile(file);
        // withFallback keeps c's values and fills the gaps from the old conf: with a=1,b=2 already
        // loaded and a file holding a=3, the result is a=3,b=2.
        conf = (conf != null) ? c.withFallback(conf) : c;
    }

    public void merge(String s) throws ConfigException {
        if (s != null) {
            Config  c = parseString(s);
            conf = (conf != null) ? c.withFallback(conf) : c;
        }
    }

    public void mergeJson(String strictJson) throws ConfigException {
        if (strictJson != null) {
            Config  c = parseJson(strictJson);
            conf = (conf != null) ? c.withFallback(conf) : c;
        }
    }

    public void merge(Hocon h) throws ConfigException {
        if ((h != null) && (h.conf != null)) {
            // Only the other instance's parsed config is layered on top; its override map is not
            // copied.
            conf = (conf != null) ? h.conf.withFallback(conf) : h.conf;
        }
    }

    public boolean isOk() {
        return (conf != null);
    }

    // setter

    public void set(String name, double value) {
        map.put(name, new Value(Type.DOUBLE, value));
    }

    public void set(String name, double[] values) {
        map.put(name, new Value(Type.DOUBLE_LIST, values));
    }

    public void set(String name, int value) {
        map.put(name, new Value(Type.INT, value));
    }

    public void set(String name, int[] values) {
        map.put(name, new Value(Type.INT_ARRAY, values));
    }

    public void set(String name, long value) {map.put(name, new Value(Type.LONG, value)); }

    public void set(String name, long[] values) {map.put(name, new Value(Type.LONG_ARRAY, values));}

    public void set(String name, String value) {
        map.put(name, new Value(Type.STRING, value));
    }

    public void set(String name, String[] values) {
        map.put(name, new Value(Type.STRING_ARRAY, values));
    }

    public void setIntList(String name, List<Integer> values) { map.put(name, new Value(Type.INT_LIST, values)); }

    public void setLongList(String name, List<Long> values) { map.put(name, new Value(Type.LONG_LIST, values)); }

    public void setDoubleList(String name, List<Double> values) { map.put(name, new Value(Type.DOUBLE_LIST, values)); }

    public void setStrList(String name, List<String> values) {
        map.put(name, new Value(Type.STRING_LIST, values));
    }

    /**
     * Stores a null-valued marker, so scalar getters return null for this key and the defaulting
     * getters return their default, without looking at conf.
     */
    public void add(String name) {
        map.put(name, new Value(Type.STRUCTURE, null));
    }

    /**
     * Returns the raw override entry, or null when the key was never set.
     */
    public Value getHandle(String name) {
        return map.get(name);
    }

    /**
     * After set("n", 5), a STRING request gives "5" via toString, an INT request gives 5, and a
     * LONG request throws WrongType because the tags differ. For an add() marker it returns the
     * Value itself, so callers can tell it apart from having no override, and it returns null when
     * the key has no entry.
     */
    private Object checkMap(String key, Type type) {
        if (map != null && map.size() > 0) {
            Value v = map.get(key);
            if (v != null) {
                if (v.value == null)
                    return v;
                if (v.type == type)
                    return v.value;
                if (type == Type.STRING)
                    return v.value.toString();
                throw new ConfigException.WrongType(ConfigOriginFactory.newSimple("override"), "Unable to convert from [" + v.type.name()
                    + "] to [" + type.name() + "] for [" + key + "]");
            }
        }
        return null;
    }

    /**
     * The parsed config, or an empty one when none was loaded, so a key without an override is
     * reported missing.
     */
    private Config parsed() {
        return (conf != null) ? conf : ConfigFactory.empty();
    }

    /**
     * Lookup order is: marker gives null, an override gives its value, otherwise conf is read,
     * where a missing key throws ConfigException.Missing.
     */
    public Boolean getBoolean(String key) throws ConfigException {
        Object obj = checkMap(key, Type.BOOLEAN);
        if (obj instanceof Value)
            return null;
        return obj != null ? (boolean)obj : parsed().getBoolean(key);
    }

    /**
     * Only a missing key, or one created by add(), yields the default; WrongType and other errors
     * still propagate.
     */
    public boolean getBoolean(String key, boolean value) throws ConfigException {
        try {
            Boolean v = getBoolean(key);
            return (v != null) ? v : value;
        }
        catch (ConfigException.Missing ex) {
            return value;
        }
    }

    public Integer getInt(String key) throws ConfigException {
        Object obj = checkMap(key, Type.INT);
        if (obj instanceof Value) {
            return null;
        }
        return obj != null ? (int)obj : parsed().getInt(key);
    }

    public int getInt(String key, int value) throws ConfigException {
        try {
            Integer v = getInt(key);
            return (v != null) ? v : value;
        }
        catch (ConfigException.Missing ex) {
            return value;
        }
    }

    /**
     * Evaluates the key's string as a script expression and truncates a numeric result toward
     * zero: "7/2" evaluates to 3.5 and returns 3. A non-numeric result, a missing key or a script
     * error gives the default.
     */
    public int eval2Int(String key, int value) throws ConfigException {
        Object obj;
        try {
            // getString applies the overrides too, so a value stored with set(name, int) is
            // evaluated from its text.
            obj = getScriptEngine().eval(getString(key));
            if (obj instanceof Double)
                return ((Double)obj).intValue();
            if (obj instanceof Integer)
                return ((Integer)obj).intValue();
            if (obj instanceof Long)
                return ((Long)obj).intValue();
            return value;
        }
        catch (ConfigException.Missing|ScriptException ex) {
            return value;
        }
    }

    /**
     * Works like eval2Int but widens each numeric result to double; a Float is widened from its
     * float value.
     */
    public double eval2Double(String key, double value) throws ConfigException {
        Object obj;
        try {
            obj = getScriptEngine().eval(getString(key));
            if (obj instanceof Double)
                return ((Double)obj).doubleValue();
            if (obj instanceof Float)
                return ((Float)obj).floatValue();
            if (obj instanceof Integer)
                return ((Integer)obj).intValue();
            if (obj instanceof Long)
                return ((Long)obj).longValue();
            return value;
        }
        catch (ConfigException.Missing|ScriptException ex) {
            return value;
        }
    }

    public String getString(String key) throws ConfigException {
        Object obj = checkMap(key, Type.STRING);
        if (obj instanceof Value)
            return null;
        return obj != null ? (String)obj : parsed().getString(key);
    }

    /**
     * Only a missing key gives the default here; an add() marker still returns null, unlike the
     * other defaulting getters.
     */
    public String getString(String key, String value) {
        try {
            return getString(key);
        }
        catch (ConfigException.Missing ex) {
            return value;
        }
    }

    public Double getDouble(String key) throws ConfigException {
        Object obj = checkMap(key, Type.DOUBLE);
        if (obj instanceof Value) {
            return null;
        }
        return obj != null ? (double)obj : parsed().getDouble(key);
    }

    public double getDouble(String key, double value) {
        try {
            Double v = getDouble(key);
            return (v != null) ? v : value;
        } catch (ConfigException.Missing ex) {
            return value;
        }
    }

    /**
     * A value from the config yields the first character of its string form, so "yes" gives 'y'.
     */
    public Character getChar(String key) throws ConfigException {
        Object obj = checkMap(key, Type.CHAR);
        if (obj instanceof Value) {
            return null;
        }
        return obj != null ? (char)obj : parsed().getString(key).charAt(0);
    }

    public char getChar(String key, char value) {
        try {
            Character v = getChar(key);
            return (v != null) ? v : value;
        } catch (ConfigException.Missing ex) {
            return value;
        }
    }

    public Long getLong(String key) throws ConfigException {
        Object obj = checkMap(key, Type.LONG);
        if (obj instanceof Value) {
            return null;
        }
        return obj != null ? (long)obj : parsed().getLong(key);
    }

    public long getLong(String key, long value) {
        try {
            Long v = getLong(key);
            return (v != null) ? v : value;
        } catch (ConfigException.Missing ex) {
            return value;
        }
    }

    /**
     * A value from the config is parsed by Timestamp.valueOf, which expects yyyy-[m]m-[d]d
     * hh:mm:ss[.f...] and otherwise throws IllegalArgumentException.
     */
    public Timestamp getTimeStamp(String key) throws ConfigException {
        Object obj = checkMap(key, Type.TIMESTAMP);
        if (obj instanceof Value) {
            return null;
        }
        return obj != null ? (Timestamp)obj : Timestamp.valueOf(parsed().getString(key));
    }

    public Timestamp getTimeStamp(String key, Timestamp value) {
        try {
            return getTimeStamp(key);
        }
        catch (ConfigException.Missing ex) {
            return value;
        }
    }

    /**
     * The list getters read conf only. This one and getIntList return null for a missing key,
     * while getDoubleList, getLongList and getCharacterList let ConfigException.Missing propagate.
     */
    public List<String> getStringList(String key) {
        if (conf == null)
            return null;
        try {
            return conf.getStringList(key);
        }
        catch (ConfigException.Missing ex) {
        }
        return null;
    }

    public List<Integer> getIntList(String key) {
        if (conf == null)
            return null;

        try {
            return conf.getIntList(key);
        }
        catch (ConfigException.Missing ex) {}
        return null;
    }

    public List<Double> getDoubleList(String key) {
        if (conf == null)
            return null;
        return conf.getDoubleList(key);
    }


    public List<Long> getLongList(String key) {
        if (conf == null)
            return null;
        return conf.getLongList(key);
    }

    /**
     * Keeps the first character of each string element, so ["ab","c"] becomes ['a','c'].
     */
    public List<Character> getCharacterList(String key) {
        if (conf == null) {
            return null;
        }
        List<Character> charList = new ArrayList<>();
        for(String str : conf.getStringList(key)) {
            charList.add(str.charAt(0));
        }
        return charList;
    }

    /**
     * A missing key gives null, and a value that is not an object throws WrongType from getConfig.
     */
    public Hocon get(String key) {
        try {
            Config c = conf.getConfig(key);
            return (c != null) ? new Hocon(c) : null;
        }
        catch (ConfigException.Missing ignore) {

        }
        return null;
    }

    public String getJSON() {
        return conf.root().render(ConfigRenderOptions.concise().setJson(true));
    }

    public boolean isEmpty() {
        return conf.isEmpty();
    }

    /**
     * A missing key counts as not empty.
     */
    public boolean isEmpty(String key) {
        try {
            return conf.getConfig(key).isEmpty();
        }
        catch (ConfigException.Missing ex) {}
        return false;
    }

    public String getFileName() {
        return conf.origin().filename();
    }

    public int getLineNum() {
        return conf.origin().lineNumber();
    }

    /**
     * Any ConfigException, including a value that is not an object, gives null.
     */
    public String getFileName(String key) {
        try {
            Config c = conf.getConfig(key);
            return (c != null) ? c.origin().filename() : null;
        }
        catch (ConfigException ex) {}
        return null;
    }

    public int getLineNum(String key) {
        return conf.getConfig(key).origin().lineNumber();
    }

    public String getInfo(String key) {
        return getInfo(conf, key);
    }

    public String getInfo() {
        return getInfo(conf, null);
    }

    public Config getConfig() {
        return conf;
    }

    public List<Hocon> getList(String key) {
        return getList(conf, key);
    }

    public List<Hocon> getList() {
        return getList(conf.atKey("_"), "_");
    }

    public Set<String> getKeys(String key) {
        return getKeys(conf, key);
    }

    public List<String> getKeysAsList(String key) {
        return getKeysAsList(conf, key);
    }

    public Set<String> getKeys() {
        // atKey nests the whole tree under "_", so the root's top-level keys can be read through
        // the same path-based helper.
        return getKeys(conf.atKey("_"), "_");
    }

    public List<String> getKeysAsList() {
        return getKeysAsList(conf.atKey("_"), "_");
    }

    public List<Object> getListOfList(String key) {
        return getListOfList(conf, key);
    }

    public List<Object> getListOfList() {
        return getListOfList(conf.atKey("_"), "_");
    }

    public String dump() {
        return conf.root().render();
    }

    public String pprint() {
        return conf.root().render(ConfigRenderOptions.defaults().setComments(false).setOriginComments(false));
    }

    /**
     * Flattens the value at key into map under dotted paths: with db = {host: h, port: 5}, it adds
     * db.host=h and db.port=5. Entries already in map are kept, not overwritten.
     */
    public void populateToMap(String key, Map map) {
        populateToMap(this, key, null, map);
    }
    private void populateToMap(Hocon hoc, String key, String ns, Map map) {
        ns = (ns == null ? "" : ns + ".") + key;
        Config conf = hoc.getConfig();
        // getAnyRef unwraps objects to Map, so each nested object recurses into its sub-tree, with
        // the path built so far as the prefix.
        Object obj = conf.getAnyRef(key);
        if (obj instanceof Map) {
            for (String it : (Set<String>)((Map)obj).keySet()) {
                populateToMap(hoc.get(key), it, ns, map);
            }
        }
        else if (! map.containsKey(ns)) {
            map.put(ns, obj);
        }
    }

    // begin : helpers

    private List<File> walk(boolean debug, File folder, FilenameFilter ff, List<File> files) {
        // Recurses depth-first into every subdirectory whatever the filter says; the filter only
        // decides which regular files join the shared list, and it receives the directory being
        // listed as its dir argument.
        File root = folder;
        if (debug) {
            System.err.println("Entering [" + root.getName() + "]");
        }
        if (files == null) {
            files = new ArrayList<>();
        }
        File list[] = folder.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read; the walk then
        // just ends for that branch.
        if (list == null) {
            if (debug) {
                System.err.println("Exiting [" + root.getName() + "]" + ".NIL");
            }
            return files;
        }
        for ( File f : list ) {
            if (f.isDirectory()) {
                if (debug) {
                    System.err.println("recurse => " + "[" + f.getName() + "]");
                }
                walk(debug, new File(f.getAbsolutePath()), ff, files);
            }
            else if (f.isFile()) {
                if (debug) {
                    System.err.println( " - [" + f.getName() + "]");
                }
                if (ff.accept(root, f.getName())) {
                    files.add(f);
                }
            }
        }
        if (debug) {
            System.err.println("Exiting [" + root.getName() + "]");
        }
        return files;
    }

    /**
     * Builds one pipe-separated line describing where the tree, or the sub-object at key, came
     * from; a missing key or a value that is not an object gives null.
     */
    private static String getInfo(Config c, String key) {
        if (key != null) {
            try {
                c = c.getConfig(key);
            }
            catch (ConfigException.Missing ex) {
                return null;
            }
            catch (ConfigException.WrongType ex) {
                return null;
            }
        }

        ConfigOrigin origin = c.origin();
        StringBuffer sb = new StringBuffer();
        sb.append("FileName:").append(origin.filename());
        sb.append("|Line#:").append(origin.lineNumber());
        sb.append("|resource:").append(origin.resource());
        sb.append("|URL:").append(origin.url());
        sb.append("|description:").append(origin.description());
        List<String> comments = origin.comments();
        if (comments != null) {
            sb.append("|comments:");
            for (String comment : comments)
                sb.append(comment).append(";");
        }
        return sb.toString();
    }

    /**
     * Wraps each object element of the list; a missing key gives null, and elements that are not
     * objects make getConfigList throw WrongType.
     */
    private static List<Hocon> getList(Config c, String key) {
        try {
            List<? extends Config> list = c.getConfigList(key);
            if (list == null)
                return null;
            List<Hocon> hlist = new ArrayList<Hocon>();
            for (Config cfg : list) {
                hlist.add(new Hocon(cfg));
            }
            return hlist;
        }
        catch (ConfigException.Missing ignore) {
        }
        return null;
    }

    private static Set<String> getKeys(Config c, String key) {
        try {
            ConfigObject co = c.getObject(key);
            return (co != null) ? co.keySet() : null;
        }
        catch (ConfigException.Missing ignore) {
        }
        return null;
    }

    private static List<String> getKeysAsList(Config c, String key) {
        try {
            // Copies the top-level key names of that object into a new mutable list.
            ConfigObject co = c.getObject(key);
            if (co == null)
                return null;
            List<String> keys = new ArrayList<String>();
            for (String k : co.keySet()) {
                keys.add(k);
            }
            return keys;
        }
        catch (ConfigException.Missing ignore) {
        }
        return null;
    }

    private static List<Object> getListOfList(Config c, String k) {
        try {
            ConfigList cl = c.getList(k);
            // unwrapped turns the list into plain Java values: nested lists, maps, strings and
            // numbers.
            return (cl != null) ? cl.unwrapped() : null;
        }
        catch (ConfigException.Missing ignore) {
        }
        return null;
    }

    /**
     * Each piece is resolved on its own before any merge, so a substitution such as ${HOME} must
     * be satisfied within that piece or from the environment, otherwise resolve throws.
     */
    private static Config parseString(String json) throws ConfigException {
        Config conf = ConfigFactory.parseString(json, ConfigParseOptions.defaults().setSyntax(ConfigSyntax.CONF));
        return conf.resolve(ConfigResolveOptions.defaults().setUseSystemEnvironment(true));
    }

    private static Config parseJson(String json) throws ConfigException {
        // Strict JSON syntax, so HOCON extras such as comments or unquoted keys are rejected.
        Config conf = ConfigFactory.parseString(json, ConfigParseOptions.defaults().setSyntax(ConfigSyntax.JSON));
        return conf.resolve(ConfigResolveOptions.defaults().setUseSystemEnvironment(true));
    }

    private static Config parseFile(File file) throws ConfigException {
        Config conf = ConfigFactory.parseFile(file, ConfigParseOptions.defaults().setSyntax(ConfigSyntax.CONF));
        return conf.resolve(ConfigResolveOptions.defaults().setUseSystemEnvironment(true));
    }

    private static Config parseProperties(File file) throws ConfigException {
        Config conf = ConfigFactory.parseFile(file, ConfigParseOptions.defaults().setSyntax(ConfigSyntax.PROPERTIES));
        return conf.resolve(ConfigResolveOptions.defaults().setUseSystemEnvironment(true));
    }

    private static Config parseProperties(String properties) throws ConfigException {
        Config conf = ConfigFactory.parseString(properties, ConfigParseOptions.defaults().setSyntax(ConfigSyntax.PROPERTIES));
        return conf.resolve(ConfigResolveOptions.defaults().setUseSystemEnvironment(true));
    }

    // end : helpers
}
