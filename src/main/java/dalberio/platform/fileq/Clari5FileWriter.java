/*
 * Writes messages into named queues under a configured directory, with one writer per location
 * registered by configure and looked up by getInstance. write and retry build an internal id and
 * default a blank queue name to "errorq". They then call append up to writerConfig.writeRetryCount
 * times, and each call wraps the message in a Clari5Payload and hands it to the queue's
 * QueueFolder. Each writer caches one QueueFolder per queue name, and all writers pass the same
 * static host-name bucket to the folders they create.
 */
package dalberio.platform.fileq;

import dalberio.platform.util.Hocon;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.ConcurrentHashMap;

public class Clari5FileWriter {

    /**
     * Keyed by the "location" string from the config, shared by the whole process.
     */
    private static ConcurrentHashMap<String, Clari5FileWriter> directoryVsWriter  = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, QueueFolder> qnameToFolderMap       = new ConcurrentHashMap<>();
    private Config writerConfig;
    /**
     * Static and reassigned on every configure call, so folders created later use the host name
     * from the most recent call. It is "DEFAULT" when the lookup throws.
     */
    private static String bucket;


    private Clari5FileWriter(Hocon cfg) {
        writerConfig =  new Config(cfg);
    }


    /**
     * Returns a writer only the first time a location is configured. A repeat call for the same
     * location, or failure to create the directory, returns null, so later users must call
     * getInstance.
     */
    public static synchronized Clari5FileWriter configure (Hocon cfg) {

        String location = cfg.getString("location");
        try {
            bucket = InetAddress.getLocalHost().getHostName();
            if (bucket == null) {
                bucket = "DEFAULT";
            }
        } catch (Exception e) {
            bucket = "DEFAULT";
        }

        if (directoryVsWriter.get(location) == null) {
            boolean skip = false;
            if (Clari5FileUtils.createdir(new File(location)) == false) {
                System.err.println("Clari5FileWriter : Could not create directory. Writer is null.Kindly check folder permission/disk space");
                skip = true;
            }
            if (!skip) {
                Clari5FileWriter writer = new Clari5FileWriter(cfg);
                directoryVsWriter.put(location, writer);
                return writer;
            } 
        }
        return null;
    }

    public static synchronized Clari5FileWriter getInstance(String location) {
        if (directoryVsWriter.get(location) == null) {
            System.err.println("Clari5FileWriter : Writer not configured.Please provide conf file and  call configure");
            return null;
        }
        return directoryVsWriter.get(location);
    }


    /**
     * returns "false" if message couldn't be written within the configured retries
     */
    public boolean write (String qName, String entityId, String eventId, long eventTs, String message) {
        // The nanosecond prefix keeps ids distinct when the same eventId is written twice, e.g.
        // "123456789-EV1".
        String internalId = System.nanoTime() + "-" + eventId;

        if (Clari5FileUtils.isNullCheckObject(qName)) {
            qName = "errorq";
        }

        // Pipes are removed because toMsg uses "|" as the field separator. A null entityId throws
        // here.
        entityId = entityId.replaceAll("[|]", "");

        return  write (qName, internalId, entityId, eventId, eventTs, message);
    }


    public boolean retry(String prevId, String qName, String entityId, String eventId , long eventTs, String message){
        // The new id extends the previous one, so prevId "123-EV1" becomes "123-EV1-456". Unlike
        // write, pipes in entityId are not stripped.
        String internalId = prevId + "-" + System.nanoTime();
        if (Clari5FileUtils.isNullCheckObject(qName)) {
            qName = "errorq";
        }
        return write(qName, internalId, entityId, eventId, eventTs, message);
    }


    private boolean write(String qName, String internalId, String entityId, String eventId, long eventTs, String message)  {
        boolean writeSuccessful = false;
        
        int counter =0;
        // Stops at the first success. With writeRetryCount 3 at most three appends run, and a
        // count of zero or less runs none and returns false.
        while(counter++ < writerConfig.writeRetryCount && ! writeSuccessful) {
            writeSuccessful = append(qName, internalId, entityId, eventId, eventTs, message);
        }
        if (!writeSuccessful) {
            System.err.println("Failed to write msg");
        }
        return writeSuccessful;
    }


    private boolean append(String qName, String internalId, String entityId, String eventId, long eventTs, String message) {
        try {
            QueueFolder currentQueueFolder = getQueueFolder(qName);
            // The payload carries whatever batchId the folder holds at this moment.
            Clari5Payload cp = new Clari5Payload(currentQueueFolder.batchId, internalId, entityId, eventId, eventTs, message);
            return currentQueueFolder.write(cp);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Creates this writer's QueueFolder for a queue on first use; later calls return the cached
     * one.
     */
    private synchronized QueueFolder getQueueFolder(String qName) throws IOException {
        // Runs under this writer's lock, so two threads cannot each create a folder for the same
        // queue.
        if(qnameToFolderMap.get(qName) == null ) {
            qnameToFolderMap.put(qName, new QueueFolder(writerConfig, qName, bucket));
        }
        return qnameToFolderMap.get(qName);
    }
}
