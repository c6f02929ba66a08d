package b.d.a;

import b.d.a.k.c.d_2;

/**
 * Stand-in for OkGo's entry class (OkGo is not served here): the two request factories the app
 * calls. Requests are sent for real by {@link d_2#execute}.
 */
public class a_2 {

    /** A form POST request to url. */
    public static d_2<String, ?> m(String url) {
        return new d_2<>("POST", url);
    }

    /** A GET request to url. */
    public static d_2<String, ?> b(String url) {
        return new d_2<>("GET", url);
    }
}
