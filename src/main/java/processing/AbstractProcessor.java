package processing;

/**
 * Base of the processors that turn an I into an O. The flags are kept as given.
 */
public abstract class AbstractProcessor<I, O> {
    public final int flags;

    /**
     * Protected, so only subclasses create processors.
     */
    protected AbstractProcessor(int flags) {
        this.flags = flags;
    }
}
