/*
 * Mutable record of an original string, its substitution, a flag for whether the substitution is
 * shown and a layout cache entry. equals and hashCode use all four fields, while toString prints
 * only the cache and the flag.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class TextSubstitution {
    public final String original;
    /**
     * Mutable, unlike original. Changing it, the flag or the cache changes hashCode, so an
     * instance must not be changed while it is used as a hash key.
     */
    public String substitution;
    public boolean isShowingSubstitution;
    public LayoutInvalidation layoutCache;

    /**
     * Starts with the substitution not shown and no layout cache.
     */
    public TextSubstitution(String str, String str2) {
        original = str;
        substitution = str2;
        isShowingSubstitution = (false);
        layoutCache = null;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TextSubstitution)) {
            return false;
        }
        TextSubstitution o = (TextSubstitution) obj;
        String originalStr = o.original;
        boolean bResult = Intrinsics.areEqual(original, originalStr);
        if (!bResult) {
            return false;
        }

        String substStr = o.substitution;
        bResult = Intrinsics.areEqual(substitution, substStr);
        if (!bResult) {
            return false;
        }

        bResult = o.isShowingSubstitution;
        if (isShowingSubstitution != bResult) {
            return false;
        }

        LayoutInvalidation otherLayoutCache = o.layoutCache;
        bResult = Intrinsics.areEqual(layoutCache, otherLayoutCache);

        return bResult;
    }

    @Override
    public final int hashCode() {
        // Both strings are hashed directly, so a null original or substitution throws
        // NullPointerException here.
        int stringHash = original.hashCode();
        int hashCode2 = stringHash * 31;

        stringHash = substitution.hashCode();
        int baseCompositeHash = hashCode2 + stringHash;
        baseCompositeHash = baseCompositeHash * 31;

        // HashCodes.mixBoolean mixes the flag in with multiplier 31; a null layoutCache adds
        // nothing.
        baseCompositeHash = HashCodes.mixBoolean(baseCompositeHash, 31, isShowingSubstitution);

        LayoutInvalidation reference = layoutCache;
        if (reference != null) {
            int referenceHashCode = reference.hashCode();
            baseCompositeHash = baseCompositeHash + referenceHashCode;
        }

        return baseCompositeHash;
    }

    @Override
    public final String toString() {
        // Neither string appears in the output.
        StringBuilder desc = new StringBuilder("TextSubstitution(layoutCache=");
        LayoutInvalidation uiLayoutProperty = layoutCache;
        desc.append(uiLayoutProperty);

        CharSequence boolStr = ", isShowingSubstitution=";
        desc.append(boolStr);

        boolStr = String.valueOf(isShowingSubstitution);
        desc.append(boolStr);
        desc.append(')');

        return desc.toString();
    }
}
