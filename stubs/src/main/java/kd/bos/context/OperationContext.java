/*
 * Stand-in for the upgrade host's API: the operation a thread works for. The stand-in holds
 * nothing in it.
 */
package kd.bos.context;

public class OperationContext {

    private static final ThreadLocal<OperationContext> CURRENT = ThreadLocal.withInitial(OperationContext::new);

    public static OperationContext get() {
        return CURRENT.get();
    }
}
