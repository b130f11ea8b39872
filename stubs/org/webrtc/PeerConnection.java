// Stand-in for the native WebRTC engine, which cannot run on a JVM: called members only.
// Offer/answer and ICE run in the order a real connection reports them, on the stand-in's own
// thread: createOffer -> setLocalDescription -> gathering COMPLETE (after a gathering time of
// GATHERING_MS, as a real engine's takes some); setRemoteDescription ->
// CHECKING -> CONNECTED, and a connection that sends no tracks then receives the remote stream
// (onAddStream). Media is modelled as one 20 ms audio packet per direction while connected; the
// stats come from those counts, the tracks' levels and the offer/answer round trip.
package org.webrtc;

import com.bytedance.webrtc.TrackInitParameters;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {
    /**
     * Only STABLE exists here. The WebRTC library's SignalingState also has the have-local/remote
     * offer and pranswer states and CLOSED, so this observer never sees an offer state.
     */
    public enum SignalingState { STABLE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    public static class RTCConfiguration {
        /**
         * The ICE server list is ignored here, whereas the library's RTCConfiguration keeps it as
         * the servers the connection gathers candidates through.
         */
        public RTCConfiguration(List<?> iceServers) {
        }
    }

    private static final AtomicInteger PORTS = new AtomicInteger(50000);
    private static final long PACKET_MS = 20;
    private static final long GATHERING_MS = 50;
    private static final int AUDIO_PACKET_BYTES = 92; // 32 kbit/s Opus payload plus RTP header

    private final Observer observer;
    private final int localPort = PORTS.incrementAndGet();
    private final List<AudioTrack> localAudio = new CopyOnWriteArrayList<>();
    private final List<VideoTrack> localVideo = new CopyOnWriteArrayList<>();
    private volatile SessionDescription localDescription;
    private volatile boolean gathered;
    private boolean offerVideo;
    private long localSetAt;
    private double roundTripSeconds;
    private String remoteAddress = "127.0.0.1";
    private int remotePort = 9;
    private volatile boolean connected;
    private AudioTrack remoteAudio;
    private long lastTick;
    private long packetsSent;
    private long packetsReceived;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /**
     * The stream ids are dropped and nothing is returned here, whereas the library's addTrack tags
     * the track with those ids and returns an RtpSender.
     */
    public void addTrack(AudioTrack track, List<String> streamIds) {
        localAudio.add(track);
    }

    public void addTrack(VideoTrack track, TrackInitParameters parameters, List<String> streamIds) {
        localVideo.add(track);
    }

    /**
     * The flag is ignored by this empty body, whereas the library's PeerConnection turns playout
     * of received audio on or off.
     */
    public void setAudioPlayout(boolean playout) {
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        PeerConnectionFactory.post(() -> {
            offerVideo = !localVideo.isEmpty() || constraints.isTrue("OfferToReceiveVideo");
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, offer()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        PeerConnectionFactory.post(() -> {
            localDescription = sdp;
            localSetAt = System.currentTimeMillis();
            sdpObserver.onSetSuccess();
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            PeerConnectionFactory.postDelayed(() -> {
                gathered = true;
                // The candidate passed here carries no fields, whereas the library's IceCandidate
                // holds sdpMid, sdpMLineIndex and the candidate line.
                observer.onIceCandidate(new IceCandidate());
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            }, GATHERING_MS);
        });
    }

    public SessionDescription getLocalDescription() {
        SessionDescription sdp = localDescription;
        if (sdp == null || !gathered) {
            return sdp;
        }
        return new SessionDescription(sdp.type, sdp.description
                + "a=candidate:1 1 udp 2122260223 127.0.0.1 " + localPort + " typ host\r\n");
    }

    /**
     * Any non-null text is accepted as the answer here, and only its first candidate line is read,
     * whereas the library parses the SDP and reports malformed text through onSetFailure.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        PeerConnectionFactory.post(() -> {
            if (localDescription == null || sdp.description == null) {
                sdpObserver.onSetFailure("no local offer or empty answer");
                return;
            }
            roundTripSeconds = (System.currentTimeMillis() - localSetAt) / 1000.0;
            readRemoteCandidate(sdp.description);
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(SignalingState.STABLE);
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
            lastTick = System.currentTimeMillis();
            connected = true;
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            for (AudioTrack track : localAudio) {
                track.setFlowing(true);
            }
            if (localAudio.isEmpty() && localVideo.isEmpty() && remoteAudio == null) {
                MediaStream stream = new MediaStream("remote-" + localPort);
                remoteAudio = new AudioTrack();
                stream.addTrack(remoteAudio);
                if (sdp.description.contains("m=video")) {
                    stream.addTrack(new VideoTrack());
                }
                observer.onAddStream(stream);
                remoteAudio.setFlowing(true);
            }
        });
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        PeerConnectionFactory.post(() -> callback.onStatsDelivered(new RTCStatsReport(stats())));
    }

    public void removeStream(MediaStream stream) {
        localAudio.removeAll(stream.audioTracks);
        localVideo.removeAll(stream.videoTracks);
    }

    /**
     * Here dispose only stops the modelled audio and leaves the object usable, whereas the
     * library's dispose closes the connection and frees its underlying engine object.
     */
    public void dispose() {
        connected = false;
        for (AudioTrack track : localAudio) {
            track.setFlowing(false);
        }
        if (remoteAudio != null) {
            remoteAudio.setFlowing(false);
        }
    }

    private String offer() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + localPort + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\n")
                .append(localAudio.isEmpty() ? "a=recvonly\r\n" : "a=sendrecv\r\n")
                .append("a=rtpmap:111 opus/48000/2\r\n");
        if (offerVideo) {
            sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:1\r\n")
                    .append(localVideo.isEmpty() ? "a=recvonly\r\n" : "a=sendrecv\r\n")
                    .append("a=rtpmap:96 VP8/90000\r\n");
        }
        return sdp.toString();
    }

    // "a=candidate:<foundation> <component> <protocol> <priority> <address> <port> typ <type>"
    private void readRemoteCandidate(String sdp) {
        for (String line : sdp.split("\r?\n")) {
            String[] parts = line.split(" ");
            if (line.startsWith("a=candidate:") && parts.length >= 6) {
                remoteAddress = parts[4];
                remotePort = Integer.parseInt(parts[5]);
                return;
            }
        }
    }

    private Map<String, RTCStats> stats() {
        long now = System.currentTimeMillis();
        long packets = connected ? (now - lastTick) / PACKET_MS : 0;
        lastTick = connected ? lastTick + packets * PACKET_MS : now;
        boolean sending = false;
        for (AudioTrack track : localAudio) {
            sending |= track.enabled();
        }
        packetsSent += sending ? packets : 0;
        packetsReceived += remoteAudio != null ? packets : 0;

        Map<String, RTCStats> report = new LinkedHashMap<>();
        for (AudioTrack track : localAudio) {
            put(report, "RTCMediaStreamTrack_sender_" + localAudio.indexOf(track), "track",
                    "kind", "audio", "audioLevel", track.level(), "remoteSource", false);
        }
        if (!localAudio.isEmpty()) {
            put(report, "RTCOutboundRTPAudioStream_1", "outbound-rtp", "kind", "audio", "mediaType", "audio",
                    "bytesSent", BigInteger.valueOf(packetsSent * AUDIO_PACKET_BYTES), "packetsSent", packetsSent);
            if (connected) {
                put(report, "RTCRemoteInboundRtpAudioStream_1", "remote-inbound-rtp", "kind", "audio",
                        "roundTripTime", roundTripSeconds, "fractionLost", 0.0, "packetsLost", 0);
            }
        }
        if (remoteAudio != null) {
            put(report, "RTCMediaStreamTrack_receiver_1", "track",
                    "kind", "audio", "audioLevel", remoteAudio.level(), "remoteSource", true);
            put(report, "RTCInboundRTPAudioStream_1", "inbound-rtp", "kind", "audio", "mediaType", "audio",
                    "bytesReceived", BigInteger.valueOf(packetsReceived * AUDIO_PACKET_BYTES),
                    "packetsReceived", packetsReceived, "packetsLost", 0, "jitter", 0.0);
        }
        if (gathered) {
            put(report, "RTCIceCandidate_local", "local-candidate", "ip", "127.0.0.1", "port", localPort,
                    "protocol", "udp", "candidateType", "host", "priority", 2122260223L, "networkType", "ethernet");
        }
        if (connected) {
            put(report, "RTCIceCandidate_remote", "remote-candidate", "ip", remoteAddress, "port", remotePort,
                    "protocol", "udp", "candidateType", "host", "priority", 2122260223L);
            put(report, "RTCIceCandidatePair_local_remote", "candidate-pair",
                    "localCandidateId", "RTCIceCandidate_local", "remoteCandidateId", "RTCIceCandidate_remote",
                    "state", "succeeded", "nominated", true, "writable", true,
                    "currentRoundTripTime", roundTripSeconds, "requestsSent", BigInteger.ONE,
                    "responsesReceived", BigInteger.ONE, "requestsReceived", BigInteger.ONE,
                    "responsesSent", BigInteger.ONE);
            put(report, "RTCTransport_0_1", "transport", "dtlsState", "connected",
                    "selectedCandidatePairId", "RTCIceCandidatePair_local_remote",
                    "bytesSent", BigInteger.valueOf(packetsSent * AUDIO_PACKET_BYTES),
                    "bytesReceived", BigInteger.valueOf(packetsReceived * AUDIO_PACKET_BYTES));
        }
        return report;
    }

    private static void put(Map<String, RTCStats> report, String id, String type, Object... keyValues) {
        Map<String, Object> members = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            members.put((String) keyValues[i], keyValues[i + 1]);
        }
        report.put(id, new RTCStats(type, id, members));
    }
}
