package jp.cyriria.sdkcore.models;

/**
 * An error reported to the app's handlers: a code telling its kind and a message.
 */
public class SYError {
    private final int code;
    private final String message;

    public SYError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
