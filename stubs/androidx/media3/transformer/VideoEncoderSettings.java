// Stand-in for media3-transformer's VideoEncoderSettings (no registry serves media3-transformer): only the members MediaKit calls.
package androidx.media3.transformer;

public final class VideoEncoderSettings {

    public static final class Builder {

        /**
         * Bitrate is ignored here; media3 stores it.
         */
        public Builder setBitrate(int bitrate) {
            return this;
        }

        public VideoEncoderSettings build() {
            return new VideoEncoderSettings();
        }
    }
}
