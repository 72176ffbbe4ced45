// Stand-in for media3-transformer's EditedMediaItemSequence (no registry serves media3-transformer): only the members MediaKit calls.
package androidx.media3.transformer;

import com.google.common.collect.ImmutableList;
import java.util.Set;

public final class EditedMediaItemSequence {
    public final ImmutableList<EditedMediaItem> editedMediaItems;

    private EditedMediaItemSequence(ImmutableList<EditedMediaItem> editedMediaItems) {
        this.editedMediaItems = editedMediaItems;
    }

    public static final class Builder {
        private final ImmutableList.Builder<EditedMediaItem> items = ImmutableList.builder();

        /**
         * Track types are ignored here; media3 records them for the sequence.
         */
        public Builder(Set<Integer> trackTypes) {}

        public Builder addItem(EditedMediaItem item) {
            items.add(item);
            return this;
        }

        public EditedMediaItemSequence build() {
            return new EditedMediaItemSequence(items.build());
        }
    }
}
