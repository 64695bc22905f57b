/*
 * Appends payload lines to a current data file in baseFolder/qName/bucket, rolling to a new file
 * once it passes the size limit. A .writerInfo file records the current file's path, so a later
 * instance for the folder resumes appending to it. Each switch closes the old writer pair and
 * reopens in append mode, and folder scans run under a lock on the QueueFolder class.
 */
package dalberio.platform.fileq;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

class QueueFolder {
    String batchId;
    private Config writerConfig;
    private Path queueFolder;
    private Path writerInfo;
    private Path file = null;
    private FileWriter fw = null;
    private BufferedWriter bw = null;

    QueueFolder(Config writerConfig, String qName, String bucket) throws IOException {
        this.writerConfig = writerConfig;
        String qFolder = writerConfig.baseFolder+File.separator+qName+File.separator+bucket;
        queueFolder = Clari5FileUtils.createdir(new File(qFolder))?Paths.get(qFolder):null;

        createWriterInfo(queueFolder);
        // batchId is the file name before its first dot, e.g. "50_7" for 50_7.cxmsg.
        this.batchId = file.getFileName().toString().split("[.]")[0];
    }
    synchronized Path getFile(){
        return file;
    }

    private void createWriterInfo(Path queueFolder) throws IOException {
        writerInfo = Paths.get(this.queueFolder+File.separator+".writerInfo");

        File writerInfoFile = writerInfo.toFile();

        try{
            writerInfo = Files.createFile(writerInfo);
         }catch(IOException e){
            // An existing regular .writerInfo is kept, anything else at that path is deleted and
            // the file created again, and other failures are rethrown.
            if(writerInfoFile.exists()){
                if(writerInfoFile.isFile()){

                }else{
                    writerInfoFile.delete();
                    writerInfo = Files.createFile(writerInfo);
                }
            }else {
                throw e;
            }
         }

        List<String> fileNames=Files.readAllLines(writerInfo);
        // A non-empty record names the file to resume; an empty one makes updateFile pick or
        // create one.
        if(fileNames!=null&&fileNames.size()>0){
            file = Paths.get(fileNames.remove(0));

            if(bw!=null){
                bw.close();
            }
            if(fw!=null){
                fw.close();
            }

            fw =  new FileWriter(file.toString(), true);
            bw = new BufferedWriter(fw);
        }else {
            updateFile();
        }

    }

    private void updateFile() throws IOException{

        synchronized (QueueFolder.class){
            // Reuses the last listed file passing nonDeferFilter if it is within the limit,
            // recording its path; otherwise rolls over.
            List<Path> paths = Clari5FileUtils.listFiles(queueFolder, Clari5FileUtils.nonDeferFilter);
            if(paths!=null&&paths.size()>0){
                file = paths.remove(paths.size()-1);
                if(!overSized()){
                    Files.write(writerInfo,file.toString().getBytes());
                    if(bw!=null){
                        bw.close();
                    }
                    if(fw!=null){
                        fw.close();
                    }
                    fw =  new FileWriter(file.toString(), true);
                    bw = new BufferedWriter(fw);
                    return;
                }
            }
            createNextFile();
        }

    }

    /**
     * 50_7.cxmsg gives 7; an unparsable name falls back to the current millis, and no current file
     * gives 0.
     */
    private long getBucket() {
        if(file!=null){
            String[] nameParts = file.toFile().getName().split("[.]");
            String[] specs = nameParts[0].split("[_]");
            long bucket = System.currentTimeMillis();
            try{
                bucket = Long.parseLong(specs[1]);
            }catch(Exception e){
                e.printStackTrace();
            }
            return bucket;
        }
        return 0;
    }

    void createNextFile() throws IOException {
        // After 50_7.cxmsg comes 50_8.cxmsg, and with no current file 50_1.cxmsg; if the name
        // already exists, file and writers stay unchanged.
        String newFileName = queueFolder+File.separator+writerConfig.MAX_FILE_SIZE+"_"+(getBucket()+1)+".cxmsg";
        File newFile = new File(newFileName);

        if(newFile.createNewFile()){
            Files.write(writerInfo, (newFileName + "\n").getBytes());
            List<String> filetowrite = Files.readAllLines(writerInfo);
            if (filetowrite != null & filetowrite.size() > 0) {
                file = Paths.get(filetowrite.remove(0));

                if (bw != null) {
                    bw.close();
                }
                if (fw != null) {
                    fw.close();
                }
                fw = new FileWriter(file.toString(), true);
                bw = new BufferedWriter(fw);
            }
        }

    }

    boolean overSized() throws IOException {

        // With a limit of 50, a file rolls only past 52,428,800 bytes.
        return Files.size(file)>(writerConfig.MAX_FILE_SIZE*1024*1024);
    }


    boolean write(Clari5Payload cp) throws IOException{

        try{
            // Size is checked before each write and each message is flushed at once.
            if(overSized()) {
                updateFile();
            }
            bw.write(cp.toMsg());
            bw.flush();
            return true;
          }catch(IOException e){
            // On an I/O error the writers are reopened and the message retried once; a second
            // failure returns false instead of throwing.
            synchronized (QueueFolder.class){
                try{
                    updateFile();
                    bw.write(cp.toMsg());
                    bw.flush();
                    return true;
                }catch(Exception e1){
                  return false;
                }

            }
        }
    }
}
