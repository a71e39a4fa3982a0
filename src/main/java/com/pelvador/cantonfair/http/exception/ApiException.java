package com.pelvador.cantonfair.http.exception;

/**
 * A failed request: the server's or CustomException's code, and the text shown to the user.
 */
public class ApiException extends Exception {
    private final int code;
    private final String displayMessage;

    public ApiException(int code, String message) {
        // With one text, the log message and the text shown to the user are the same.
        this(code, message, message);
    }

    public ApiException(int code, String message, String displayMessage) {
        // getMessage is for logs. displayMessage is what the user sees.
        super(message);
        this.code = code;
        this.displayMessage = displayMessage;
    }

    public int getCode() {
        return code;
    }

    public String getDisplayMessage() {
        return displayMessage;
    }
}
