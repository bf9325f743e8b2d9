/*
 * Serializable placeholder subclass; constructing it or calling clone always throws a
 * RuntimeException.
 */
package legacy;

import java.io.Serializable;

@Deprecated
public final class SerializableStub extends LegacyStub implements Serializable {

    public SerializableStub() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public final Object clone() {
        throw new RuntimeException("Stub!");
    }
}
