package app.meter;

public abstract class PagerAdapterBase extends i0.a_2 {
}
