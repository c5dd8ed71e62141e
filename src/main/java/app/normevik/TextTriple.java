package app.normevik;

/**
 * Immutable holder for three strings; nulls are accepted.
 */
public final class TextTriple {
    public final String first;
    public final String second;
    public final String third;

    public TextTriple(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
