package N1;

import Z1.Provider;

/** Stand-in for Dagger's DoubleCheck: a provider that asks its delegate once and caches the instance. */
public final class DoubleCheck<T> implements Provider<T> {
    private Provider<T> delegate;
    private volatile T instance;

    private DoubleCheck(Provider<T> delegate) {
        this.delegate = delegate;
    }

    public static <T> Provider<T> provider(Provider<T> delegate) {
        return delegate instanceof DoubleCheck ? delegate : new DoubleCheck<>(delegate);
    }

    @Override
    public T get() {
        if (delegate != null) {
            synchronized (this) {
                if (delegate != null) {
                    instance = delegate.get();
                    delegate = null;
                }
            }
        }
        return instance;
    }
}
