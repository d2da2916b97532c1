package app.auth2;

/**
 * Single action returning an untyped result; callers cast it.
 */
public interface ResultAction {
    Object execute();
}
