package go.dravofen.gojni;

/** The package-name resource constants are intentionally empty. */
public final class R {
    private R() {}
}
