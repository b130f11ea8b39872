/*
 * Value object for a subscriber's choice of audio, video and spatial layer, with a copy
 * constructor, value equality and a matching hash.
 */
package rtc.optional.voice;

/**
 * What a subscriber asks for: audio, video and the spatial layer.
 */
public class SubConfigInfo {
    public boolean audio;
    public boolean video;
    public int spatialLayer;

    public SubConfigInfo() {
    }

    public SubConfigInfo(SubConfigInfo other) {
        audio = other.audio;
        video = other.video;
        spatialLayer = other.spatialLayer;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SubConfigInfo)) {
            return false;
        }
        SubConfigInfo other = (SubConfigInfo) o;
        return audio == other.audio && video == other.video && spatialLayer == other.spatialLayer;
    }

    @Override
    public int hashCode() {
        // Audio adds 1, video 2 and each layer 4, so video only at layer 2 gives 2 + 8 = 10. Equal
        // objects always get equal hashes.
        return (audio ? 1 : 0) + (video ? 2 : 0) + 4 * spatialLayer;
    }

    @Override
    public String toString() {
        return "SubConfigInfo{audio=" + audio + ", video=" + video + ", spatialLayer=" + spatialLayer + '}';
    }
}
