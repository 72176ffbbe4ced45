// Stand-in for media3-transformer's DefaultEncoderFactory (no registry serves media3-transformer): only the members MediaKit calls.
package androidx.media3.transformer;

import android.content.Context;

public final class DefaultEncoderFactory {
    public final VideoEncoderSettings videoEncoderSettings;
    public final AudioEncoderSettings audioEncoderSettings;

    private DefaultEncoderFactory(VideoEncoderSettings video, AudioEncoderSettings audio) {
        this.videoEncoderSettings = video;
        this.audioEncoderSettings = audio;
    }

    public static final class Builder {
        private VideoEncoderSettings video;
        private AudioEncoderSettings audio;

        public Builder(Context context) {}

        public Builder setRequestedVideoEncoderSettings(VideoEncoderSettings settings) {
            this.video = settings;
            return this;
        }

        public Builder setRequestedAudioEncoderSettings(AudioEncoderSettings settings) {
            this.audio = settings;
            return this;
        }

        public DefaultEncoderFactory build() {
            return new DefaultEncoderFactory(video, audio);
        }
    }
}
