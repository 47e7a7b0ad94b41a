// The app's start under Robolectric, its host here: the host creates OwlApp, then the launcher
// activity named by the manifest opens with stand-in owls in range (a solo owl and a joined pair,
// of different API versions) and the registration server up, and what the screen shows is printed.
// Run it with: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telteren.meetingowl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + context.getClass().getName());
        RegistrationServer server = new RegistrationServer(0);
        System.setProperty("owl.server.url", server.url());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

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
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Screen: " + activity.getClass().getSimpleName() + " - " + activity.getActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.nearby_list_recycler_view);
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            TextView name = row.itemView.findViewById(R.id.list_item_owl_name);
            System.out.println("  row " + (i + 1) + ": " + (name != null ? name.getText()
                    : ((TextView) row.itemView.findViewById(R.id.list_item_owl_name_primary)).getText() + " + "
                    + ((TextView) row.itemView.findViewById(R.id.list_item_owl_name_secondary)).getText()));
        }
        server.stop();
    }
}
