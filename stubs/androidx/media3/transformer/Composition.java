// Stand-in for media3-transformer's Composition (no registry serves media3-transformer): only the members MediaKit calls.
package androidx.media3.transformer;

import com.google.common.collect.ImmutableList;

public final class Composition {
    public final ImmutableList<EditedMediaItemSequence> sequences;

    private Composition(ImmutableList<EditedMediaItemSequence> sequences) {
        this.sequences = sequences;
    }

    public static final class Builder {
        private final ImmutableList<EditedMediaItemSequence> sequences;

        /**
         * An empty argument list is accepted here; media3 rejects it with
         * IllegalArgumentException.
         */
        public Builder(EditedMediaItemSequence... sequences) {
            this.sequences = ImmutableList.copyOf(sequences);
        }

        public Composition build() {
            return new Composition(sequences);
        }
    }
}
