package stdlib.collections;

/**
 * Public entry point for the package-private array helpers.
 */
public final class ArrayUtils extends SingleElements {
}
