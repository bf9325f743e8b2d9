/*
 * Creates one shared holder in its static initializer; its helper's store is the list every
 * Tracked constructor appends to.
 */
package flags;

public final class InstanceHolder {

    public final RecordDatabase helper;
    public static final InstanceHolder instance;

    static {
        InstanceHolder h = new InstanceHolder();
        synchronized (InstanceHolder.class) {
            instance = h;
        }
    }

    public InstanceHolder() {
        this.helper = new RecordDatabase();
    }

}
