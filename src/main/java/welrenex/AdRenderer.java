/*
 * Builds the rendering engine for an ad response and offers stateless helpers for disk-backed
 * caches and XOR encoding. render first derives a rewarded-video completion URL from the response
 * properties and writes it back into the same map, then picks an engine factory on the AdContext
 * by the render type fixed at construction. The cache builders only nest wrappers around a
 * DiskStorage rooted at base/data and base/temp.
 */
package welrenex;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class AdRenderer
{

    /**
     * Fixed at construction and read by render to choose the engine; only 1 through 6 are accepted
     * there.
     */
    private final int renderType;
    private final AdContext context;

    public AdRenderer(final AdContext adContext, final int type)
    {
        this.context = adContext;
        this.renderType = type;
    }

    /**
     * Layers nest innermost first: DiskStorage over base/data and base/temp, a SynchronizedCache,
     * a CachingStore using byteObject, a CachingStore using objectBytes, and an outer
     * SynchronizedCache.
     */
    public static <X> Cache<String, X> createFileCache(final File base,
            final Converter<byte[], InputStream> byteObject,
            final Converter<X, byte[]> objectBytes)
    {
        return new SynchronizedCache<>(new CachingStore<>(
                new CachingStore<>(
                        new SynchronizedCache<>(
                                new DiskStorage(new File(base, "data"), new File(base,
                                        "temp"))), byteObject), objectBytes));
    }

    /**
     * Same disk layers as createFileCache minus the inner SynchronizedCache, plus a
     * KeyConvertingCache using keyStringKey, so callers use Long keys while the lower stores use
     * String keys.
     */
    public static <X> Cache<Long, X> createKeyedFileCache(final File base,
            final Converter<byte[], InputStream> byteObject,
            final Converter<Long, String> keyStringKey,
            final Converter<X, byte[]> objectBytes)
    {
        return new SynchronizedCache<>(new KeyConvertingCache<>(
                new CachingStore<>(new CachingStore<>(
                        new DiskStorage(new File(base, "data"), new File(base, "temp")),
                        byteObject), objectBytes), keyStringKey));
    }

    /**
     * XORs the default-charset bytes of txt with the repeating key bytes, Base64-encodes them
     * through Base64Codec and strips all whitespace, giving one unbroken token.
     */
    public static String xorEncode(final String txt, final String key)
    {
        return new String(Base64Codec.encode(xorBytes(txt.getBytes(), key.getBytes())))
                .replaceAll("\\s", "");
    }

    /**
     * Output length always equals valbytes.length; an empty valbytes gives an empty array, while
     * an empty key with non-empty input makes i % 0 throw ArithmeticException.
     */
    public static byte[] xorBytes(final byte[] valbytes, final byte[] keybytes)
    {
        final byte[] encoded = new byte[valbytes.length];

        for (int i = 0; i < valbytes.length; i++)
        {
            // The key repeats cyclically: with 5 value bytes and a 2-byte key, key indices run 0,
            // 1, 0, 1, 0.
            encoded[i] = (byte) (valbytes[i] ^ keybytes[i % keybytes.length]);
        }

        return encoded;
    }

    public RenderEngine render(final Map<String, String> properties, final AdViewListener listener)
            throws AdException
    {

        String videoCompletionURL = properties.get("RESPONSE_HEADER_x-rewarded-video-completion-url");
        // Only a present, non-empty completion URL triggers the rewrite; otherwise properties
        // reach the engine factory unchanged.
        if (videoCompletionURL != null)
        {
            if (!videoCompletionURL.isEmpty())
            {
                String rewardName = properties.get("RESPONSE_HEADER_x-rewarded-video-currency-name");
                String rewardAmount = properties.get("RESPONSE_HEADER_x-rewarded-video-currency-amount");
                StringBuilder url = new StringBuilder();
                // Each parameter starts with '&' and nothing adds a '?', so the header value must
                // supply the query start; base u?a=1, name Gold Coins and amount 5 give
                // u?a=1&customer_id=&rcn=Gold+Coins&rca=5 and then the fixed nv and v parameters.
                url.append(videoCompletionURL);
                url.append("&customer_id=");
                url.append("&rcn=");
                // A missing name or amount leaves its parameter empty instead of omitting it;
                // UTF-8 is required on every Java platform, so these catch branches do not fire in
                // practice.
                if (rewardName != null)
                {
                    try
                    {
                        url.append(URLEncoder.encode(rewardName, "UTF-8"));
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }
                }
                url.append("&rca=");
                if (rewardAmount != null)
                {
                    try
                    {
                        url.append(URLEncoder.encode(rewardAmount, "UTF-8"));
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }
                }

                url.append("&nv=4.8.0");
                url.append("&v=1");
                // Written into the caller's map before the engine is built, so the factories see
                // it; an unmodifiable map makes this put throw.
                properties.put("REWARDED_VIDEO_COMPLETION_URL", url.toString());
            }
        }

        RenderEngine engine;
        // Types 2 and 6 share createEngineForType2, type 4 builds an EngineSelectingAd directly,
        // and any other value throws RuntimeException with the number placed straight after the
        // text.
        switch (renderType)
        {
            case 1:
                engine = context.createEngineForType1(context, properties, listener);
                break;
            case 2:
                engine = context.createEngineForType2(context, properties, listener);
                break;
            case 3:
                engine = context.createEngineForType3(context, properties, listener);
                break;
            case 4:
                engine = new EngineSelectingAd(context, properties, listener);
                break;
            case 5:
                engine = context.createEngineForType5(context, properties, listener);
                break;
            case 6:
                engine = context.createEngineForType2(context, properties, listener);
                break;
            default:
                throw new RuntimeException("render type not useable" + renderType);
        }
        return engine;
    }
}
