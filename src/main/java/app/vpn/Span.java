package app.vpn;

/** Cặp giá trị (start, end). */
public final class Span {
    public final long start;
    public final long end;

    /**
     * start is not checked against end, so either order is stored as given.
     */
    public Span(final long start, final long end) {
        this.start = start;
        this.end = end;
    }
}
