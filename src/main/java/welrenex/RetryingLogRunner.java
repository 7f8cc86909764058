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
            final Queue<Event> logEvents, final String aaid,
            final RequestRouter client, final ClientSettings callback,final AdContext adContext, final Executor executor1) {
        super(executor, logEvents, aaid, client, callback);
        this.owner = owner;
        this.adContext = adContext;
        this.executor = executor1;
    }

    /**
     * After logging the failure, schedules a restart only when events are still pending and the
     * context is active; otherwise nothing is scheduled.
     */
    @Override
    protected final void handleBatch(final List<Event> contents) {
        super.handleBatch(contents);
        if (hasPending() && adContext.isActive()) {
            executor.execute(new ImpressionJobRestarter(this));
        }
    }
}
