package cat.amb.parcandride;

import cat.amb.parcandride.server.Servers;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What every test class starts with: the server replacements, then this test's app and browser. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithApp {

    @BeforeClass
    public static void servers() {
        Servers.start();
    }

    @Before
    public void browser() {
        Support.installBrowser();
    }
}
