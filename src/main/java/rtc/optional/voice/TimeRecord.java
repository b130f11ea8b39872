/*
 * Holds a timestamp, a duration and a count, starting at construction time, zero and zero. Each
 * setter returns the same object, so calls chain, as in new
 * TimeRecord().setDuration(5).setCount(1).
 */
package rtc.optional.voice;

public class TimeRecord {
    private long timestamp;
    private long duration;
    private int count;

    public TimeRecord(){
       this.timestamp = System.currentTimeMillis();
       this.duration = 0;
       this.count = 0;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public TimeRecord setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public long getDuration() {
        return duration;
    }

    public TimeRecord setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public int getCount() {
        return count;
    }

    public TimeRecord setCount(int count) {
        this.count = count;
        return this;
    }
}
