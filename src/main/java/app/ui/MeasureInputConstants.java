package app.ui;

public final class MeasureInputConstants extends androidx.fragment.app.f_2 {
    public final static int DEFAULT_VALUE = 0;
}
