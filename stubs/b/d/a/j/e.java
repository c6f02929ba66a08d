package b.d.a.j;

/**
 * Stand-in for OkGo's Response (OkGo is not served here): the body and the HTTP status of an
 * answer; a transport failure has status -1 and a null body.
 */
public class e<T> {

    private final int code;
    private final T body;

    public e(int code, T body) {
        this.code = code;
        this.body = body;
    }

    /** The body. */
    public T a() {
        return body;
    }

    /** The HTTP status. */
    public int b() {
        return code;
    }
}
