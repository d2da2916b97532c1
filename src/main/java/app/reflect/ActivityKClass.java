package app.reflect;

/**
 * Combines Visible, Annotated and Declaration with queries for whether the element is abstract or
 * local, its default value, value matching, and its qualified and display names.
 */
public interface ActivityKClass extends Visible, Annotated,Declaration {
    @java.lang.Override
    public int hashCode();

    public abstract boolean isAbstract();

    public abstract Object getDefault();

    public abstract boolean isLocal();

    public abstract boolean matches(Object value);

    public abstract String getFqName();

    public abstract String getDisplayName();
}
