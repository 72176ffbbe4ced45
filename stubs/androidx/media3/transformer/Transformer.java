// Stand-in for media3-transformer's Transformer (no registry serves media3-transformer), a plain transcoder that
// does no encoding: start() writes the composition's input media to the output path unchanged, then reports
// onCompleted to its listeners on the main looper, or onError with an ExportException when it can't.
package androidx.media3.transformer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class Transformer {

    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) {}

        default void onError(Composition composition, ExportResult exportResult, ExportException exportException) {}
    }

    private final Context context;
    private final List<Listener> listeners;

    private Transformer(Context context, List<Listener> listeners) {
        this.context = context;
        this.listeners = listeners;
    }

    /**
     * The copy runs synchronously on the calling thread and reads only the first item of the first
     * sequence; media3 exports asynchronously and uses every item.
     */
    public void start(Composition composition, String path) {
        ExportException error = null;
        try (InputStream in = context.getContentResolver().openInputStream(
                     composition.sequences.get(0).editedMediaItems.get(0).mediaItem.localConfiguration.uri);
             OutputStream out = new FileOutputStream(path)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } catch (Exception e) {
            error = new ExportException("Export failed: " + e.getMessage(), e);
        }
        final ExportResult result = new ExportResult();
        final ExportException failure = error;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Listener l : listeners) {
                if (failure == null) l.onCompleted(composition, result);
                else l.onError(composition, result, failure);
            }
        });
    }

    public static final class Builder {
        private final Context context;
        private final List<Listener> listeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Ignored here, as is the audio type below; media3 encodes output to these types.
         */
        public Builder setVideoMimeType(String mimeType) {
            return this;
        }

        public Builder setAudioMimeType(String mimeType) {
            return this;
        }

        /**
         * Ignored here; media3 creates its encoders from this factory.
         */
        public Builder setEncoderFactory(DefaultEncoderFactory encoderFactory) {
            return this;
        }

        public Builder addListener(Listener listener) {
            listeners.add(listener);
            return this;
        }

        public Transformer build() {
            return new Transformer(context, listeners);
        }
    }
}
