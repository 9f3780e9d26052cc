/*
 * Caches the first value a wrapped Provider produces and returns it on every later get, so each
 * scoped object in the chain is built once.
 */
package com.obvaza.ano.AnoSdkTrustComp.overseas;

public final class ScopedProvider implements Provider {

  public static Provider of(Provider provider) {
    // getClass throws NullPointerException on a null provider, so the failure shows at once; an
    // existing ScopedProvider is returned as it is rather than wrapped twice.
    provider.getClass();
    return (provider instanceof ScopedProvider) ? provider : new ScopedProvider(provider);
  }

  // Double-checked locking so the wrapped provider is invoked at most once.
  @Override
  public final Object get() {
    Object result = this.value;
    Object uninitialized = UNINITIALIZED;

    if (result == uninitialized) {
      synchronized (this) {
        result = this.value;
        if (result == uninitialized) {
          result = this.provider.get();

          // The lock is reentrant, so a provider that calls back into this get on the same thread
          // may already have stored a value; a different value means a cycle, and the method
          // throws.
          Object previous = this.value;

          if (previous != uninitialized && previous != result) {
            String previousText = String.valueOf(previous);
            String resultText = String.valueOf(result);
            StringBuilder builder = new StringBuilder();
            builder.append("Scoped provider was invoked recursively returning different results: ")
                .append(previousText)
                .append(" & ")
                .append(resultText)
                .append(". This is likely due to a circular dependency.");
            throw new IllegalStateException(builder.toString());
          }
          this.value = result;
          // Dropping the wrapped provider lets it be collected once the value is cached.
          this.provider = null;
        }
      }
    }
    return result;
  }

  private ScopedProvider(Provider provider) {
    this.provider = provider;
  }

  private static final Object UNINITIALIZED = new Object();
  private volatile Provider provider;
  private volatile Object value = UNINITIALIZED;
}
