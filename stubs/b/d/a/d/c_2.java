package b.d.a.d;

import b.d.a.j.e;
import b.d.a.k.c.d_2;

/**
 * Stand-in for OkGo's string callback (OkGo is not served here). Called on the main thread in
 * this order: e (start), then c (HTTP 2xx) or b (any other status or a transport failure),
 * then d (finish).
 */
public abstract class c_2 {

    /** Start, before the request is sent. */
    public void e(d_2<String, ? extends d_2> request) {
    }

    /** Success: HTTP 2xx. */
    public abstract void c(e<String> response);

    /** Error: another status, or a transport failure (status -1, null body). */
    public void b(e<String> response) {
    }

    /** Finish, after c or b. */
    public void d() {
    }
}
