package P1;

import java.util.Arrays;

import Z1.Provider;

/** Stand-in for a Dagger-generated factory: builds object kind from what its three providers give. */
public final class CombinedProvider implements Provider<Object> {
    private final Provider<?> source;
    private final Provider<?> config;
    private final Provider<?> factory;
    private final int kind;

    public CombinedProvider(Provider<?> source, Provider<?> config, Provider<?> factory, int kind) {
        this.source = source;
        this.config = config;
        this.factory = factory;
        this.kind = kind;
    }

    @Override
    public Object get() {
        return Arrays.asList(kind, source.get(), config.get(), factory.get());
    }
}
