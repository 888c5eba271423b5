package ke.co.nurubiashara.dukabora;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        Till till = Robolectric.buildActivity(Till.class).setup().get();
        System.out.println("PAGE " + till.page);
    }
}
