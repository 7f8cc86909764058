/*
 * Adapts a RenderEngine to AdResult, passing the properties map to the base class and logging each
 * start at debug level.
 */
package welrenex;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps an engine as an AdResult and forwards start and load to it.
 */
public class EngineAdResult extends AdResult
{
	private static final Logger logger = LoggerFactory.getLogger(EngineAdResult.class);
    /**
     * Set once in the constructor and used by both start and load.
     */
    private RenderEngine engine;

    public EngineAdResult( RenderEngine engine, Map<String, String> properties  )
    {
    	super( properties );
    	this.engine = engine;
    }

    @Override
    public void start()
    {
    	logger.debug( "ad view shown " +engine);
    	engine.start();
    }

	@Override
	public void load(SolicitListener listener) {
		// Any failure from engine.load goes to the listener, so callers never see it thrown.
		try
		{
			engine.load(listener);
		}
		catch(Throwable t)
		{
			// The wrapping keeps the original throwable as its cause.
			listener.onError(new AdException("ERROR:", t));
		}
	}
}
