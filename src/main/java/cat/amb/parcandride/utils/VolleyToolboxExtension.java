/*
 * Builds and starts a Volley RequestQueue backed by a disk cache in the "volley" subdirectory of
 * the app cache directory. newRequestQueue passes a null stack, which newRequestQueues replaces
 * with a CustomHurlStack before wrapping it in a BasicNetwork.
 */
package cat.amb.parcandride.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.Volley;

import java.io.File;

public class VolleyToolboxExtension extends Volley {

    private static final String DEFAULT_CACHE_DIR = "volley";

    public static RequestQueue newRequestQueues(Context context, HttpStack stack) {
        File cacheDir = new File(context.getCacheDir(), DEFAULT_CACHE_DIR);

        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            String userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // A caller-supplied stack is used as given; only null falls back to CustomHurlStack.
        if (stack == null) {
            stack = new CustomHurlStack();
        }

        BasicNetwork network = new BasicNetwork(stack);

        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), network);

        // The queue is started before it is returned, so requests added by the caller are
        // dispatched without a further start call.
        queue.start();

        return queue;
    }

    public static RequestQueue newRequestQueue(Context context) {
        return newRequestQueues(context, null);

    }

}
