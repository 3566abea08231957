package H3;

import Z1.Provider;

/** Stand-in for a library's Dagger component: the providers it was built with. */
public final class FactoryGraph {
    public Provider<?> sourceProvider;
    public Provider<?> configProvider;
    public Provider<?> factory;
    public Provider<?> handlerProvider;
    public Provider<?> routeProvider;
    public Provider<?> mapProvider;
    public Provider<?> stateProvider;
}
