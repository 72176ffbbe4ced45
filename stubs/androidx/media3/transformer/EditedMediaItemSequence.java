// Stand-in for media3-transformer's EditedMediaItemSequence (no registry serves media3-transformer): only the members MediaKit calls.
package androidx.media3.transformer;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class EditedMediaItemSequence {
    public final ImmutableList<EditedMediaItem> editedMediaItems;
    public final ImmutableSet<Integer> trackTypes;

    private EditedMediaItemSequence(List<EditedMediaItem> items, Set<Integer> trackTypes) {
        this.editedMediaItems = ImmutableList.copyOf(items);
        this.trackTypes = ImmutableSet.copyOf(trackTypes);
    }

    public static final class Builder {
        private final Set<Integer> trackTypes;
        private final List<EditedMediaItem> items = new ArrayList<>();

        public Builder(Set<Integer> trackTypes) {
            this.trackTypes = trackTypes;
        }

        public Builder addItem(EditedMediaItem item) {
            items.add(item);
            return this;
        }

        public EditedMediaItemSequence build() {
            return new EditedMediaItemSequence(items, trackTypes);
        }
    }
}
