/*
 * Holds a fixed reference to the MeasureTask passed to it.
 */
package meter;

public final class OuterRef {
    public final MeasureTask outerRef;

    public OuterRef(MeasureTask outer) {
        this.outerRef = outer;
    }
}
