package zzmapping;
import android.content.Intent;
import com.garrivik.app.activity.MainActivity;
import com.garrivik.yantuyun.TestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class ScratchMappingTest {
	@Test
	public void t() throws Exception {
		Intent intent = TestSupport.login("13711112222", "secret");
		try {
			Robolectric.buildActivity(MainActivity.class, intent).setup();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
