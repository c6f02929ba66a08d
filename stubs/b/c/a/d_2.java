package b.c.a;

import java.util.List;

/**
 * Stand-in for XXPermissions' OnPermissionCallback (XXPermissions is not served here).
 */
public interface d_2 {

    /** Some or all were granted; all = every asked permission is granted. */
    void a(List<String> granted, boolean all);

    /** Some were denied; never = none of the denied may show a rationale any more. */
    void b(List<String> denied, boolean never);
}
