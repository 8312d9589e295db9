/*
 * Shared string constants: the REST base address, an OAuth address, and the cache key under which
 * the token is stored.
 */
package velvirio.sc_network.basebean;

public class Constant {
    public static final String BASE_URL = "http://192.168.101.28:8080/velvirio-core-rest/";
    public static final String OAUTH_URL = "";


    public static final String KEY_TOKEN = "token";
}
