/*
 * Decides where queue files go on disk. bootstrap reads the errorReporter url as the archive root,
 * derives and creates INVALID and ERROR subdirectories, and maps each reader queue name to its own
 * path. Afterwards, moveInvalidFile relocates a rejected file under INVALID/<qname>, and two copy
 * methods append payload records to files under ERROR/<qname>. archive moves processed files into
 * an hourly ARCHIVE folder. All state is static, so bootstrap must run first; otherwise the
 * derived paths begin with "null".
 */
package dalberio.platform.fileq;

import dalberio.platform.logger.CXLog;
import dalberio.platform.util.Hocon;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Archiver
{
    /**
     * Filled only by bootstrap, and putIfAbsent keeps the first path per queue if bootstrap runs
     * again.
     */
    private static Map<String, String> qnameVsurl = new HashMap<>();
    private static String archiveDir;
    private static String invalidDir;
    private static String errDir;
    /**
     * A single shared instance used by every getTime call.
     */
    private  static DateFormat df = new SimpleDateFormat("dd-MM-yyyy-HH.mm.ss");

    public static String getErrDir(){
        return errDir;
    }

    public static String getArchiveDir(){
        return archiveDir;
    }

    public static String getInvalidDir(){
        return invalidDir;
    }

    static void bootstrap(Hocon cfg) {
        Hocon reader = cfg.get("reader");
        Set<String> qnames = reader.getKeys();
        Hocon reporter = cfg.get("errorReporter");
        archiveDir = reporter.getString("url");
        // Both derived directories end in a slash, so callers append qname + "/" directly; e.g.
        // url "/data/q" gives "/data/q/INVALID/".
        invalidDir = archiveDir + "/INVALID/";
        errDir     = archiveDir + "/ERROR/";
        Path error = Paths.get(errDir);
        Clari5FileUtils.createdir(error.toFile());
        Path invalid = Paths.get(invalidDir);
        Clari5FileUtils.createdir(invalid.toFile());
        for (String qname : qnames) {
            qnameVsurl.putIfAbsent(qname, archiveDir + "/" + qname);
        }
    }

    static void moveInvalidFile(Path currentFile, String qname) {
        try {
            // A failure to create the directory is only printed, and the move below then fails and
            // is logged.
            if(!Files.exists(Paths.get(invalidDir+qname+"/"))){
                Files.createDirectories(Paths.get(invalidDir+qname+"/"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The timestamp suffix separates repeated files of the same name, but two moves within the
        // same second produce the same target.
        Path path = Paths.get(invalidDir+qname+"/" + currentFile.getFileName().toString()+"_"+getTime());
        try {
            Files.move(currentFile, path);
        } catch (IOException e) {
            // On failure the file stays where it was, and the next recon pass tries again.
            System.err.println("Unable to write invalid file name to retry");
            CXLog.error("MQRecon", "MoveInvalidFileFailed", currentFile.toString(), e);
        }
    }

    static String getTime()
    {
        return df.format(new Date());
    }
    static void copyInvalidMsgToRetry(Path currentFile, List<Clari5Payload> cp, String errormsg,String qname)
     {
         String filename = currentFile.getFileName().toString();
         try {
             if(!Files.exists(Paths.get(errDir+qname+"/"))){
                 Files.createDirectories(Paths.get(errDir+qname+"/"));
             }
         } catch (IOException e) {
             e.printStackTrace();
         }
         // Every payload from one source file is appended to a single "<filename>.invalidMsgs"
         // file.
         Path retrypath = Paths.get(errDir+qname+"/" + filename+".invalidMsgs");

         for(Clari5Payload msg : cp){
             try{
             // Each record is one line: a nanoTime value used as the event id, the original
             // message and the error text, joined by "@@@".
             long eventid = System.nanoTime();
                 if(errormsg == null)
                      errormsg = "";
                 // A null error becomes empty, and newlines become "`~`" so a multi-line error
                 // cannot split a record across lines.
                 errormsg = errormsg.replaceAll("\n","`~`");
             // CREATE with APPEND makes the file on the first write and appends afterwards. A
             // failed write for one payload is logged, and the loop continues with the next
             // payload.
             Files.write(retrypath, (eventid+"@@@"+ getOriginalMsg(msg)+"@@@"+errormsg+"\n").getBytes(), StandardOpenOption.CREATE,StandardOpenOption.WRITE,   StandardOpenOption.APPEND);
             }
         catch (IOException excp) {
             System.err.println("Unable to write invalid messages to file ["+retrypath.toString() + "] for qName [ "+qname+" ] Exception cause : "+excp);
             CXLog.error("MQRecon", "InvalidMsgWriteFailed", retrypath.toString(), excp);
         }
         }
    }

    static void copyMsgWithoutAck(Path currentFile, List<Clari5Payload> cp, String qname){
        String filename = currentFile.getFileName().toString();
        try {
            if(!Files.exists(Paths.get(errDir+qname+"/"))){
                Files.createDirectories(Paths.get(errDir+qname+"/"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Same record layout as the invalid-message file, but with the fixed reason "Ack not
        // received" and a ".msgWithoutAck" suffix.
        Path retrypath = Paths.get(errDir+qname+"/" + filename+".msgWithoutAck");

        for(Clari5Payload msg : cp){
            try{
                long eventid = System.nanoTime();
                Files.write(retrypath, (eventid+"@@@"+ getOriginalMsg(msg)+"@@@"+"Ack not received"+"\n").getBytes(), StandardOpenOption.CREATE,StandardOpenOption.WRITE,   StandardOpenOption.APPEND);
            }
            catch (IOException excp) {
                System.err.println("Unable to write messages without ack to file ["+retrypath.toString() + "] " + excp);
                CXLog.error("MQRecon", "MsgWithoutAckWriteFailed", retrypath.toString(), excp);
            }
        }


    }

    static void archive(Path src, String qName) {
        Date d = new Date();
        // The slash in the pattern makes date and hour separate directory levels:
        // ARCHIVE/<qName>/<dd-MM-yyyy>/<HH>.
        DateFormat df = new SimpleDateFormat("dd-MM-yyyy/HH");
        String target = archiveDir+"/ARCHIVE/"+qName + "/" + df.format(d);
        Path targetParent = Paths.get(target);
        // The source's parent folder name is prefixed to the file name, so
        // /tmp/HOST/test1/2000_1.cxmsg becomes test1_2000_1.cxmsg. This keeps same-named files
        // from different folders apart. A src without a parent throws NullPointerException.
        Path targetFile = Paths.get(target + "/" + src.getParent().getFileName() + "_" + src.getFileName());

        try {
            Files.createDirectories(targetParent);
            Files.move(src, targetFile);

        } catch (IOException e) {
            // If creation or the move fails, the file stays in place and the failure is logged as
            // fatal.
            CXLog.fatal("MQRecon", "Error", "Unable to move processed file to archive", e);
        }
    }


    public static String getOriginalMsg(Clari5Payload cp){
        // Invalid payloads return their raw message text, and valid ones are rendered with
        // toString.
        if(cp.invalid){
            return cp.message;
        }
        else{
            return cp.toString();
        }
    }


    /**
     * Manual entry point that sets the /tmp directories directly instead of calling bootstrap,
     * then moves a sample file into /tmp/INVALID/test/.
     */
    public static void main(String[] args) throws IOException {
        archiveDir="/tmp";
        invalidDir=archiveDir+"/INVALID/";
        errDir=archiveDir+"/ERROR/";
        Files.createDirectories(Paths.get(invalidDir+"/test/"));
        moveInvalidFile(Paths.get("/tmp/HOST/test1/2000_1.cxmsg"), "test");


    }

}
