/*
 * Wraps an Android pointer icon type number as a value. Two instances are equal only when the
 * other object is exactly this class with the same type, and the hash is the type itself.
 */
package unnamed;

/**
 * A pointer icon given by an Android pointer icon type.
 */
public final class AndroidPointerIcon implements PointerIconProvider {
    public final int type;

    public AndroidPointerIcon(int type) {
        this.type = type;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // A null argument gives a null class, which fails the class check below, so equals returns
        // false.
        Class<?> otherClass = other != null ? other.getClass() : null;
        if (AndroidPointerIcon.class.equals(otherClass)) {
            return type == ((AndroidPointerIcon) other).type;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return type;
    }

    @Override
    public final String toString() {
        return "AndroidPointerIcon(type=" + type + ')';
    }
}
