package kotlin.jvm.internal;

/**
 * Stand-in for the shrunk Ref.ObjectRef in which distinctUntilChanged keeps its previous value;
 * it starts at the NULL marker (no value yet).
 */
public final class q_2 {
    public static final Object NULL = new Object();
    public Object element = NULL;
}
