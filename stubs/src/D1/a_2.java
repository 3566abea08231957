package D1;

/** Stand-in for a library-internal interface whose members MultiCallbackHandler does not implement. */
public interface a_2 {
}
