package velvirio.cn.contact.bean;

/**
 * Reply of the contacts server: code 0 with the object in data, or an error
 * code with its message.
 */
public class BaseObjectBean<T> {
    private int code;
    private String message;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
