/*
 * Resolves where a resource lives, and which site, machine and port this process reports, from a
 * location section with environment variables as fallbacks.
 */
package dalberio.platform.applayer;

import dalberio.platform.util.Hocon;

public class ResourceLocation {
    public String DN;
    public String ip;
    public String port;
    public String myMachineId;
    public String mySiteId;
    public String myPort;

    public ResourceLocation(Hocon location) {
        DN = location.getString("DN", System.getenv("DN"));
        if (DN == null) {
            ip = location.getString("ip");
            port = location.getString("port");
            DN = "http://" + ip + ":" + port;
        }

        myMachineId = location.getString("my_machine_id", System.getenv("MY_MACHINE_ID"));
        // Falls back to the MY_SITE_ID environment variable, then to "DEFAULT", so it is never null.
        mySiteId = location.getString("my_site_id", System.getenv("MY_SITE_ID"));
        if(mySiteId == null){
            mySiteId = "DEFAULT";
        }
        myPort = location.getString("my_port", System.getenv("MY_PORT"));
    }
}
