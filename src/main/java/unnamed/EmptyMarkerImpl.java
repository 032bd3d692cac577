package unnamed;

/**
 * Implements Marker2 without declaring any members of its own.
 */
public final class EmptyMarkerImpl implements Marker2 {}
