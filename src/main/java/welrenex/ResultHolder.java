/*
 * Serializable holder for one PostitialConfigResponse. The no-argument constructor leaves the
 * value null, which is what PlaceholderConverter.decode returns, so callers of getValue must
 * handle null.
 */
package welrenex;

import java.io.Serializable;

public final class ResultHolder implements Serializable{
    private static final long serialVersionUID = 4759403049936792257L;
    private final PostitialConfigResponse value;

    public ResultHolder() {
        this.value = null;
    }

    public ResultHolder(PostitialConfigResponse value) {
        this.value = value;
    }

    public final PostitialConfigResponse getValue() {
        return value;
    }

}
