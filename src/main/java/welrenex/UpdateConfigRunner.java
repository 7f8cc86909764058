/*
 * Keeps the client's config current by processing queued ResultHolders. A holder that carries a
 * response is applied as it is, and an empty one triggers a fetch through the request router.
 * Applying passes the ad sources to the terms callback and then copies the other fields into the
 * client settings. A failed fetch is retried once with call code "0", and a second failure becomes
 * a BatchException.
 */
package welrenex;

import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateConfigRunner extends BatchProcessor {

    private static final Logger log = LoggerFactory.getLogger(UpdateConfigRunner.class);
    private final Mapper<Void, Set<AdConfig4>> termsCallback;
    private final ClientSettings configStore;
    private final String requestKey;
    private final RequestRouter configClient;

    public UpdateConfigRunner(Executor executorService, Queue<ResultHolder> pending, String requestKey,
            RequestRouter configClient, ClientSettings configStore,
            Mapper<Void, Set<AdConfig4>> termsCallback) {
        super(pending, 1, 750, 1, executorService, false, "UpdateRunner");
        this.termsCallback = termsCallback;
        this.configStore = configStore;
        this.requestKey = requestKey;
        this.configClient = configClient;
    }

    /**
     * The terms callback runs first, so if it throws, the settings are neither marked initialized
     * nor updated. The settings are marked initialized last: a load waits for that mark and then
     * reads them, so it must find them all set.
     */
    private void applyConfig(PostitialConfigResponse config) {

        // A null ad source set makes the loop throw NullPointerException before anything is
        // stored.
        Set<AdConfig4> termSet = config.getAdSources();

        for (AdConfig4 t : termSet) {
            log.debug("term " + t.getPartnerAdSourceId() + " " + t.getPartnerAdSourceAccountId());
        }

        termsCallback.apply(termSet);

        configStore.setConfigVersion(config.getConfigVersion());
        configStore.setDeviceId(config.getValue());
        configStore.setAdsEnabled(config.isAdsEnabled());
        configStore.setAdsDay(config.getAdsPerDay());
        configStore.setInterval(config.getInterval());
        configStore.setLogEventDisabled(config.isLogEventDisabled());
        configStore.setAssets(config.getAssetsUrl());
        configStore.setHomescreens(config.getHomescreens());
        configStore.setRichMediaEnabled(config.isRichMediaEnabled());

        configStore.markInitialized(true);
    }

    @Override
    protected final void runPending() {
    }

    @Override
    public final void enqueue(Object task) {
        // A task that is not a ResultHolder throws ClassCastException here.
        ResultHolder holder = (ResultHolder) task;
        // only kick if I'm 1. doing nothing and 2. idling
        if (hasPending() || isBusy()) {
            // While work is pending or in progress, this holder is not queued and its content is
            // not kept; the workers are started instead.
            super.startWorkers(false);
        } else {
            super.enqueue(holder);
        }
    }

    @Override
    protected final void handleBatch(List batch) {
    }

    private void fetchConfig(String call) throws ServiceDAOException {
        // The request carries the stored device id. After applyConfig stores the server's value,
        // the next fetch sends that value.
        ConfiguredSource fetch = new ConfiguredSource(this.requestKey, AdStats.getBuildNumber(), AdStats.getBuildId(),configStore.getDeviceId(), call);
        PostitialConfigResponse config = this.configClient.requestConfig(fetch);
        applyConfig(config);
    }

    @Override
    protected final void processBatch(List batch) throws BatchException {
        log.info("Running Updating config job.");
        try {
            // Only the first holder of the batch is used, and an empty batch does nothing.
            if (batch.size() != 0) {
                ResultHolder result = (ResultHolder) batch.get(0);
                PostitialConfigResponse config;
                if (result.getValue() != null) {
                    config = result.getValue();
                    applyConfig(config);
                } else {
                    // A holder without a response, such as one queued by ConfigRequestTask,
                    // fetches with call code "2".
                    fetchConfig("2");
                }
            }
        } catch (InvalidResponseException ex) {
            log.error("<UpdateConfigRunner><1>, Invalid response: ", ex);
            try {
                // An invalid response is retried once with call code "0". If the retry fails with
                // ServiceDAOException, the batch fails.
                fetchConfig("0");
            } catch (ServiceDAOException retryException) {
                log.error("<UpdateConfigRunner><2>, ServiceDAOException: " + ex.getMessage(), ex);
                throw new BatchException("Failed to get config from other docaLl 0");
            }
        } catch (ServiceDAOException ex) {
            log.error("<UpdateConfigRunner><2>, ServiceDAOException: " + ex.getMessage(), ex);
            try {
                // Any other ServiceDAOException from the fetch is also retried once with call code
                // "0".
                fetchConfig("0");
            } catch (ServiceDAOException retryException) {
                log.error("<UpdateConfigRunner><2>, ServiceDAOException: " + ex.getMessage(), ex);
                throw new BatchException("Failed to get config from docaLl 0");
            }
        } catch (Throwable ex) {
            throw new BatchException("<UpdateConfigRunner><4>, ", ex);
        }
    }

    @Override
    protected void onIdle() {
    }
}
