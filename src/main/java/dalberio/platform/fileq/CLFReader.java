/*
 * Serves one queue directory as a sequence of CLFFile data files, sharing a single current file
 * among all callers. read picks the next file lazily through getNext, which holds a directory lock
 * file named after the queue while scanning; process drops the current file once it closes, so the
 * following call picks another. ack groups acknowledgements by batch ID, which is the data file's
 * path, and hands each group to a new CLFFile for that path. recon moves invalid files, defers
 * incomplete ones, reconciles deferred files older than the timeout, and clears a directory lock
 * older than MAX_LOCK_TIME.
 */
package dalberio.platform.fileq;

import dalberio.platform.logger.CXLog;
import dalberio.platform.util.Hocon;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CLFReader implements IReader {

    private Path directory;
    /**
     * Volatile so that the unsynchronized first check in read sees updates made under the monitor.
     */
    private volatile CLFFile currentReadFile = null;
    /**
     * createdir either returns true or throws, so after construction this is always true.
     */
    private volatile boolean folderExists = true;
    /**
     * Given in minutes and stored in ms; for example, 3 becomes 180000.
     */
    private long timeout;
    private String qname;
    /**
     * Set by createdir and passed to every CLFFile, so all time comparisons use the file system
     * clock.
     */
    private long offset = 0;

    /**
     * Five minutes, applied to the directory lock by checkLock.
     */
    private final long MAX_LOCK_TIME = (5*60*1000);

    private boolean isArchivable = true;

    CLFReader(String directory, long timeout, boolean isArchivable) throws IOException {
        this.isArchivable = isArchivable;
        this.directory = Paths.get(directory);
        folderExists = createdir(directory);
        this.timeout = timeout * 60 * 1000;
        this.qname = Clari5Reader.getqName(directory);
    }

    @Override
    public void configure() throws IOException {
    }

    @Override
    public Set<Clari5Payload> read(int bulkSize, String callerid) {
        // Double-checked: the volatile field is read without locking, then rechecked under the
        // monitor, so only one thread calls getNext while no file is current.
        CLFFile file = currentReadFile;
        if (file == null) {
            synchronized (this) {
                if ((file = currentReadFile) == null) {
                    file = currentReadFile = getNext();
                }
            }
        }

        if (file == null) return null;

        return process(file, bulkSize, callerid);
    }

    private Set<Clari5Payload> process(CLFFile file, int bulkSize, String callerid) {
        Set<Clari5Payload> output = null;


        // A bulkSize of zero or less is raised to 1.
        if (bulkSize <= 0) {
            bulkSize = 1;
        }
        try {
            output = file.read(bulkSize, callerid);
        } catch (IOException e) {
            CXLog.fatal("CLFReder", "process" ,"CantProcessFile:" + file.getName(), e);
            e.printStackTrace();
        }
        // A closed file is dropped, unless another caller has already picked the next one.
        if (file.isClosed()) {
            synchronized (this) {
                if (currentReadFile == file) currentReadFile = null;
            }
        }

        return output;
    }

    long now() {
        return System.currentTimeMillis() - offset;
    }

    /**
     * Scans only while holding the directory lock, and returns the first listed file that is
     * fresh, updated or due for retry and whose own lock it gets. It returns null when the
     * directory lock is busy or no file qualifies.
     */
    private synchronized CLFFile getNext() {
        boolean locked = false;

        try {

            locked = takeLock();
            if ( locked ) {
                List<Path> files = Clari5FileUtils.listAvlFiles(directory);
                for (Path p : files) {
                    if(p == null){
                        CXLog.error("MQGet", "getNext" , "Got Null file", null);
                        continue;
                    }
                    CLFFile file = new CLFFile(p, qname, offset, isArchivable);
                    // Order matters: a fresh file has no .meta, so checking isFresh first keeps
                    // isUpdated from failing on the missing file and logging a fatal error.
                    if ((file.isFresh() || file.isUpdated() || file.justRetry())) {
                        if (file.takeLock()) {
                            return file;
                        }
                    }
                }
                return null;
            }
            else {
                return null;
            }
        } catch (IOException e) {
            CXLog.error("MQGet", "getNext" , "UNKNOWN-ERROR", e);
            e.printStackTrace();
        }finally {
            // Only the picker that took the directory lock removes it.
            if (locked) releaseLock();
        }

        return null;

    }
    
    public static void main(String args[])throws InterruptedException, IOException{
        // Constructing a reader on a fixed directory creates its host subdirectory as a side
        // effect.
        new CLFReader("/home/appuser/dir03042017/baseq/HOST", 3, true);
    }
    private void releaseLock(){
        // The directory lock is a hidden file named "." plus the queue name inside the queue
        // directory.
        Path lockfile = Paths.get(directory.toString() + "/." + qname);
        try {
            Files.deleteIfExists(lockfile);
        } catch (IOException e) {
            CXLog.error("MQGet", lockfile.toString() , "Lockfile Cant Be deleted", e);
        }
    }


    private boolean takeLock() throws IOException { 	
        Path lockfile = Paths.get(directory.toString() + "/." + qname);
        try {
            // createNewFile is atomic, so only one concurrent picker gets true; an existing lock
            // gives false.
            return lockfile.toFile().createNewFile();

        } catch (IOException e) {
            CXLog.debug("MQGet", "INFO", lockfile.toString() + "CantBeCreated", e);
            return false;
        }

    }

    @Override
    public void ack(Set<Ack> ackOutput) {
        if(ackOutput == null || ackOutput.isEmpty()){
            return;
        }
        //batch-name, ids
        Map<String, Set<Ack>> map = new HashMap<>();
        for(Ack next : ackOutput){
            map.putIfAbsent(next.batchId, new HashSet<>());
            map.get(next.batchId).add(next);
        }
        // for each batch

        for(String key : map.keySet()){
            // The batch ID is the data file's path, so this instance shares its sibling files with
            // the one that read the batch.
            CLFFile clfFile = new CLFFile(Paths.get(key), qname, offset, isArchivable);
            clfFile.ack(map.get(key));
        }
    }


    /**
     * Uses APP_HOST, then the local host name, then "DEFAULT" as the subdirectory name. A
     * non-directory already at that path is deleted. It returns true unless an IOException
     * escapes.
     */
    private boolean createdir(String dir) throws IOException {

        String host = System.getenv("APP_HOST");
        if(host == null) {
            try {
                host =  InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                System.out.println("Couldnt get hostname for reference");
            }
        }
        if(host == null) host = "DEFAULT";
        String myDir = dir+"/"+host;
        Path file = Paths.get(myDir);
        if (!Files.exists(file)) {
            Files.createDirectories(file);
        } else if (!Files.isDirectory(file)) {
            Files.delete(file);
        }

        // difference between the local clock and the file system's clock
        Path temp = Paths.get(myDir +"/" + System.nanoTime());
        try{
            Files.createFile(temp);
            // For example, a local clock reading 1000 ms ahead of the file stamp gives an offset
            // of 1000.
            offset = System.currentTimeMillis() - Files.getLastModifiedTime(temp).toMillis();
            Files.delete(temp);
        }catch (IOException e){
            // If the probe fails, offset stays 0.
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public void configure(String cfg) {
    }

    @Override
    public void configure(Hocon cfg) {
    }

    @Override
    public void close() {
        // Closing the current file stamps its .meta and releases its lock, but currentReadFile
        // keeps pointing at it.
        if (currentReadFile != null) {
            currentReadFile.close();
        }
    }

    @Override
    public synchronized void recon() throws IOException {


        // Runs first, so files it defers get a fresh .defer time and wait out the full timeout
        // before they are reconciled.
        checkInvalids();

        List<Path> defers = Clari5FileUtils.listDeferFiles(directory);
        for (Path path : defers) {
            CLFFile clfFile = new CLFFile(path, qname, offset, isArchivable);
            long time = Files.getLastModifiedTime(clfFile.deferFile).toMillis();
            long curr = now();
            // For example, with a 180000 ms timeout, a .defer last touched 200000 ms ago is
            // reconciled, and one touched 100000 ms ago waits.
            if (clfFile.deferred() && (curr - time) > timeout) {
                clfFile.recon();
            }
        }
        checkLock();


    }

    /**
     * In each subfolder, invalid files are moved out. When more than one data file is listed, the
     * first listed one is deferred if it is neither over its size limit nor named in .writerInfo.
     */
    private void checkInvalids() throws IOException{
        for (Path folder : Clari5FileUtils.listDirs(directory)) {
            for (Path p : Clari5FileUtils.listFiles(folder, Clari5FileUtils.invalid)) {
                CXLog.error("MQRecon", "InvalidFile", p.getFileName().toString(), null);
                Archiver.moveInvalidFile(p, qname);
            }

            List<Path> files = Clari5FileUtils.listFiles(folder, Clari5FileUtils.avlFilter);
            if (files.size() > 1) {
                Path oldest = files.get(0);
                CLFFile f = new CLFFile(oldest, qname, offset, isArchivable);
                if (!f.isMaxed() && !f.isBeingWritten()) {
                    Set<Ack> s = new HashSet<>();
                    // Acking a placeholder Ack makes CLFFile.ack create .ack, which recon requires
                    // before it will reconcile the file.
                    s.add(new Ack("dummy", false, "dummy"));
                    f.ack(s);
                    f.markDefer();
                    CXLog.error("MQRecon", "ERROR", "IncompleteFile:" + qname + "/" + f.getName(), null);
                }
            }
        }
    }

    private void checkLock(){
        Path lockfile = Paths.get(directory + "/." + qname);
        try {
            // The lock's age is measured on the file system clock through now().
            if (lockfile.toFile().exists() && (Files.getLastModifiedTime(lockfile).toMillis() + MAX_LOCK_TIME) < now()) {
                releaseLock();
                CXLog.error("MQGet", "ERROR", "Lockfile older than 2 mins. Force Release Lock" + lockfile.toString(), null);
            }

        } catch (IOException e) {
            // Reached if, for example, the lock file vanishes between the existence check and the
            // time lookup; it is only logged.
            CXLog.info("MQGet", "INFO", "Lockfile older than 2 mins. Force Release Lock" , null);
        }

    }

    @Override
    public boolean valid() {
        // Reports the flag set when createdir succeeded in the constructor.
        return folderExists;
    }

    @Override
    public String getQName() {
        return qname;
    }

}
