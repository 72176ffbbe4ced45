// Stand-in for media3-transformer's Effects (no registry serves media3-transformer): only the member MediaKit calls.
package androidx.media3.transformer;

import androidx.media3.common.Effect;
import androidx.media3.common.audio.AudioProcessor;
import java.util.List;

public final class Effects {

    /**
     * Both lists are discarded; media3 keeps them as fields.
     */
    public Effects(List<AudioProcessor> audioProcessors, List<Effect> videoEffects) {}
}
