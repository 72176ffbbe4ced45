// Stand-in for media3-transformer's DefaultEncoderFactory (no registry serves media3-transformer): only the members MediaKit calls.
package androidx.media3.transformer;

import android.content.Context;

public final class DefaultEncoderFactory {

    public static final class Builder {

        public Builder(Context context) {}

        /**
         * Both encoder settings are dropped here; media3 applies them to the encoders it creates.
         */
        public Builder setRequestedVideoEncoderSettings(VideoEncoderSettings settings) {
            return this;
        }

        public Builder setRequestedAudioEncoderSettings(AudioEncoderSettings settings) {
            return this;
        }

        public DefaultEncoderFactory build() {
            return new DefaultEncoderFactory();
        }
    }
}
