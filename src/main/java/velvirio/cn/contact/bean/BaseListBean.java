package velvirio.cn.contact.bean;

import java.util.List;

/**
 * Reply of the contacts server: code 0 with the items in data, or an error
 * code with its message.
 */
public class BaseListBean<T> {
    private int code;
    private String message;
    private List<T> data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public List<T> getData() {
        return data;
    }
}
