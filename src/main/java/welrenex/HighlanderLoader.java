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
    private volatile Map<AdType, AdSchema> schemas;
    private boolean loadRequested;

    public HighlanderLoader(final AdContext acontext, final Map<AdType, AdSchema> adSchemas,
            final Map<String, String> values, final ExecutorService executor1,
            final AdLoadHandler listener1)
    {
        (this).executor = executor1;
        (this).listener = listener1;
        (this).context = acontext;

        if (values != null)
        {
            (this).settings.putAll(values);
        }

        (this).schemas = adSchemas;
    }

    public AdResult loadAd(final AdType type) throws AdException
    {

        log.debug("DERPDERPDERP highlander.loadad");

        if (loadRequested)
        {
            throw new AdException(
                    "You can only call loadAd once per instantiation of highlander");
        }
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

        final AdSchema parsedAdSchema = schemas.get(type);
        if (parsedAdSchema == null)
        {
            throw new AdException(
                    "Failed to parse schema, check the schema to see if it exists for type: " + type);
        }

        AdRequestHandler requestHandler = null;

        log.debug("DERPDERPDERP create render engine provider");
        final AdRenderer renderprovider = new AdRenderer(context,
                parsedAdSchema.getRenderType());

        log.debug("DERPDERPDERP create render engine");
        switch (parsedAdSchema.getEngineType())
        {
            case 1:
                requestHandler = new SolicitEngine<>(context, settings,
                        renderprovider, (DefaultAdSchema) parsedAdSchema, executor);
                break;
            case 2:
                requestHandler = new OAuthAdLoader(context, settings, renderprovider,
                        (TemplatedAdSchema) parsedAdSchema, executor);
                break;
            case 3:
                requestHandler = new JavascriptRedirectEngine(context, settings,
                        renderprovider, (DefaultAdSchema) parsedAdSchema, executor);
                break;
            case 4:
                requestHandler = new RedirectAdLoader(context, settings, renderprovider,
                        (DefaultAdSchema) parsedAdSchema, executor);
                break;
            default:
                throw new IllegalArgumentException("Invalid engine type");
        }

        log.debug("DERPDERPDERP engine.loadad");
        return requestHandler.load(parsedAdSchema, new AdLoadCallback(this));
    }
}
