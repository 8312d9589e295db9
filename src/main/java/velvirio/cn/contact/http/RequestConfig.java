package velvirio.cn.contact.http;

/**
 * Address of the contacts server and the token its calls carry.
 */
public class RequestConfig {
    private String baseUrl;
    private String token;

    public void setBaseIp(String ip, int port) {
        baseUrl = "http://" + ip + ":" + port + "/";
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
