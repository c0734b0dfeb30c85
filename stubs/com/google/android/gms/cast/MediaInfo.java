/*
 * Stand-in for Google's Cast sender SDK with Play services, which cannot run on this host and needs
 * a TV on the network: only the members the app calls. What the receiver is asked to play.
 */
package com.google.android.gms.cast;

import java.util.List;

public class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;

    private final String contentId;
    private int streamType = STREAM_TYPE_BUFFERED;
    /**
     * contentType, tracks and textTrackStyle are stored but have no getters here, whereas the Cast
     * SDK's MediaInfo offers getContentType, getMediaTracks and getTextTrackStyle.
     */
    private String contentType;
    private MediaMetadata metadata;
    private List<MediaTrack> tracks;
    private TextTrackStyle textTrackStyle;

    MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }

    public int getStreamType() {
        return streamType;
    }

    public MediaMetadata getMetadata() {
        return metadata;
    }

    public static class Builder {
        private final MediaInfo info;

        public Builder(String contentId) {
            info = new MediaInfo(contentId);
        }

        public Builder setStreamType(int streamType) {
            // Any int is accepted here, whereas the Cast SDK's setStreamType throws
            // IllegalArgumentException for a value outside its stream type constants.
            info.streamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            info.contentType = contentType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            info.metadata = metadata;
            return this;
        }

        public Builder setMediaTracks(List<MediaTrack> tracks) {
            info.tracks = tracks;
            return this;
        }

        public Builder setTextTrackStyle(TextTrackStyle style) {
            info.textTrackStyle = style;
            return this;
        }

        public MediaInfo build() {
            return info;
        }
    }
}
