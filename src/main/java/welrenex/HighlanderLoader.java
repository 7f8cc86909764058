/*
 * Loads exactly one ad per instance. It looks up the schema for the requested AdType, builds an
 * AdRenderer for the schema's render type, picks a request handler from the schema's engine type,
 * and returns that handler's result. The settings are copied into a private map at construction,
 * so later changes to the caller's map are not seen. The handler reports back through an
 * AdLoadCallback that wraps this loader.
 */
package welrenex;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HighlanderLoader
{

    private static final Logger log = LoggerFactory.getLogger(HighlanderLoader.class);

    private final ExecutorService executor;
    final AdLoadHandler listener;
    private final AdContext context;
    private final Map<String, String> settings = new HashMap<String, String>();
    /**
     * Keyed by AdType; a null map makes every loadAd call fail with AdException.
     */
    private volatile Map<AdType, AdSchema> schemas;
    /**
     * Set on the first loadAd call and never cleared.
     */
    private boolean loadRequested;

    public HighlanderLoader(final AdContext context, final Map<AdType, AdSchema> schemas,
            final Map<String, String> settings, final ExecutorService executor,
            final AdLoadHandler listener)
    {
        this.executor = executor;
        this.listener = listener;
        this.context = context;

        // A null settings argument leaves the private map empty rather than null.
        if (settings != null)
        {
            this.settings.putAll(settings);
        }

        this.schemas = schemas;
    }

    public AdResult loadAd(final AdType type) throws AdException
    {

        log.debug("DERPDERPDERP highlander.loadad");

        if (loadRequested)
        {
            throw new AdException(
                    "You can only call loadAd once per instantiation of highlander");
        }
        // The flag is set before any of the checks below, so a call that throws still uses up this
        // instance and any later call fails.
        loadRequested = true;

        if (schemas == null)
        {
            log.debug("DERPDERPDERP parser = null");
            throw new AdException("schema not correctly initialized");
        }

        if (type == null)
        {
            log.debug("DERPDERPDERP type = null");
            throw new AdException("invalid adSpec type: " + type);
        }

        log.debug("DERPDERPDERP parsed.gettype");

        // A type with no schema in the map ends in AdException rather than a null handler.
        final AdSchema parsedAdSchema = schemas.get(type);
        if (parsedAdSchema == null)
        {
            throw new AdException(
                    "Failed to parse schema, check the schema to see if it exists for type: " + type);
        }

        AdRequestHandler requestHandler = null;

        log.debug("DERPDERPDERP create render engine provider");
        final AdRenderer renderer = new AdRenderer(context,
                parsedAdSchema.getRenderType());

        log.debug("DERPDERPDERP create render engine");
        // Engine 1 builds SolicitEngine, 2 OAuthAdLoader with a TemplatedAdSchema, 3
        // JavascriptRedirectEngine and 4 RedirectAdLoader; each case casts the schema to the class
        // its handler takes, so a schema of another class throws ClassCastException.
        switch (parsedAdSchema.getEngineType())
        {
            case 1:
                requestHandler = new SolicitEngine<>(context, settings,
                        renderer, (DefaultAdSchema) parsedAdSchema, executor);
                break;
            case 2:
                requestHandler = new OAuthAdLoader(context, settings, renderer,
                        (TemplatedAdSchema) parsedAdSchema, executor);
                break;
            case 3:
                requestHandler = new JavascriptRedirectEngine(context, settings,
                        renderer, (DefaultAdSchema) parsedAdSchema, executor);
                break;
            case 4:
                requestHandler = new RedirectAdLoader(context, settings, renderer,
                        (DefaultAdSchema) parsedAdSchema, executor);
                break;
            default:
                // An unknown engine type throws an unchecked IllegalArgumentException, not
                // AdException, so callers that catch only AdException will not see it.
                throw new IllegalArgumentException("Invalid engine type");
        }

        log.debug("DERPDERPDERP engine.loadad");
        // The handler gets the schema again and a callback built from this loader.
        return requestHandler.load(parsedAdSchema, new AdLoadCallback(this));
    }
}
