/*
 * An UpdateConfigRunner that reacts to going idle. If work is still queued while the ad context is
 * active, it schedules an UpdateConfigRestarter to start its workers again after a pause.
 */
package welrenex;

import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executor;

final class PooledUpdateConfigRunner extends UpdateConfigRunner {
	private AdContext adContext;
	final UpdateConfigRunnerFactory owner;
	private Executor executor;

	PooledUpdateConfigRunner(UpdateConfigRunnerFactory updateConfigRunnerFactory, Executor threadPool, Queue<ResultHolder> queue, String requestKey, RequestRouter configClient,
			ClientSettings configStore, Mapper<Void, Set<AdConfig4>> termsCallback, AdContext adContext, Executor executor) {
		super(threadPool, queue, requestKey, configClient, configStore, termsCallback);
		this.owner = updateConfigRunnerFactory;
		this.adContext = adContext;
		this.executor = executor;
	}

	@Override
	protected final void onIdle() {
		super.onIdle();
		// The parent onIdle does nothing. Both checks must pass, so an empty queue or an inactive
		// context schedules no restart.
		if (this.hasPending() && this.adContext.isActive()) {
			executor.execute(new UpdateConfigRestarter(this));
		}
	}
}
