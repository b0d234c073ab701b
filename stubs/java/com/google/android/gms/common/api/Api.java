// Stand-in for Play services' Api token, named when a GoogleApiClient is built.
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String name;

    public Api(String name) { this.name = name; }

    public String getName() { return name; }

    public interface ApiOptions {
        final class NoOptions implements ApiOptions {
            private NoOptions() {}
        }
    }
}
