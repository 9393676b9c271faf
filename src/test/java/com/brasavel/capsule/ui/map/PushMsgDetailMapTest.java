/*
 * Follows an SOS push from its arrival to the detail map. A member with a bound watch is logged
 * in, and a push carrying only coordinates goes through the app's push receiver. The SOS dialog's
 * look button then opens the detail map, and the test waits for the address line to be filled in.
 * Only then does it check the text, the time and the position of the first marker.
 */
package com.brasavel.capsule.ui.map;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.brasavel.capsule.R;
import com.brasavel.capsule.ui.SOSDialogActivity;
import com.brasavel.server.Store;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushMsgDetailMapTest extends MapAppTest {

    @Test
    public void anSosOpensTheMapOfItsPointWithTheAddressLookedUp() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        Store.Watch w = boundWatch(m, "18", "Lily");
        mainScreen(m, "secret1");
        // the SOS as the push service hands it over: the point, no address
        Map<String, String> sos = new LinkedHashMap<>();
        sos.put("cmd", "14");
        sos.put("holderId", String.valueOf(w.id));
        sos.put("name", "Lily");
        sos.put("latitude", "22.5431");
        sos.put("longitude", "114.0578");
        sos.put("datatime", YMDHMS.format(new Date()));
        push(sos);
        SOSDialogActivity dialog = next(SOSDialogActivity.class);
        dialog.findViewById(R.id.btn_look).performClick();

        PushMsgDetailMapActivity detail = next(PushMsgDetailMapActivity.class);
        View root = detail.getWindow().getDecorView();
        // The address is looked up after the screen opens, so the text is polled. With no address
        // in the push, the line ends with the coordinates, as in 22.5431 N 114.0578 E.
        waitFor("the address", () -> text(root, R.id.tv_remind_Info).endsWith("22.5431 N 114.0578 E"));
        assertEquals(str(R.string.sos_remide) + "\n22.5431 N 114.0578 E", text(root, R.id.tv_remind_Info));
        assertEquals(sos.get("datatime"), text(root, R.id.tv_timer_info));
        GoogleMap map = map(root);
        // Markers are read from the map's internal list and are added later, so the test waits for
        // at least one before checking the first.
        waitFor("the point", () -> !markers(map).isEmpty());
        assertAt(markers(map).get(0), 22.5431, 114.0578);
        screen(detail, "push_msg_map");
    }
}
