/*
 * Collects queue statistics in two ways. writeStat records outgoing, retry and error counts in the
 * static statinfo map by minute of day, queue and app-server key. run loops until toCollect is
 * cleared, and once a minute writes each finished minute's entries as JSON to the STATQ queue and
 * drops them. The static incoming helpers instead scan each queue's host folders, counting lines
 * in recently modified message files, live and archived, and pending as message lines minus ack
 * lines.
 */
package dalberio.platform.fileq;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatCollector implements Runnable {
    /**
     * The outer map is concurrent, but the per-minute maps writeStat creates are plain HashMaps;
     * keys run from 0 to 1439.
     */
    static Map<Integer, Map<String, CMQStats>> statinfo=new ConcurrentHashMap<>();
    public Clari5FileWriter writer=null;
    /**
     * Read once per pass; clearing it ends run after the current pass and its sleep.
     */
    public static boolean toCollect=true;
    StatCollector(){
        String loc = System.getenv("LOG_Q_LOCATION") + "/PLQ";
        writer = Clari5FileWriter.getInstance(loc);

    }
    @Override
    public void run(){
        while (toCollect){
            try {
                Calendar cal = Calendar.getInstance();
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int min = cal.get(Calendar.MINUTE);
                int minOfDay = (hour * 60 + min);
                // Every minute but the current one, and the next that a pass running over the
                // minute may have begun, is flushed: at 10:05 minOfDay is 605 and keys up to 604
                // go out, and at 00:00 23:59's does too.
                int nextmin = (minOfDay + 1) % (24 * 60);
                Iterator<Map.Entry<Integer, Map<String, CMQStats>>> it = statinfo.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Integer, Map<String, CMQStats>> entry = it.next();

                    if (entry.getKey() != minOfDay && entry.getKey() != nextmin) {


                        Map<String, CMQStats> cm = entry.getValue();


                        Iterator<Map.Entry<String, CMQStats>> inIterator = cm.entrySet().iterator();
                        while (inIterator.hasNext()) {
                            Map.Entry<String, CMQStats> entry1 = inIterator.next();
                            CMQStats cq = entry1.getValue();

                            // One record per queue per minute, with an empty entity id, a nanoTime
                            // value as id and the current millis as time.
                            writer.write("STATQ", "", System.nanoTime() + "", System.currentTimeMillis(),new Gson().toJson(cq));

                        }
                    }

                }
                // A second pass with a fresh iterator removes the minutes matching the same test,
                // so the current and next minute are kept for a later pass.
                it=statinfo.entrySet().iterator();

                while (it.hasNext()){
                    Map.Entry<Integer, Map<String, CMQStats>> entry = it.next();
                    if(entry.getKey()!=minOfDay && entry.getKey()!=nextmin)
                        it.remove();
                }
                Thread.sleep(60000);

            }catch (InterruptedException inex){
                // An interrupt only ends the sleep early; the loop goes on while toCollect is
                // true.
                System.err.println(inex.getMessage());
            }

        }

    }
    /**
     * Builds one IncomingInfo per subfolder of each queue's URL path in Clari5Reader.qNameVsUrl.
     * prevQnameStatTime holds, per queue, the millis after which files count, 0 when the map or
     * its entry is null. A queue whose path lists nothing still gets an empty list.
     */
    public static CMQIncomingStat getIncomingInfo(Map<String,Long> prevQnameStatTime){

        CMQIncomingStat st=new CMQIncomingStat();

        Map<String, String> qnameVsUrl = Clari5Reader.qNameVsUrl;
        Map<String,List<IncomingInfo>> qVsIncomMap=new HashMap<>();
        for(Map.Entry<String, String> entry : qnameVsUrl.entrySet()) {
            String qname = entry.getKey();
            Path path = Paths.get(entry.getValue());
            // Clock values are read per queue, so all hosts of one queue share ts and minute.
            Calendar cal = Calendar.getInstance();
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int min = cal.get(Calendar.MINUTE);
            int minOfDay = (hour * 60 + min);

            long ts = System.currentTimeMillis();
            List<IncomingInfo> temp = new ArrayList<>();
            File[] hostnames = path.toFile().listFiles();
            if (hostnames != null) {
                for (File hostname : hostnames) {
                    if (hostname.isDirectory()){
                        Path hostpath = Paths.get(hostname.getAbsolutePath());
                        IncomingInfo in=new IncomingInfo();
                        in.qname = qname;
                        in.hostname = hostname.getName();
                        long preTime =0;
                        if(prevQnameStatTime != null){
                            preTime = prevQnameStatTime.get(qname) != null ? prevQnameStatTime.get(qname) : 0;
                        }
                        in.incom =getIncoming(hostpath,preTime,qname);
                        in.pending =getPending(hostname);
                        in.ts = ts;
                        in.min = minOfDay;
                        temp.add(in);
                    }
                }
            }
            qVsIncomMap.put(qname, temp);

        }
        st.incom = qVsIncomMap;
        return st;
    }

    /**
     * Maps file name to line count for message files modified after prevTime, from the host folder
     * and from the queue's archive folders for one minute ago and now; archived files count only
     * if their path contains the host folder's name.
     */
    public static Map<String,Long> getIncoming(Path path,long prevTime,String qname){
        Map<String, Long> fileVsSize=new HashMap<>();
        List<Path> lst= null;
        try {
            lst = Clari5FileUtils.listFiles(path, Clari5FileUtils.filter);
            for(Path p:lst){
                if (prevTime < Files.getLastModifiedTime(p).toMillis())
                    fileVsSize.put(p.getFileName().toString(), getFileSize(p));
            }
            Path archivedir;
            Date d = new Date();
            // Starting a minute back catches files archived into the previous hour's folder: at
            // 10:00:30 the first pass looks in that day's 09 folder and the second in 10. Within
            // one hour the same folder is scanned twice, rewriting the same keys.
            d.setTime(System.currentTimeMillis()-60000);
            // checks the previous minute's hour folder and then the current one
            for(int i=0;i<2 ;i++){
                DateFormat df = new SimpleDateFormat("dd-MM-yyyy/HH");
                // Folder is <archive root>/ARCHIVE/<qname>/<dd-MM-yyyy>/<HH>, where Archiver.archive
                // puts files.
                archivedir = Paths.get(Archiver.getArchiveDir() + "/ARCHIVE/" + qname +"/"+(df.format(d)));
                if(archivedir.toFile().exists()){
                    lst = Clari5FileUtils.listFiles(archivedir, Clari5FileUtils.filter);
                    for(Path p:lst){
                        if(p.toString().contains(path.getFileName().toString()))
                            if (prevTime < Files.getLastModifiedTime(p).toMillis())
                                fileVsSize.put(p.getFileName().toString(), getFileSize(p));
                    }

                }
                d.setTime(System.currentTimeMillis());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileVsSize;
    }
    public static long getPending(File path){
        long pending = 0;
        // Per message file, lines in the .cxmsg minus lines in the same-named .ack, floored at 0:
        // 120 lines and 80 acks add 40, and a missing .ack counts as 0.
        List<Path> lst=Clari5FileUtils.listFiles(Paths.get(path.getAbsolutePath()), Clari5FileUtils.filter);
        for( Path p:lst){
            Path ackfile=Paths.get(p.toString().replace(".cxmsg",".ack"));
            long ackfilesize=getFileSize(ackfile);
            long actualfilesize=getFileSize(p);
            long filePending=actualfilesize-ackfilesize;
            filePending=filePending>0?filePending:0;
            pending=pending+filePending;

        }
        return pending;
    }
    // line count of the file, as reported by wc
    public static long getFileSize(Path file){
        long size = 0;
        try {
            // Returns 0 for a missing file or when wc cannot be started; for output "42
            // /q/a.cxmsg" the first space-separated field gives 42.
            if(file.toFile().exists()) {
                Process process = Runtime.getRuntime().exec(new String[]{"wc", "-l", file.toString()});
                try (BufferedReader reader =
                        new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String[] parts = reader.readLine().split("[ ]");
                    size =  Long.parseLong(parts[0]);
                } finally {
                    // The wc process is destroyed once its first line is read, whether parsing
                    // worked or not.
                    process.destroy();
                }
            }
        } catch (IOException e) {
           System.out.println("Error in reading file size : "+file.toString());
        }
        return size;
    }
    /**
     * Adds to this minute's entry for the queue under the key APPID (default "mq") followed by
     * serverid. Types match case-insensitively: "outgoing" adds a get and the message count,
     * "retry" and "error" add to their counters, and other types leave an existing entry
     * unchanged. E.g. outgoing calls of 10 and 5 in one minute give noOfGet 2 and totalMsgs 15.
     */
    public  static void writeStat(String qname,String serverid,String type,long totalMsgs){

        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        int minOfDay = (hour * 60 + min);
        String appId=System.getenv("APPID");
        if(appId==null)
            appId="mq";

        Map<String, CMQStats> info=statinfo.get(minOfDay);
        if(info==null) {
            info=new HashMap<>();
            CMQStats cmqStats = new CMQStats();
            OutgoingInfo out = getOut(qname,type,totalMsgs,minOfDay,appId,serverid);
            cmqStats.out.putIfAbsent(appId+serverid, out);
            info.put(qname, cmqStats);
            statinfo.put(minOfDay,info);

        }else{
            CMQStats cm=info.get(qname);
            if(cm!=null){
                Map<String, OutgoingInfo> cq=cm.out;

                OutgoingInfo out=cq.get(appId+serverid);
                if(out!=null){
                    if(type.equalsIgnoreCase("outgoing")){
                    out.noOfGet=out.noOfGet+1;

                    out.totalMsgs=out.totalMsgs+totalMsgs;}
                    else if(type.equalsIgnoreCase("retry"))
                        out.retry=out.retry+totalMsgs;
                    else if(type.equalsIgnoreCase("error"))
                         out.errored=out.errored+totalMsgs;
                }
                else {
                    out=getOut(qname,type,totalMsgs,minOfDay,appId,serverid);
                    cq.put(appId+serverid,out);
                }

            }else{
                CMQStats cmqStats = new CMQStats();
                OutgoingInfo out = getOut(qname,type,totalMsgs,minOfDay,appId,serverid);
                cmqStats.out.putIfAbsent(appId+serverid, out);
                info.put(qname, cmqStats);
            }
        }
    }
    /**
     * A new entry is stamped with the current time and minute; the counter named by type starts at
     * totalMsgs, "outgoing" also sets noOfGet to 1, and any other type leaves all counters at 0.
     */
    private   static OutgoingInfo getOut(String qname,String type,long totalMsgs,int minOfDay,String appId,String serverid ) {
        OutgoingInfo out=new OutgoingInfo();
        long ts = System.currentTimeMillis();
        out.qname=qname;

       if(type.equalsIgnoreCase("outgoing")){
            out.totalMsgs=totalMsgs;
            out.noOfGet=1;
            out.retry=0;
            out.errored = 0;
        }else if(type.equalsIgnoreCase("error")){
           out.totalMsgs=0;
           out.noOfGet=0;
           out.retry=0;
           out.errored = totalMsgs;
       }else if(type.equalsIgnoreCase("retry")){
           out.totalMsgs=0;
           out.noOfGet=0;
           out.retry=totalMsgs;
           out.errored = 0;
       }
        out.min = minOfDay;
        out.mqid = appId;
        out.serverid = serverid;
        out.ts=new Timestamp(ts);
        return out;
    }

}
