package R1;

import Z1.Provider;

/** Stand-in for a Dagger module provider: asks the module for object number which on every get. */
public final class GraphFactory implements Provider<Object> {
    private final GraphSource owner;
    private final int which;

    public GraphFactory(GraphSource owner, int which) {
        this.owner = owner;
        this.which = which;
    }

    @Override
    public Object get() {
        return owner.provide(which);
    }
}
