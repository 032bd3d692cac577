package unnamed;

/**
 * Indicates the current state of the schedule.
 */
public enum ScheduleStatus {
    /**
     * Declaration order fixes ordinal() and compareTo(), so reordering the constants changes both.
     */
    IGNORED,
    SCHEDULED,
    DEFERRED,
    IMMINENT
}
