/*
 * Reports an ad's property map as an error message over the network. run builds request headers
 * and parameters, reads placement and creative ids from the properties, flattens every entry into
 * one URL-encoded string and sends it with the session id through an ErrorSender. Failures are
 * logged or swallowed, so run never throws.
 */
package welrenex;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

final class PropertiesErrorReporter implements Runnable
{
    private Map properties;
    private AdContext adContext;

    PropertiesErrorReporter(SolicitEngine solicitEngine, Map properties, AdContext adContext)
    {
        this.properties = properties;
        this.adContext = adContext;
    }

    @Override
    public final void run()
    {
        RequestHeaders headers;
        RequestParams requestParams;
        try
        {
            // If either request object cannot be built, the stack trace is printed and nothing is
            // sent.
            headers = new RequestHeaders("");
            requestParams = new RequestParams("");
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            return;
        }
        try
        {
            int placementId = -1;
            if(properties.containsKey("PI"))
            {
                // A PI value that is not an integer throws NumberFormatException, which the outer
                // catch swallows, so no report is sent.
                placementId = Integer.parseInt((String) properties.get("PI"));
            }
            // Defaults used when a key is absent: placement -1 and creative "0".
            String creativeId = "0";
            if(properties.containsKey("CV"))
            {
                creativeId = (String) properties.get("CV");
            }
            // A HashSet has no fixed order, so the entries may appear in any order in the joined
            // string.
            Set<String> entries = new HashSet<String>();
            for(Object entry : properties.entrySet())
            {
                // Each entry becomes "key===value", for example PI=7 becomes "PI===7".
                entries.add(((Entry<String, String>) entry).getKey() + "===" + ((Entry<String,String>) entry).getValue());
            }
            // Entries are joined with "!!!", for example "PI===7!!!CV===3" in whatever order the
            // set gives.
            String joined = StringUtils.join(entries, "!!!");
            String encoded = "error encoding";
            try
            {
                // If UTF-8 encoding fails, the text "error encoding" is sent instead of the
                // properties.
                encoded = URLEncoder.encode(joined, "UTF-8");
            }
            catch(UnsupportedEncodingException e1)
            {
                SolicitEngine.logger.error("<Postitial><11>, ERrror encoding", e1);
            }
            String sessionId = adContext.getSessionId();
            ValueHolder<String> sessionIdHolder = new ValueHolder<String>();
            sessionIdHolder.set(sessionId);
            ErrorSender errorSender = new ErrorSender(headers, requestParams, new NoOpCallback(this), sessionIdHolder);
            NetworkConfig error = new NetworkConfig("0", "", placementId, creativeId, "0", "PropertiesDump", 3, encoded, "2");
            try
            {
                // Send failures are logged here so they do not reach the outer catch.
                errorSender.send(error);
            }
            catch (Throwable ex)
            {
                SolicitEngine.logger.error("<Postitial><22>, Couldn't send logError", ex);
            }
        }
        catch(Throwable e)
        {
        }
    }
}
