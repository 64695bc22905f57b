/*
 * Tracks one data file and a sibling .ack file of handled event ids, one per line, where a line's
 * event id is its text before the first "@@@". retry re-writes valid messages through
 * Clari5FileWriter and acks them, and discard only acks them. After a full pass both call recon,
 * which deletes the pair once no unacknowledged line is left.
 */
package dalberio.platform.fileq;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RetryFile {

    Path currentFile;
    Path ackFile;
    String qname;

    public RetryFile(Path path, String qname){
     currentFile = path;
        ackFile = Paths.get(currentFile.toString()+".ack");
     this.qname = qname;
    }

    /**
     * With no ack file, or an empty one, every line comes back; results are sets, so repeated
     * lines collapse.
     */
    public Set<String> getMessages() throws IOException{

        Set<String> acks = null;
        Set<String> msgs = null;
        if(ackFile.toFile().exists()){
            acks = Clari5FileUtils.getLines(ackFile);        }
        if(acks!=null&&acks.size()>0){
            msgs = new HashSet<>();
            for(String msg:Clari5FileUtils.getLines(currentFile)){
                String eventid = msg.split("@@@")[0];
                if(!acks.contains(eventid)){
                    msgs.add(msg);
                }
            }
        }else{
            msgs = Clari5FileUtils.getLines(currentFile);
        }

        return msgs;
    }
    /**
     * Creates the file on first use; a failed write is only printed, leaving that message pending.
     */
    public void ack(String eventid){
        try{
            Files.write(ackFile,(eventid+"\n").getBytes(),  StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        catch(IOException e){
            System.err.println("Error in writing ack to ack file "+e.getMessage());
        }
    }

    public boolean retry(List<RetryMessages> messages){
        for(RetryMessages message:messages){
            Clari5Payload cp = new Clari5Payload(null,message.getMessage());
            // The first invalid payload returns false at once, skipping recon, while earlier
            // messages stay re-written and acked.
            if(!cp.invalid) {
                // The writer is chosen by the parent folder of this queue's URL.
                Path basefolder = Paths.get(Clari5Reader.qNameVsUrl.get(qname)).getParent();
                Clari5FileWriter writer = Clari5FileWriter.getInstance(basefolder.toString());
                writer.write(qname,cp.entityid,cp.eventId,cp.eventTs,cp.message);
                ack(message.eventid);
            }else{
                return false;
            }
        }
        this.recon();
        return true;
    }
    public boolean discard(List<RetryMessages> messages){
        for(RetryMessages message:messages){
            ack(message.eventid);
        }
        this.recon();
        return true;
    }

    public void recon(){
        if(ackFile.toFile().exists()){
            try{
                // E.g. 3 lines whose 3 ids are all acked leave 0 messages, so both files go.
                if(getMessages().size()==0){
                    delete();
                }
            }catch(IOException e){
                System.err.println("Error in deleting completed file "+e.getMessage());
            }
        }
    }

    private void delete() throws IOException{
        if(this.ackFile.toFile().exists()) {
            Files.delete(this.ackFile);
        }
        if(this.currentFile.toFile().exists()) {
            Files.delete(this.currentFile);
        }
    }

}
