package R1;

/** Stand-in for a Dagger module of a library's component: makes the object a provider asks for. */
public interface GraphSource {
    Object provide(int which);
}
