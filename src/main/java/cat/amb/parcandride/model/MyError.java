package cat.amb.parcandride.model;

/**
 * Error read from a failed request (see Utils.parseNetworkError). The message is kept in its own
 * field so it can be set after construction; getMessage returns it.
 */
public class MyError extends Exception {
    private String message;

    private String code;

    private String status;

    private int statusCode;

    private String email;

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
