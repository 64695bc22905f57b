/*
 * Holds the queue's base folder, maximum file size and write retry count read from a Hocon config;
 * equality and hash use the base folder alone.
 */
package dalberio.platform.fileq;

import dalberio.platform.util.Hocon;

class Config {
    String baseFolder     = "/tmp/cxps/";
    long  MAX_FILE_SIZE   = 0;
    int writeRetryCount = 1;

    public Config(Hocon cfg){
        baseFolder = cfg.getString("location");
        MAX_FILE_SIZE = cfg.getInt("max_file_size",50);
        // Non-positive sizes become 50; QueueFolder multiplies this by 1024*1024, so it counts
        // megabytes.
        if(MAX_FILE_SIZE <=0)
            MAX_FILE_SIZE = 50;
        writeRetryCount = cfg.getInt("write_retry_count",5);
        if(writeRetryCount <=0)
            writeRetryCount = 1;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof Config){
            Config conf = (Config) o;
            return this.baseFolder.equals(conf.baseFolder);
        }else
            return false;

    }

    @Override
    public int hashCode() {
        return baseFolder.hashCode();
    }
}
