/*
 * Reports whether the device has an active network, as a Mapper that ignores its Void input. apply
 * asks the connectivity service for the active network and treats any non-null answer as
 * connected; any throwable on the way, such as a missing service, is logged and also read as
 * connected.
 */
package welrenex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkChecker implements Mapper<Boolean, Void> {
	private static final Logger LOG = LoggerFactory.getLogger(NetworkChecker.class);
    
    private final Context context;

    public NetworkChecker(Context context){
        this.context = context;
    }

    @Override
    public Boolean apply(Void input) {
        boolean retVal = true;
		try {
			retVal = isNetworkAvailable();
		} catch (Throwable e) {
			retVal = true;
            LOG.error("ERROR",e);
		} 
        return retVal;
    }
    
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }
}
