/*
 * Loads an ad by rendering the schema template from the engine parameters and, unless
 * SKIP_REDIRECT is "true", fetching the REDIRECT URL. The response is stored as REDIRECT_RESPONSE,
 * an AdScriptRunner runs over the properties and its results are merged back. The final properties
 * go to the render factory and come back as an EngineAdResult. Network and URL errors are logged
 * and rethrown as AdException.
 */
package welrenex;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedirectAdLoader extends SolicitEngine<DefaultAdSchema>
{
	private static final Logger logger = LoggerFactory.getLogger(RedirectAdLoader.class);
	
    public RedirectAdLoader(AdContext adContext, Map<String, String> properties, AdRenderer renderFactory, DefaultAdSchema schema, ExecutorService executor)
    {
        super( adContext, properties, renderFactory, schema, executor);
    }

    @Override
	public AdResult load(DefaultAdSchema schema, AdViewListener listener) throws AdException
	{
		Map<String, String> props;
		props = renderTemplate(schema.getTemplate(), getParams());

		// Don't load any ads
		if(props.get("ERROR_NO_ADS") != null)
		{
			// A non-empty ERROR_NO_ADS stops loading before any network request is made.
			if(!props.get("ERROR_NO_ADS").isEmpty())
			{
				throw new AdException("NO ADS");
			}
		}

		try
		{
			// Only the exact lowercase string "true" skips the redirect; "TRUE" or "1" still
			// fetch.
			if (!"true".equals(props.get("SKIP_REDIRECT"))) {

				Map<String,String> headers = new HashMap<String, String>();
				headers.put("Connection", "close");
				// The request asks the server to close the connection after the response.
				props.put("REDIRECT_RESPONSE",
						WebUtil.fetchString(new URL(props.get("REDIRECT")), headers));

				String delimiter;
				// Properties may set their own delimiter; otherwise the built-in default pattern
				// is used.
				if (props.containsKey("CONDITIONAL_DELIMITER")) {
					delimiter = props.get("CONDITIONAL_DELIMITER");
				} else {
					delimiter = "<-!.*?->";
				}
				for (Entry<String, String> entry : props.entrySet()) {
					logger.debug("INPUT PROPERTY: " + entry.getKey() + " : " + entry.getValue());
				}

				AdScriptRunner scriptRunner = new AdScriptRunner("REDIRECT_IDENTIFIERS", props, delimiter);
				// Script results overwrite any rendered property with the same key.
				props.putAll(scriptRunner.execute());

				for (Entry<String, String> entry : props.entrySet()) {
					logger.debug("POST REDIRECT CONDITIONAL PROPERTY: " + entry.getKey() + " : " + entry.getValue());
				}
			}

			RenderEngine engine = renderFactory.render(props, listener );
			return new EngineAdResult( engine, props );
		}
        catch(MalformedURLException e)
		{
			// Each failure gets its own message, and the original exception is only logged, not
			// attached as the cause.
			logger.error("ERROR:", e);
			throw new AdException( "malformed" );
		}
        catch (UnauthorizedException e) {
			logger.error("ERROR:", e);
			throw new AdException( "FourOhOneException" );
		}
        catch (IOException e) {
        	logger.error("ERROR:", e);
			throw new AdException( "FourOhOneException 2" );
		}
	}
}
