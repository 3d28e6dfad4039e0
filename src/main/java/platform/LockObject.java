package platform;

/**
 * A plain object to synchronize on.
 */
public final class LockObject {
}
