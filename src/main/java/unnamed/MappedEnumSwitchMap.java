package unnamed;

// Maps MappedEnum ordinals to the case labels of a switch over that enum.
public abstract class MappedEnumSwitchMap {
    public static final int[] $SwitchMap$unnamed$MappedEnum;

    static {
        int[] map = new int[MappedEnum.values().length];
        try {
            // Only ordinal 2 gets a case label. Entries left at 0 select the default branch.
            map[2] = 1;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$unnamed$MappedEnum = map;
    }
}
