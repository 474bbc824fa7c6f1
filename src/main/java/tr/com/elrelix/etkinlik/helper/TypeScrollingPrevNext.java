package tr.com.elrelix.etkinlik.helper;

/**
 * Indicates if user scrolling up or down in chat session fragment or we should scroll to new message
 */
public enum TypeScrollingPrevNext {
    /**
     * val is a signed direction: -1 previous, +1 next, 0 none.
     */
    None(0), Prev(-1), Next(1);

    private final int val;

    private TypeScrollingPrevNext(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }
}
