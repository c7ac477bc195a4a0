/*
 * Base for the reply types: holds the code and message fields and exposes them through getters.
 */
package ru.fensazo.android.api.object;

public class FensazoResponse {
    Integer code;
    String message;

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
