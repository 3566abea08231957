package Z1;

/** Stand-in for Firebase's (and Dagger's) Provider: hands out an instance. */
public interface Provider<T> {
    T get();
}
