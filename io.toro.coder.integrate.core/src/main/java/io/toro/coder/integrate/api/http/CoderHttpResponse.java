package io.toro.coder.integrate.api.http;

/**
 * The status and the content of a response, or the cause of a request that failed.
 */
public class CoderHttpResponse<T> {

    private final int status;
    private final T content;
    private final Throwable cause;

    public CoderHttpResponse(int status, T content) {
        this(status, content, null);
    }

    private CoderHttpResponse(int status, T content, Throwable cause) {
        this.status = status;
        this.content = content;
        this.cause = cause;
    }

    public static <T> CoderHttpResponse<T> failed(Throwable cause) {
        return new CoderHttpResponse<>(-1, null, cause);
    }

    public int getStatus() {
        return status;
    }

    public T getContent() {
        return content;
    }

    public Throwable getCause() {
        return cause;
    }
}
