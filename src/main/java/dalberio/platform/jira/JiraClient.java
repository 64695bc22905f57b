package dalberio.platform.jira;

import dalberio.platform.applayer.ResourceLocation;
import dalberio.platform.util.Hocon;
import dalberio.platform.util.ICxResource;

/**
 * The "jira" resource: knows where its issue tracker server is (DN) and this machine's id, site
 * and port, from its resource.jira.<handle> block. It makes no calls to that server.
 */
public class JiraClient implements ICxResource {
    private ResourceLocation location;

    @Override
    public void configure(Hocon conf, Hocon location) {
        this.location = new ResourceLocation(location);
    }

    /**
     * The server's location, whatever the key.
     */
    @Override
    public Object get(String key) {
        return location;
    }
}
