/*
 * Tracks one queue data file ending in .cxmsg through its sibling files: .lock for exclusive use,
 * .meta holding a retry count whose modification time marks the last close, .allotted listing
 * internal IDs already handed out, .ack listing acknowledged IDs, and .defer flagging the file for
 * reconciliation. A caller takes the lock with takeLock, which opens the reader and reloads
 * .allotted, and then calls read repeatedly. Each read serves matching backlog entries first, then
 * new lines that Clari5Reader.qualify accepts for the caller, and appends their IDs to .allotted.
 * Once the file and the backlog are both exhausted, close stamps .meta and drops the lock, and a
 * file that has outgrown its size limit is deferred. ack appends to .ack and forwards failures and
 * retries; recon compares .ack with the file's lines and then either removes the file or rewinds
 * it for another pass until MAX_RETRY.
 */
package dalberio.platform.fileq;

import dalberio.platform.logger.CXLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * CLFReader builds a new instance for each ack batch and each deferred file, so several instances
 * can exist for one path. State shared between them lives only in the sibling files; reader,
 * allotted and backlog belong to this instance alone.
 */
class CLFFile {

    /**
     * Holds the full path string, which becomes the batch ID of every payload read. CLFReader.ack
     * later turns it back into a Path to find this file again.
     */
    private String batchName;
    private Path currentFile;
    /**
     * Holds the directory three levels above the data file; ack passes it to
     * Clari5FileWriter.getInstance.
     */
    private String base;
    /**
     * IDs listed in .allotted when load ran, which read skips. New IDs go to the file but not to
     * this set, because the sequential reader never returns to a line it has already passed.
     */
    private Set<String> allotted;
    /**
     * Derived in the constructor and stays 0 if parsing fails before it is set; isMaxed compares
     * the file size against it.
     */
    private long max_allowed_size = 0;
    /**
     * recon rewinds the file while the .meta count is below this value.
     */
    private static final int MAX_RETRY = 3;

    /**
     * Null means closed (see isClosed); load sets it and close clears it.
     */
    private BufferedReader reader = null;
    private String qname = null;

    private Path ackFile = null;
    private Path allottedFile = null;
    /**
     * Package-visible because CLFReader.recon reads this file's modification time.
     */
    Path deferFile = null;
    private Path metaFile = null;
    private Path lockFile = null; 

    private boolean isLoaded = false;

    /**
     * Holds lines that were valid and unallotted but not qualified for the caller that read them,
     * so they can be served to a later caller. They exist only in memory and are guarded by the
     * set's own monitor.
     */
    private final Set<Clari5Payload> backlog = new HashSet<>();
    /**
     * Milliseconds by which the local clock runs ahead of the file system clock, as measured by
     * CLFReader. now() subtracts it so that comparisons with file modification times use one
     * clock.
     */
    private long offset ;
    private boolean isArchivable = true;
   /**
    * Written as the "retry" stat on every read and reset to 0 by ack.
    */
   private  long retryCount = 0;

    /**
     * Written as the "errored" stat on every read and reset to 0 by ack.
     */
    private  long erroredCount = 0;
    /**
     * Runs once per instance, after takeLock. It creates .meta holding "0", the retry count, so
     * isFresh turns false. When an .allotted file exists, IDs already allotted are reloaded so read
     * skips them.
     */
    private synchronized void load() throws IOException {
        // A second takeLock on the same instance must not reopen the reader or lose the allotted
        // set.
        if (isLoaded) return;
        try {
            reader = getBufferReader(currentFile);
            // .meta is created with "0" only when absent, so a rewound file keeps its retry count.
            // Its existence is what makes isFresh false from now on.
            if (!metaFile.toFile().exists()) {
                Files.write(metaFile, "0".getBytes(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            }
            allotted = new HashSet<>();
            // With no .allotted file nothing has been handed out yet, so the empty set stands.
            if (allottedFile.toFile().exists())
                allotted = Clari5FileUtils.getLines(allottedFile);
            isLoaded = true;
        } catch (IOException e) {
            CXLog.error("CLFFile", "load", currentFile.toString(), e);
            // Rethrown so that takeLock logs it and returns false.
            throw e;
        }

    }

    long now() {
        // Converts local time to the file system clock; for example, with an offset of 1500 a
        // local reading of 10000 becomes 8500.
        return System.currentTimeMillis() - offset;
    }

    CLFFile(Path currentFile, String qName, long offset, boolean isArchivable) {
        this.offset = offset;
        this.isArchivable = isArchivable;
        this.currentFile = currentFile;
        this.qname = qName;
        // Three getParent calls: for /a/b/c/d/f.cxmsg the base is /a/b.
        this.base =currentFile.getParent().getParent().getParent().toString();
        // Each sibling path replaces ".cxmsg" in the whole path string, so /q/d/f.cxmsg gives
        // /q/d/f.ack.
        this.ackFile =  Paths.get(currentFile.toString().replace(".cxmsg", ".ack"));
        this.allottedFile =  Paths.get(currentFile.toString().replace(".cxmsg", ".allotted"));
        this.deferFile = Paths.get(currentFile.toString().replace(".cxmsg", ".defer"));
        this.metaFile =  Paths.get(currentFile.toString().replace(".cxmsg", ".meta"));
        lockFile = Paths.get(currentFile.toString().replace(".cxmsg", ".lock"));
        String filepath = currentFile.toString();
        try {
            // Takes the name between the last '/' and the last '.'. If there is no dot, substring
            // throws, the generic branch below handles it, and max_allowed_size stays 0.
            String filename = filepath.substring(filepath.lastIndexOf("/") + 1, filepath.lastIndexOf('.'));

            batchName = filepath;
            String nameParts[] = filename.split("[_]");
            // A name with exactly two underscore parts gives a limit in MiB from the first part;
            // for example "5_x" gives 5 * 1024 * 1024 = 5242880 bytes. Any other shape uses the
            // file's size at construction.
            if (nameParts.length == 2) {
                max_allowed_size = Long.parseLong(nameParts[0]) * 1024 * 1024;
            } else {
                max_allowed_size = Files.size(currentFile);
            }
        } catch (Exception e) {
            // A non-numeric first part falls back to the file's current size.
            if (e instanceof NumberFormatException) {
                try {
                    max_allowed_size = Files.size(currentFile);
                } catch (IOException e1) {
                    CXLog.error("CLFFile", "CreateNew", "InvalidFileName:" + currentFile.toAbsolutePath().toString(), e);
                    e1.printStackTrace();
                }
            }
            else {
                System.out.println("Invalid file : File Path " + filepath);
                CXLog.error("CLFFile", "CreateNew", "InvalidFileInQueue:" + currentFile.toAbsolutePath().toString(), e);
                e.printStackTrace();

            }
        }

    }

    /**
     * No .meta means load has never run on this file, so no reader has ever picked it.
     */
    boolean isFresh() {
        return !metaFile.toFile().exists();
    }

    /**
     * close stamps .meta with now(), and retry stamps the data file. A file appended to after its
     * last close, or one that has been rewound, therefore returns true. A missing .meta throws
     * inside and yields false.
     */
    boolean isUpdated() {
        try {
            return Files.getLastModifiedTime(currentFile).toMillis() > Files.getLastModifiedTime(metaFile).toMillis();
        } catch (IOException e) {
            CXLog.fatal("CLFFile", "isUpdated", "FileGetUpdateTimeFailed:" + currentFile.toAbsolutePath().toString(), e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True when .meta was last touched more than two minutes ago on the file system clock. For
     * example, with .meta stamped at T, a now() of T + 120001 gives true.
     */
    boolean justRetry(){
        try {
            return now() - (2*60*1000) > Files.getLastModifiedTime(metaFile).toMillis();
        } catch (IOException e) {
            CXLog.info("CLFFile", "justRetry", "FileGetUpdateTimeFailed:" + currentFile.toAbsolutePath().toString(), e);
            e.printStackTrace();
        }

        return false;
    }

    private int getRetryCount() throws IOException {
        List<String> lines = Files.readAllLines(metaFile);
        // Only the first line is parsed. An empty .meta throws IndexOutOfBoundsException, and
        // non-numeric text throws NumberFormatException.
        return Integer.parseInt(lines.get(0));
    }
    private void increaseRetryCount() throws IOException {
        int cur = getRetryCount();
        // WRITE without truncation overwrites from the start. Because the count only grows, the
        // new text is never shorter than the old, so no stale trailing digit remains.
        Files.write(metaFile, (cur + 1 +"").getBytes(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
    }

    private BufferedReader getBufferReader(Path currentFile) throws IOException{
        return Files.newBufferedReader(currentFile);

    }
    /**
     * Creates .defer only if the data file still exists. It returns false when .defer already
     * exists or creation fails.
     */
    boolean markDefer() {
        try {
            if (!currentFile.toFile().exists())
                return false;
            return deferFile.toFile().createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            CXLog.error("MQRecon", "MarkDefer", currentFile.toString(), e);
            return false;
        }
    }

    /**
     * Returns null when the file is closed or when nothing was handed out.
     */
    Set<Clari5Payload> read(int bulkSize, String callerId) throws IOException {
        if(isClosed()) return null;

        StatCollector.writeStat(qname, callerId, "retry", retryCount);
        StatCollector.writeStat(qname, callerId, "errored", erroredCount );

        Set<Clari5Payload> outset = assignFromBackLog(bulkSize, callerId);
        // The backlog share counts against the batch; for example, a bulkSize of 10 with 4 entries
        // from the backlog leaves room for 6 new lines.
        bulkSize -= outset.size();
        try {
            int outsize = 0;
            String line;
            // Stays true only when readLine returns null, meaning the whole file has been
            // consumed.
            boolean endReached = true;
            List<Clari5Payload> nonAllocated = new ArrayList<>();
            while ((line = reader.readLine()) != null) {
                Clari5Payload cp = new Clari5Payload(batchName, line);

                // Invalid lines and lines already allotted are dropped without going to the
                // backlog.
                if (!cp.invalid && !allotted.contains(cp.getInternalId())) {
                    if (Clari5Reader.qualify(qname, cp.entityid, callerId)) {
                        outset.add(cp);
                        outsize++;
                    } else {
                        nonAllocated.add(cp);
                    }
                }
                // The check runs after each line, so a call consumes at least one line even when
                // the backlog already filled the batch.
                if(outsize >= bulkSize){
                    endReached = false;
                    break;
                }
            }
            synchronized (backlog) {
                backlog.addAll(nonAllocated);
            }
            // Closing is held back while the backlog is non-empty: after close, isClosed makes
            // read return null, so backlog entries would never be served.
            if (endReached && backlog.size() == 0) {
                close();
                // Only a file larger than its size limit is deferred here. Smaller files stay
                // undeferred, and isUpdated lets getNext pick them up again after more appends.
                if(isMaxed()) markDefer();
            }
        } catch (IOException exception){
            // An IOException with the message "Stream closed" from the underlying reader is
            // treated as the end of the file.
            if(exception.getMessage().equals("Stream closed")){
                close();
            }else{
                throw exception;
            }
        }
        StringBuilder sb = new StringBuilder();
        for(Clari5Payload cp : outset){
            sb.append(cp.getInternalId()).append("\n");
        }
        // The IDs are written even when the set is empty, which still creates .allotted. A later
        // instance that reloads this file after takeLock will then skip them.
        Files.write(allottedFile, sb.toString().getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return outset.size() > 0 ? outset : null;

    }
    /**
     * Takes up to bulkSize backlog entries that qualify for this caller. They are removed under
     * the backlog's lock, so two callers never receive the same entry.
     */
    private Set<Clari5Payload> assignFromBackLog(int bulkSize, String callerId){
        Set<Clari5Payload> allocated = new HashSet<>();
        if( backlog != null){
            synchronized (backlog){
                for(Clari5Payload cp : backlog){
                    if(!Clari5Reader.qualify(qname, cp.entityid, callerId)) continue;
                    allocated.add(cp);
                    if(allocated.size() >= bulkSize) break;
                }
                backlog.removeAll(allocated);
                return allocated;
            }
        }else{
            return allocated;
        }
    }

    /**
     * Does nothing if the file is already closed. If reader.close throws, reader stays non-null
     * and the lock is kept.
     */
    void close() {
        if (reader != null) {
            try {
                reader.close();
                reader = null;
                // Stamps .meta with the close time, so that isUpdated detects only appends made
                // after this point.
                Files.setLastModifiedTime(metaFile, FileTime.fromMillis(now()));
                releaseLock();
            } catch (IOException e) {
                CXLog.error("CLFFile", "CloseFile", "ErrorInClosingFile:" + currentFile.toAbsolutePath().toString(), e);
            }
        }
    }

    boolean isClosed() {
        return reader == null;
    }

    /**
     * Returns false when the file is missing or its size cannot be read.
     */
    boolean isMaxed() {
        try {
            if (!currentFile.toFile().exists())
                return false;
            return Files.size(currentFile) > max_allowed_size;
        } catch (IOException e) {
            CXLog.error("CLFFile", "IsComplete", "FileMaxSizeCheckFailed:" + currentFile.toAbsolutePath().toString(), e);
            e.printStackTrace();
        }
        return false;
    }

    String getName() {
        return currentFile.getFileName().toString();
    }

    /**
     * Appends every acked ID to .ack whatever its status, copies failed payloads to retry through
     * Archiver, and re-queues retries under an "R:" prefixed ID. Child events are written to their
     * own queue names.
     */
    void ack(Set<Ack> acks) {
        StringBuffer sb = new StringBuffer();
        Clari5FileWriter cw =  Clari5FileWriter.getInstance(base);
        this.retryCount = 0;
        this.erroredCount = 0;
        Map<String , Long> retriesPerServer = new HashMap<>();
        Map <String , Long> errorsPerServer = new HashMap<>();
        for (Ack ack : acks) {
            sb.append(ack.internalId).append("\n");
            if (!ack.status) {
                List<Clari5Payload> lst = new ArrayList<>();
                lst.add(ack.cp);
                Archiver.copyInvalidMsgToRetry(currentFile, lst, ack.errorMsgs, qname);
                // putIfAbsent then replace counts per server; for example, three failures from
                // server "s1" leave "s1" mapped to 3.
                errorsPerServer.putIfAbsent(ack.serverId, 0L);
                Long count  = errorsPerServer.get(ack.serverId);
                errorsPerServer.replace(ack.serverId, count+1);
            }
            if (ack.isRetry()) {
                retriesPerServer.putIfAbsent(ack.serverId, 0L);
                Long count  = retriesPerServer.get(ack.serverId);
                retriesPerServer.replace(ack.serverId, count+1);

                // The retry is written through the writer for base with an "R:" prefix on the
                // internal ID.
                cw.retry("R:" + ack.getInternalId(), qname, ack.cp.entityid, ack.cp.eventId,
                        ack.cp.eventTs, ack.cp.message);
            }
            if ((ack.childEvents != null) && (ack.childEvents.size() > 0)) {
                for (Clari5Payload cp : ack.childEvents) {
                    cw.write(cp.qName, cp.entityid, cp.eventId,
                            cp.eventTs, cp.message);
                }
            }
        }
        try {
            // Each ID goes on its own line, and .ack is created on the first ack. A write failure
            // is only printed and does not stop the stats below.
            Files.write(ackFile, sb.toString().getBytes(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (Map.Entry<String, Long> entry : retriesPerServer.entrySet() )
        {
            String serverId = entry.getKey();
            Long count = entry.getValue();
            StatCollector.writeStat( qname, serverId, "retry", count);
        }

        for (Map.Entry<String, Long> entry : errorsPerServer.entrySet() )
        {
            String serverId = entry.getKey();
            Long count = entry.getValue();
            StatCollector.writeStat( qname, serverId, "error", count);
        }
    }

    boolean deferred() {
        return deferFile != null && deferFile.toFile().exists();
    }

    /**
     * Reconciles a deferred file under its lock. It returns false only when the file was rewound
     * for another pass; otherwise it returns true, including when the lock is busy or an
     * IOException was logged.
     */
    boolean recon() {
        try {
            if (deferred()) {
                if(takeReconLock()){
                    try{
                        // The count is raised before the check. .meta starts at "0", so the first
                        // recon reads 1 and the second reads 2, both rewinding, and the third
                        // reads 3 and finishes the file. A missing .meta throws here and is logged
                        // as a failure.
                        increaseRetryCount();

                        // With no .ack the file is left deferred, with the lock released, for a
                        // later recon.
                        if (!ackFile.toFile().exists()) {
                            CXLog.error("MQRecon", "AckFileMissing", currentFile.toString(), null);
                        } else {
                            List<Clari5Payload> invalidmsgs = new ArrayList<>();
                            List<Clari5Payload> msgWithoutAck = new ArrayList<>();
                            Set<String> eventIds = new HashSet<>();
                            List<Clari5Payload> duplicatePayloads = new ArrayList<>();

                            Set<String> acks = Clari5FileUtils.getLines(ackFile);
                            BufferedReader br = Files.newBufferedReader(currentFile);
                            String line;
                            try {
                                while ((line = br.readLine()) != null) {
                                    // Parsed without a batch name, because these payloads are only
                                    // compared or archived, never handed out.
                                    Clari5Payload cp = new Clari5Payload(null, line);
                                    // Duplicates are collected even when they are invalid. They do
                                    // not block deletion below; they are only archived on the
                                    // final pass.
                                    if (!eventIds.add(cp.getInternalId())) {
                                        duplicatePayloads.add(cp);
                                    }

                                    // Invalid lines skip the ack check and are counted only as
                                    // invalid.
                                    if (cp.invalid) {
                                        invalidmsgs.add(cp);
                                        continue;
                                    }

                                    if (!acks.contains(cp.getInternalId())) {
                                        msgWithoutAck.add(cp);
                                    }
                                }
                            } finally {
                                try {
                                    br.close();
                                } catch (Throwable ignored) {
                                }
                            }

                            // Every valid line acknowledged and no invalid lines means the file is
                            // finished.
                            if (msgWithoutAck.size() == 0
                                    && invalidmsgs.size() == 0) {
                                delete();
                            } else {
                                // If reading the count fails, 1 is used, which leads to a rewind.
                                int retry = 1;
                                try {
                                    retry = getRetryCount();
                                } catch (Exception e) {
                                    CXLog.error("MQRecon", "getRetryCount", "GetRetryCountFailed:" + currentFile.toAbsolutePath().toString(), e);
                                }

                                if (retry < MAX_RETRY) {
                                    retry();
                                    return false;
                                }

                                CXLog.info("MQRecon", "MaxRetryReached", currentFile.toString(), null);
                                // On the final pass every leftover category is copied out before
                                // the file is removed.
                                Archiver.copyInvalidMsgToRetry(currentFile, invalidmsgs, "Not enough fields", qname);
                                Archiver.copyMsgWithoutAck(currentFile, msgWithoutAck, qname);
                                Archiver.copyInvalidMsgToRetry(currentFile, duplicatePayloads, "Duplicate Internal IDs", qname);
                                delete();
                            }

                        }
                    }finally {
                        // Runs on every path. After delete the lock is already gone, and
                        // deleteIfExists tolerates that.
                        releaseLock();
                    }
                }
            }
            return true;
        } catch (IOException e) {
            CXLog.fatal("MQRecon", "ReconFailure", currentFile.toString(), e);
        }
        return true;
    }

    /**
     * Rewinds the file. .allotted becomes a copy of .ack, so the next pass skips acknowledged IDs
     * and hands out the rest again. .defer is removed, and the data file's time is set to now() so
     * that isUpdated becomes true against .meta.
     */
    private void retry() {
        try {
            // Files.copy fails when the target exists, so the old .allotted is deleted first.
            Files.deleteIfExists(allottedFile);
            if (ackFile.toFile().exists()) {
                Files.copy(ackFile, allottedFile);
            }
            Files.deleteIfExists(deferFile);
            Files.setLastModifiedTime(currentFile, FileTime.fromMillis(now()));
        } catch (IOException e) {
            CXLog.fatal("CLFFile", "Retry", "FileRetryFailed:" + currentFile.toAbsolutePath().toString(), e);
        }
    }
    /**
     * Returns true only when this call created .lock and load then succeeded.
     */
    boolean takeLock() {
        try {
            // a lock older than five minutes is considered stale
            if(lockFile.toFile().exists() && (now() - Files.getLastModifiedTime(lockFile).toMillis() > 5*60*1000)){
                Files.deleteIfExists(lockFile);
            }

            // createNewFile is atomic, so when two instances race past the existence check only
            // one of them gets true.
            if(lockFile.toFile().exists()) return false;
            else if(!lockFile.toFile().createNewFile()) return false;
            else load();
            return true;
        } catch (IOException e) {
            CXLog.debug("CLFFile", "TakeLock", currentFile.toString(), e);
            System.err.println("Error in taking lock on file " + lockFile.getFileName());
            return false;
        }
    }

    /**
     * Uses the same stale-lock rule as takeLock but skips load, because recon reads the data file
     * with its own reader.
     */
    boolean takeReconLock() {
        try {
            if(lockFile.toFile().exists() && (now() - Files.getLastModifiedTime(lockFile).toMillis() > 5*60*1000)){
                Files.deleteIfExists(lockFile);
            }

            if(lockFile.toFile().exists()) return false;
            else if(!lockFile.toFile().createNewFile()) return false;
            return true;
        } catch (IOException e) {
            CXLog.debug("CLFFile", "TakeReconLock", currentFile.toString(), e);
            System.err.println("Error in taking lock on file " + lockFile.getFileName());
            return false;
        }
    }


    /**
     * Returns false, after logging, only when deleting .lock throws.
     */
    private boolean releaseLock(){
        try{
            Files.deleteIfExists(lockFile);
            return true;
        }catch (IOException e){
            CXLog.fatal("CLFFile", "FileReleaseLockFailed", currentFile.toAbsolutePath().toString(), e);
            return false;
        }
    }
    /**
     * Archives or deletes the data file depending on isArchivable, then removes every sibling
     * file, including the lock.
     */
    private void delete() {
        try {

            if (isArchivable) {
                Archiver.archive(currentFile, qname);
            } else {
                Files.deleteIfExists(currentFile);
            }
            Files.deleteIfExists(ackFile);
            Files.deleteIfExists(allottedFile);
            Files.deleteIfExists(deferFile);
            Files.deleteIfExists(metaFile);
            Files.deleteIfExists(lockFile);
        } catch (IOException e) {
            CXLog.error("CLFFile", "FileArchivalFailed", currentFile.toAbsolutePath().toString(), e);
            e.printStackTrace();
        }
    }

    /**
     * Appends the lines "1", "2" and "3", each followed by a newline, to a fixed path, creating
     * the file if needed.
     */
    public static void main(String args[]) throws IOException {
        StringBuilder sb = new StringBuilder();
        ArrayList<Object> outset = new ArrayList<>();
        outset.add("1");
        outset.add("2");
        outset.add("3");

        outset.forEach(cp -> sb.append(cp).append("\n"));
        Files.write(Paths.get("/tmp/tester"), sb.toString().getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /**
     * True when the first line of .writerInfo in the same folder ends with this file's name. An
     * empty or unreadable .writerInfo gives false.
     */
    public boolean isBeingWritten() {
        Path writerInfo = Paths.get(currentFile.getParent().toAbsolutePath() + "/.writerInfo");
        try {
            List<String> s = Files.readAllLines(writerInfo);
            if (s.size() <= 0) return false;
            return s.get(0).endsWith(getName());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;

    }

}
