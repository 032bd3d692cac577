/*
 * Mutable pair of a timestamp and a float reading, with value-based equality, hashing and text
 * form.
 */
package unnamed;

public final class DataPointAtTime {
    public long time;
    public float dataPoint;

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DataPointAtTime)) {
            return false;
        }
        DataPointAtTime dataPointAtTime = (DataPointAtTime) obj;
        // Float.compare makes NaN equal to NaN and 0.0 differ from -0.0, which matches the Float
        // hash used below.
        return this.time == dataPointAtTime.time && Float.compare(this.dataPoint, dataPointAtTime.dataPoint) == 0;
    }

    public final int hashCode() {
        int pointHash;
        Long boxedTime = Long.valueOf(this.time);
        // Combined as 31 * hash(time) + hash(dataPoint).
        int timeHash = boxedTime.hashCode() * 31;
        Float boxedPoint = this.dataPoint;
        pointHash = boxedPoint.hashCode();
        return timeHash + pointHash;
    }

    public final String toString() {
        // The builder already holds the prefix and the time; appendAndBuild receives the reading
        // and the closing parenthesis.
        return StringBuilders.appendAndBuild(
                new StringBuilder("DataPointAtTime(time=").append(this.time).append(", dataPoint="),
                this.dataPoint, ')');
    }
}
