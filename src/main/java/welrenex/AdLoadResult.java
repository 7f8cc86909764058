/*
 * Empty serializable marker that DeliverAdRunnable hands to the session's onAdSkipped.
 */
package welrenex;

import java.io.Serializable;

public class AdLoadResult implements Serializable {
}
