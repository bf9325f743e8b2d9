/*
 * Abstract subclass of BaseHolder that adds no members of its own.
 */
package immutable.list;

public abstract class AbstractBundleHolder extends BaseHolder {
}
