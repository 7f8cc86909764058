/*
 * Picks one render engine for an ad from its properties and forwards start and load calls to it.
 * The constructor reads six selector keys and asks the AdContext factory for the engine matching
 * the first key with a non-empty value. If none matches, construction fails with an AdException,
 * so an instance always holds an engine. start and load then delegate to that engine.
 */
package welrenex;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngineSelectingAd extends AbstractAdProperties {
	private static final Logger logger = LoggerFactory.getLogger(EngineSelectingAd.class);
    private final RenderEngine engine;

    public EngineSelectingAd(AdContext adContext, Map<String, String> properties, AdEventListener listener) throws AdException {
        super(properties);
        // Each copyProperties call returns a new map, so every lookup and every factory call gets
        // its own copy.
        String webview = copyProperties().get("SELECT_ENGINE_TYPE_URL_WEBVIEW");
        String video = copyProperties().get("SELECT_ENGINE_TYPE_URL_VIDEO");
        String mraid = copyProperties().get("SELECT_ENGINE_TYPE_MRAID");
        String vast = copyProperties().get("SELECT_ENGINE_TYPE_VAST");
        String image = copyProperties().get("SELECT_ENGINE_TYPE_IMAGE");
        String customVideo = copyProperties().get("SELECT_ENGINE_TYPE_CUSTOM_VIDEO");
        // Keys are tested in a fixed order and the first non-empty one wins: with both
        // SELECT_ENGINE_TYPE_MRAID="1" and SELECT_ENGINE_TYPE_IMAGE="1" set, the MRAID engine is
        // created. An empty string counts the same as a missing key.
        if (webview != null && !webview.isEmpty()) {
            logger.info("selected webview render engine "+webview);
            engine = adContext.createWebviewEngine(adContext, copyProperties(), listener);
        } else if (video != null && !video.isEmpty()) {
            logger.info("selected webview render engine "+webview);
            engine = adContext.createVideoEngine(adContext, copyProperties(), listener);
        } else if (mraid != null && !mraid.isEmpty()) {
            logger.info("selected mraid render engine "+mraid);
            engine = adContext.createMraidEngine(adContext, copyProperties(), listener);
        } else if(vast != null && !vast.isEmpty()) {
            logger.info("selected vast render engine "+mraid);
            engine = adContext.createVastEngine(adContext, copyProperties(), listener);
        } else if(image != null && !image.isEmpty()) {
            logger.info("selected image render engine "+mraid);
            engine = adContext.createImageEngine(adContext, copyProperties(), listener);
        } else if(customVideo != null && !customVideo.isEmpty()) {
            logger.info("selected custom video engine "+customVideo);
            engine = adContext.createCustomVideoEngine(adContext, copyProperties(), listener);
        } else {
            // No selector key held a value, so no engine can be built and construction is aborted.
            logger.info("couldn't detect ad type");
            throw new AdException("Could not render ad unit" );
        }
    }

    @Override
    public void start() {
        logger.debug("ad view shown "+engine);
        if (engine != null) {
            engine.start();
        }
    }

    @Override
    public void load(SolicitListener listener) throws AdException {
        // Delegates straight to the selected engine.
        engine.load(listener);
    }
}
