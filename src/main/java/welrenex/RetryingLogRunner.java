/*
 * LogEventBatchRunner whose handleBatch first logs through the parent. If items are still pending
 * and the ad context is active, it then submits an ImpressionJobRestarter to the restart executor.
 * Once the context is inactive, no restart is scheduled.
 */
package welrenex;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executor;

final class RetryingLogRunner extends LogEventBatchRunner {
    final LogEventManager owner;
    private AdContext adContext;

    private Executor executor;

    RetryingLogRunner(
            final LogEventManager owner, final Executor executor,
            final Queue<Event> logEvents, final String apiKey,
            final RequestRouter client, final ClientSettings settings,final AdContext adContext, final Executor restartExecutor) {
        super(executor, logEvents, apiKey, client, settings);
        this.owner = owner;
        this.adContext = adContext;
        this.executor = restartExecutor;
    }

    @Override
    protected final void handleBatch(final List<Event> contents) {
        super.handleBatch(contents);
        // Both checks must pass; an empty queue or an inactive context leaves the pending work
        // until the next run starts some other way.
        if (hasPending() && adContext.isActive()) {
            executor.execute(new ImpressionJobRestarter(this));
        }
    }
}
