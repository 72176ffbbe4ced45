// Stand-in for media3-transformer's AudioEncoderSettings (no registry serves media3-transformer): only the members MediaKit calls.
package androidx.media3.transformer;

public final class AudioEncoderSettings {

    public static final class Builder {

        /**
         * Bitrate is ignored here; media3 stores it.
         */
        public Builder setBitrate(int bitrate) {
            return this;
        }

        public AudioEncoderSettings build() {
            return new AudioEncoderSettings();
        }
    }
}
