package app.normevik;

/**
 * Immutable holder for three strings, a desktop found by discovery: its id, the address to
 * connect to and its display name; nulls are accepted.
 */
public final class Desktop {
    public final String id;
    public final String address;
    public final String name;

    public Desktop(String id, String address, String name) {
        this.id = id;
        this.address = address;
        this.name = name;
    }
}
