// The app's start under Robolectric, its host here: the host creates OwlApp, then the launcher
// activity named by the manifest opens with stand-in owls in range (a solo owl and a joined pair,
// of different API versions) and the registration server up, and what the screen shows is printed.
// Run it with: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.telteren.meetingowl.Phone;
import com.telteren.meetingowl.activity.NearbyListActivity;
import com.telteren.meetingowl.activity.NearbyListActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + context.getClass().getName());
        RegistrationServer server = Phone.ready();

        OwlDevice solo = new OwlDevice(24, "1a2b3c4d");
        solo.name = "Board Room";
        OwlDevice primary = new OwlDevice(23, "5e6f7081");
        OwlDevice secondary = new OwlDevice(23, "9a0b1c2d");
        OwlDevice.joinPair(primary, secondary);

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        for (OwlDevice owl : new OwlDevice[] {solo, primary, secondary}) {
            owl.advertise();
        }
        Phone.waitFor("the owls in range", () -> NearbyListActivityTest.rows((NearbyListActivity) activity).size() == 2);

        System.out.println("Screen: " + activity.getClass().getSimpleName() + " - " + activity.getActionBar().getTitle());
        int row = 1;
        for (String shown : NearbyListActivityTest.rows((NearbyListActivity) activity)) {
            System.out.println("  row " + row++ + ": " + shown);
        }
        server.stop();
    }
}
