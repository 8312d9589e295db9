package cn.jaldevel.sc_sip.user;

/**
 * One saved SIP user, a row of UserContentProvider; id is the row's _id.
 */
public class UserData {
    public String username;
    public String password;
    public String host;
    public int port;
    public int id;

    public UserData(String username, String password, String host, int port, int id) {
        this.username = username;
        this.password = password;
        this.host = host;
        this.port = port;
        this.id = id;
    }
}
