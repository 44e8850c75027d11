package cat.amb.parcandride.utils;

import com.android.volley.toolbox.HurlStack;

/**
 * The HTTP stack VolleyToolboxExtension uses when none is given. It behaves like HurlStack, so
 * connections use the default socket factory set up by AppSingleton.
 */
public class CustomHurlStack extends HurlStack {

    public CustomHurlStack() {
        super();
    }
}
