/*
 * Placeholder base whose constructor always throws, so no instance can be built.
 */
package legacy;

@Deprecated
public abstract class LegacyStub {

    public LegacyStub() {
        throw new RuntimeException("Stub!");
    }

}
