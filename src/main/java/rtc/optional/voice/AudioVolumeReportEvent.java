package rtc.optional.voice;

import java.util.Arrays;

/**
 * Audio volume report.
 */
public class AudioVolumeReportEvent {
    // Volume type
    public VolumeType eventType;

    public enum VolumeType {
        VOLUME_TOTAL,  // Audio volume from room.
        VOLUME_SINGLE; // Audio volume from a single user.
    }

    // Volume info type.
    public ReportSink.VolumeInfoType[] arrays;

    // The audio volume of a single user stream.
    public int volume;

    // Which user the audio volume is from.
    public  String user;

    /**
     * Room-wide report: user is empty and the array is kept as given.
     */
    public AudioVolumeReportEvent(ReportSink.VolumeInfoType[] array, int volume) {
        this.eventType = VolumeType.VOLUME_TOTAL;
        this.arrays = array;
        this.volume = volume;
        this.user = "";
    }

    /**
     * Single-user report: the array is null, and toString then prints it as empty.
     */
    public AudioVolumeReportEvent(String user, int volume) {
        this.eventType = VolumeType.VOLUME_SINGLE;
        this.user = user;
        this.volume = volume;
        this.arrays = null;
    }

    /**
     * A null array prints as an empty string, not "null".
     */
    @Override
    public String toString() {
        return "AudioVolumeReportEvent{" +
                "eventType='" + eventType + '\'' +
                "user='" + user + '\'' +
                "volume='" + volume + '\'' +
                ", arrays='" + (arrays == null ? "": Arrays.toString(arrays)) + '\'' +
                '}';
    }
}
