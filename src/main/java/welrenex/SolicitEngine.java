/*
 * Loads one ad in three steps. renderTemplate builds a property map and makes the HTTP request,
 * renderAd rejects a reply that reports no ads, and load hands the properties to the AdRenderer.
 * The properties only grow along the way: params, then the template's macros, then
 * IMPRESSION_URLS, the reply body and its headers, then the script's output, with each later
 * source overwriting equal keys. When rendering fails, the properties go to a
 * PropertiesErrorReporter on the executor and the error is rethrown.
 */
package welrenex;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads a house ad by solicitation: requests the schema template's URL (placeholders filled from
 * the params, with the template's headers), runs the template's script (SOLICIT_IDENTIFIERS) over
 * the reply (SOLICIT_RESPONSE, response headers as RESPONSE_HEADER_name) and renders the resulting
 * properties. The params are the schema's extras overridden by the request's own.
 */
public class SolicitEngine<T extends DefaultAdSchema> implements AdRequestHandler<T> {

    static final Logger logger = LoggerFactory.getLogger(SolicitEngine.class);

    final AdContext adContext;
    private final Map<String, String> params;
    final AdRenderer renderFactory;
    final ExecutorService executor;

    public SolicitEngine(AdContext adContext, Map<String, String> properties, AdRenderer renderFactory, T schema,
            ExecutorService executor) {
        this.adContext = adContext;
        this.params = schema.getExtras();
        // Example: extras {A=1, B=2} with properties {B=3} give params {A=1, B=3}.
        this.params.putAll(properties);
        this.renderFactory = renderFactory;
        this.executor = executor;
    }

    public Map<String, String> getParams() {
        // Returns a copy, so callers can change the result without touching params.
        return new HashMap<String, String>(params);
    }

    /**
     * The properties of the template's ad: the params with the template's macros, the reply and
     * what the script takes from it.
     *
     * @throws AdException when the request fails
     */
    public Map<String, String> renderTemplate(AdTemplate template, Map<String, String> properties) throws AdException {
        // The input is copied, so the caller's map stays unchanged; macros are put after it and
        // win on equal keys.
        Map<String, String> props = new HashMap<String, String>(properties);
        props.putAll(template.getMacros());
        if (!template.getImpressionUrl().isEmpty()) {
            // Resolved against props as they are at this point, so it can use params and macros
            // but no values from the reply.
            props.put("IMPRESSION_URLS", PlaceholderResolver.resolve(template.getImpressionUrl(), props));
        }
        Map<String, String> headers = new HashMap<String, String>();
        for (Map.Entry<String, String> header : template.getHeaders().entrySet()) {
            // Header values are also resolved before the request, so they cannot refer to the
            // reply either.
            headers.put(header.getKey(), PlaceholderResolver.resolve(header.getValue(), props));
        }
        String url = PlaceholderResolver.resolve(template.getMarkup(), props);
        logger.debug("soliciting " + template.getName() + " at " + url);
        HttpResponse response;
        try {
            response = WebUtil.fetchResponse(new URL(url), headers, "GET", null, 30000);
        } catch (IOException | UnauthorizedException e) {
            throw new AdException("Solicit request failed: " + url, e);
        }
        // new String(byte[]) decodes the body with the platform default charset.
        props.put("SOLICIT_RESPONSE", new String(response.getBody()));
        for (Map.Entry<String, List<String>> header : response.getHeaders().entrySet()) {
            // Header entries with a null name are skipped. Names are lowercased, so Content-Type
            // becomes RESPONSE_HEADER_content-type, and several values are joined with commas.
            if (header.getKey() != null) {
                props.put("RESPONSE_HEADER_" + header.getKey().toLowerCase(), StringUtils.join(header.getValue(), ","));
            }
        }
        // A CONDITIONAL_DELIMITER already in props, for example from params or macros, replaces
        // the default delimiter pattern.
        String delimiter = props.containsKey("CONDITIONAL_DELIMITER") ? props.get("CONDITIONAL_DELIMITER") : "<-!.*?->";
        // The script's output is merged last, so it can overwrite any earlier property, including
        // SOLICIT_RESPONSE.
        props.putAll(new AdScriptRunner("SOLICIT_IDENTIFIERS", props, delimiter).execute());
        return props;
    }

    /**
     * The properties of the schema's ad.
     *
     * @throws AdException when the request fails or the reply has a non-empty ERROR_NO_ADS
     */
    Map<String, String> renderAd(DefaultAdSchema schema) throws AdException {
        Map<String, String> props = renderTemplate(schema.getTemplate(), getParams());
        // Only a non-empty ERROR_NO_ADS counts; a missing or empty value lets the ad through.
        if (props.get("ERROR_NO_ADS") != null && !props.get("ERROR_NO_ADS").isEmpty()) {
            throw new AdException("NO ADS");
        }
        return props;
    }

    @Override
    public AdResult load(T schema, AdViewListener listener) throws AdException {
        Map<String, String> props = renderAd(schema);
        try {
            // The same props go both to the renderer and into the result.
            return new EngineAdResult(renderFactory.render(props, listener), props);
        } catch (AdException | RuntimeException e) {
            // The report is submitted to the executor and the original exception is rethrown
            // straight away.
            executor.submit(new PropertiesErrorReporter(this, props, adContext));
            throw e;
        }
    }
}
