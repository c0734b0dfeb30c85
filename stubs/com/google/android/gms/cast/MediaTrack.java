/*
 * Stand-in for Google's Cast sender SDK with Play services, which cannot run on this host and needs
 * a TV on the network: only the members the app calls. A text track of a media item.
 */
package com.google.android.gms.cast;

public class MediaTrack {
    public static final int TYPE_TEXT = 1;
    public static final int SUBTYPE_SUBTITLES = 1;

    private final long id;
    private final int type;
    private int subtype;
    private String contentId, contentType, name, language;

    MediaTrack(long id, int type) {
        this.id = id;
        this.type = type;
    }

    public static class Builder {
        private final MediaTrack track;

        /**
         * Any track type is accepted here; the SDK's builder throws IllegalArgumentException for a
         * type it does not know.
         */
        public Builder(long id, int type) {
            track = new MediaTrack(id, type);
        }

        public Builder setSubtype(int subtype) {
            track.subtype = subtype;
            return this;
        }

        public Builder setContentId(String contentId) {
            track.contentId = contentId;
            return this;
        }

        public Builder setContentType(String contentType) {
            track.contentType = contentType;
            return this;
        }

        public Builder setName(String name) {
            track.name = name;
            return this;
        }

        public Builder setLanguage(String language) {
            track.language = language;
            return this;
        }

        public MediaTrack build() {
            return track;
        }
    }
}
