/*
 * Reads file queues for the whole process. bootstrap reads the "reader" config once and builds
 * maxReaders CLFReader instances for each "file" queue. It then bootstraps the Archiver and starts
 * a recon thread (this class) and a StatCollector thread. get spreads a bulk read over a queue's
 * readers, ack hands acknowledgements to the first reader, and updateServer tracks which callers
 * were active within MAX_WAIT so that qualify can split entities among them by hash. shutdown
 * stops both loops and closes every reader.
 */
package dalberio.platform.fileq;

import dalberio.platform.logger.CXLog;
import dalberio.platform.util.Hocon;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class Clari5Reader implements Runnable {

    /**
     * Five minutes in milliseconds. A caller that has not called get for longer than this is
     * dropped from its queue's server list.
     */
    private static final long MAX_WAIT = 5 * 60 * 1000L;
    /**
     * Set last in bootstrap, so get returns null until both threads have been started.
     */
    private static volatile boolean bootstrapped = false;
    private static ConcurrentHashMap<String, List<IReader>> qNameVsReaders  = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, String> directoryVsqName       = new ConcurrentHashMap<>();
    /**
     * One lock object per caller id, used inside get.
     */
    private static ConcurrentHashMap<String, Object> serverIdvsSyncObject   = new ConcurrentHashMap<>();
    private static volatile boolean toRecon = true;

    /**
     * Per queue, maps caller id to the time of its last get. The skip-list keeps the ids sorted,
     * giving qualify a stable order.
     */
    private static Map<String, ConcurrentSkipListMap<String, Long>> availableServers = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String, String> qNameVsUrl = new ConcurrentHashMap<>();

    public static List<String> qnames = new ArrayList<>();

    /**
     * A repeat call returns at once. Every key is added to qnames, including non-file types. A
     * blank or duplicate url throws FileNotFoundException, and an invalid reader throws
     * RuntimeException. Either leaves earlier queues registered while bootstrapped stays false.
     */
    public static synchronized void bootstrap(Hocon config) throws IOException {
        if (bootstrapped) return;
        Hocon cfg = config.get("reader");

        for (String key : cfg.getKeys()) {
            Hocon keyCfg = cfg.get(key);
            String qType = keyCfg.getString("type");
            qnames.add(key);
            if (qType.equals("file")) {
                String url = keyCfg.getString("url");
                long timeout = keyCfg.getLong("timeout");
                int maxReaders = keyCfg.getInt("maxReaders");
                boolean isArchivable = keyCfg.getBoolean("archivable", false);

                if (Clari5FileUtils.isNullCheckObject(url) ||
                        directoryVsqName.get(url) != null)
                    throw new FileNotFoundException(url);
                directoryVsqName.put(url, key);
                qNameVsUrl.put(key, url);
                List<IReader> readers = new ArrayList<>();
                for (int i = 0; i < maxReaders; i++) {
                    IReader reader = new CLFReader(url, timeout, isArchivable);
                    if (!reader.valid()) {
                        throw new RuntimeException("Cant Create Reader for Q : " + key);
                    }
                    reader.configure();
                    readers.add(reader);
                }
                qNameVsReaders.put(key, readers);
            }
            if (qType.equals("db")) {
             throw new RuntimeException("DB readers are not yet supported");
            }
        }
        Archiver.bootstrap(config);
        //file's of queus will be reconed every minute
        Thread t = new Thread(new Clari5Reader());
        t.start();

        Thread statThread = new Thread(new StatCollector());
        statThread.start();

        bootstrapped = true;
        System.out.println("Bootstrapped  = "+ bootstrapped);
    }


    /**
     * Linear reverse lookup over directoryVsqName; null when no file queue has that name.
     */
    public static   String getLocation (String qName) {
        String location = null;
        for (Map.Entry<String, String> entry : Clari5Reader.directoryVsqName.entrySet()){
            if (entry.getValue().equals(qName)) {
                location = entry.getKey();
            }
        }
        return location;
    }


    public static String getqName (String url) {
        return directoryVsqName.get(url);
    }


    @Override
    public void run() {
        // Recon goes only through the first reader of each queue, once a minute. An exception
        // skips the remaining queues for that round. An interrupt is logged and the loop continues
        // until shutdown clears toRecon.
        while (toRecon) {
            String currQ = null;
            try {
                for (List<IReader> readers : qNameVsReaders.values()) {
                    if (readers == null || readers.size() <= 0)continue;
                    currQ = readers.get(0).getQName();
                    readers.get(0).recon();
                }
            } catch (Exception ioex) {
                System.err.println("Error while recon " + ioex.getMessage());
                CXLog.error("MQRecon","QRecon","Error in Recon for Q : " +currQ , ioex);
            }

            try {
                Thread.sleep(1 * 60 * 1000L);
            } catch (InterruptedException e) {
                CXLog.fatal("MQRecon","Error","Recon Thread Interrupted",e);
            }
        }
    }


    /**
     * returns a response containing the messages read from the queue's readers.
     * Returns null if the reader is not bootstrapped or the queue is unknown.
     * An empty collection means the queue has no messages to deliver.
     */

    public static synchronized MQGetBulkResponse get(String qName, int bulkSize, String callerId, long timeout) {
        // The caller is registered before the bootstrap check, so even a rejected call marks it
        // active for qualify.
        updateServer(qName, callerId);
        if (!bootstrapped || qNameVsReaders.get(qName) == null) {
            System.err.println("Clari5Reader : Reader not bootstrapped.Returning null.Please provide configuration");
            CXLog.fatal("MQGet","Config","Get From Unknown Q:" + qName,null);
            return null;
        }

        Set<Clari5Payload> qBuffer = new HashSet<>();
        // putIfAbsent followed by get makes every thread lock the same object for a given caller.
        serverIdvsSyncObject.putIfAbsent(callerId, new Object());
        synchronized (serverIdvsSyncObject.get(callerId)) {
            List<IReader> readers = qNameVsReaders.get(qName);
            // floorMod keeps the start index in [0, size) even for a negative clock value. With 3
            // readers and a value of 10, reading starts at reader 1, then 2, then 0.
            int start = Math.floorMod(System.nanoTime(), readers.size());
            for (int i = 0; i < readers.size(); i++) {
                IReader reader = readers.get(start);
                start++;
                start = start % readers.size();
                // bulkSize counts down by each reader's result, and readers after it reaches 0 are
                // skipped. qBuffer is a HashSet keyed on internalId, so duplicate payloads
                // collapse.
                if (bulkSize > 0) {
                    Set<Clari5Payload> message = reader.read(bulkSize, callerId);
                    if (message != null) {
                        qBuffer.addAll(message);
                        bulkSize -= message.size();
                    }
                }
            }
        }
        MQGetBulkResponse resp = new MQGetBulkResponse();
        resp.payloads = qBuffer;
        // Records the deduplicated count actually returned.
        StatCollector.writeStat(qName, callerId, "outgoing", qBuffer.size());
        return resp;
    }




    /**
     * An empty entity id qualifies for every caller. Otherwise the entity hash modulo the number
     * of active callers picks one id from the sorted list. With callers [123, abc, dwfwfdw, xyz]
     * and a hash of 10, index 2 selects "dwfwfdw", and a negative remainder is made positive
     * first.
     */
    static boolean qualify (String qName, String entityId, String serverId) {
        if (entityId==null || entityId.isEmpty())
            return true;
        List<String> processors = new ArrayList<>();
        processors.addAll(availableServers.get(qName).navigableKeySet());
        int serverIndex = entityId.hashCode() % processors.size();
        serverIndex = serverIndex < 0 ? -serverIndex : serverIndex;
        return processors.get(serverIndex).equals(serverId);
    }


    /**
     * Acks go only to the first reader. The result is false only when the queue has no readers.
     */
    public static boolean ack(String qName, Set<Ack> ackOutput) {
        List<IReader> readers = qNameVsReaders.get(qName);
        if (readers == null || readers.size() <= 0) {
            return false;
        }
        readers.get(0).ack(ackOutput);
        return true;
    }

    /**
     * Refreshes this caller's timestamp, then evicts and logs each caller idle longer than
     * MAX_WAIT. Eviction happens only during a get, so stale entries stay until the next call for
     * that queue.
     */
    private static void updateServer (String qName, String serverid) {
        availableServers.putIfAbsent(qName, new ConcurrentSkipListMap<>());
        ConcurrentSkipListMap<String, Long> processors = availableServers.get(qName);
        processors.put(serverid, System.currentTimeMillis());
        for (String id : processors.keySet()) {
            if (processors.get(id) < System.currentTimeMillis() - MAX_WAIT) {
                processors.remove(id);
                CXLog.error("MQ"+qName,"ServiceHealth","Service Instance Down:" + id,null);
            }
        }
    }

    /**
     * Clears both loop flags. The recon thread notices only after its current one-minute sleep.
     */
    public static synchronized void shutdown() {
        toRecon = false;
        for (List<IReader> readers : qNameVsReaders.values()) {
            for (IReader iReader : readers) {
                iReader.close();
            }
        }
        StatCollector.toCollect = false;
    }


    /**
     * True once bootstrap has completed in this process.
     */
    public static boolean isLocal () {
        return bootstrapped;
    }


    /**
     * Ad hoc check of qualify after registering four callers for one queue.
     */
    public static void main(String[] args) throws IOException {
        updateServer("CMS","xyz");
        updateServer("CMS","dwfwfdw");
        updateServer("CMS","abc");
        updateServer("CMS","123");

        System.out.println(qualify("CMS","12345" ,"xyz"));
    }

}
