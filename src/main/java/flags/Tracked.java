/*
 * Every Tracked instance keeps its value cast to T and, while it is constructed, adds itself to
 * the store list of the shared InstanceHolder's helper.
 */
package flags;

import java.util.Collection;

@Deprecated
public abstract class Tracked<T> {

    public final T value;

    public Tracked(Object obj) {
        // The cast is unchecked, so a mismatched argument fails only later, where value is used as
        // T.
        this.value = (T) obj;
        InstanceHolder instaniceHolder = InstanceHolder.instance;
        InstanceHolder holder;
        synchronized (InstanceHolder.class) {
            holder = InstanceHolder.instance;
        }
        ((Collection)holder.helper.store).add(this);
    }

    @Deprecated
    public static final class TrackedBoolean extends Tracked<Boolean> {
        public TrackedBoolean(Boolean value) {
            super(value);
        }
    }

}
