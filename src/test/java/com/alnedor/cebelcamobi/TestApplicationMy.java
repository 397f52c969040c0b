package com.alnedor.cebelcamobi;

/**
 * The application every test runs (robolectric.properties): the app as shipped, started as a new
 * process would start it, with its server settings pointed at the stand-ins first, so that no test
 * reaches an outside host.
 */
public class TestApplicationMy extends ApplicationMy {
    @Override
    public void onCreate() {
        AppTestSupport.standIns();
        // Process state that a new process starts without: the API token and FileProvider's paths.
        API_TOKEN = null;
        try {
            java.lang.reflect.Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((java.util.Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
