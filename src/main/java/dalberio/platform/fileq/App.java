/*
 * Mutable holder pairing an application id with a long outgoing value through plain getters and
 * setters.
 */
package dalberio.platform.fileq;

class App {
    String appid;

    long outgoing;

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public long getOutgoing() {
        return outgoing;
    }

    public void setOutgoing(long outgoing) {
        this.outgoing = outgoing;
    }
}
