/*
 * Loads ads whose template needs an OAuth access token. If the caller's parameters already hold
 * OAUTH_ACCESS_TOKEN they are used as they are. Otherwise the schema's player template is rendered
 * to obtain the token, and its output is merged over the parameters. In both cases the ad template
 * is then rendered and its result handed to the render factory, wrapped in an EngineAdResult.
 */
package welrenex;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthAdLoader extends SolicitEngine {
    private static final Logger logger = LoggerFactory.getLogger(OAuthAdLoader.class);

    public OAuthAdLoader(AdContext adContext, Map<String, String> properties,
                         AdRenderer renderFactory, TemplatedAdSchema schema,
                         ExecutorService service) {
        super(adContext, properties, renderFactory, schema, service);
    }

    /**
     * Fails with an AdException when neither the parameters nor the player template output supply
     * a token.
     */
    private AdResult loadOAuth(TemplatedAdSchema schema, AdViewListener listener) throws AdException {
        Map<String, String> props = getParams();
        AdResult ad = null;

        if (props.get("OAUTH_ACCESS_TOKEN") != null) {
            ad = buildOAuthAd(schema, listener, props);
        } else {
            // try loading the token
            Map<String, String> oauthProps = renderTemplate(
                    schema.getPlayerTemplate(), props);

            // Merged values from the player template overwrite parameters with the same key, for
            // example a stale OAUTH_TOKEN_TYPE.
            if (oauthProps.get("OAUTH_ACCESS_TOKEN") != null) {
                Map<String, String> combinedProperties = new HashMap<String, String>(
                        props);
                combinedProperties.putAll(oauthProps);
                ad = buildOAuthAd(schema, listener, combinedProperties);
            } else {
                throw new AdException("Failed to load OAUTH");
            }
        }
        return ad;
    }

    private AdResult buildOAuthAd(TemplatedAdSchema schema,
                                  AdViewListener listener, Map<String, String> oauthProps)
            throws AdException {
        // The ad template is rendered from oauthProps, so it can use the token; the four token keys
        // below are passed along with the ad.
        Map<String, String> adProps = renderTemplate(schema.getTemplate(),
                oauthProps);
        // Don't load any ads
        if (adProps.get("ERROR_NO_ADS") != null) {
            // Only a non-empty ERROR_NO_ADS value stops loading; an empty value lets the ad load.
            if (!adProps.get("ERROR_NO_ADS").isEmpty()) {
                throw new AdException("NO ADS");
            }
        }

        // pass along access token
        adProps.put("OAUTH_ACCESS_TOKEN", oauthProps.get("OAUTH_ACCESS_TOKEN"));
        adProps.put("OAUTH_TOKEN_TYPE", oauthProps.get("OAUTH_TOKEN_TYPE"));
        adProps.put("OAUTH_TOKEN_EXPIRES",
                oauthProps.get("OAUTH_TOKEN_EXPIRES"));
        adProps.put("OAUTH_TOKEN_REFRESH",
                oauthProps.get("OAUTH_TOKEN_REFRESH"));

        // The rendered properties, now including the token keys, drive both the engine and the
        // returned result.
        RenderEngine engine = renderFactory.render(adProps, listener);
        return new EngineAdResult(engine, adProps);

    }

    @Override
    public AdResult load(AdSchema schema, AdViewListener listener)
            throws AdException {
        // Both overloads cast to TemplatedAdSchema, so a schema of any other type fails with
        // ClassCastException.
        return loadOAuth((TemplatedAdSchema) schema, listener);
    }

    @Override
    public AdResult load(DefaultAdSchema schema, AdViewListener listener)
            throws AdException {
        return loadOAuth((TemplatedAdSchema) schema, listener);
    }

}
