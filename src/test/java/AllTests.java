import org.junit.runner.RunWith;
import org.junit.runners.Suite;

// One MIDlet runs for the whole suite, so the jobs run in this order (first start first).
@RunWith(Suite.class)
@Suite.SuiteClasses({WeatherJobsTest.class, WeatherRulesTest.class, LocatorJobsTest.class, WebJobsTest.class, GeoRulesTest.class,
        MailJobsTest.class, MailRulesTest.class, SoundJobsTest.class, SettingsRulesTest.class, SettingsJobsTest.class})
public class AllTests {
}
