/*
 * Checks the feedback form. Submit is enabled only while the text is non-empty. A submission
 * reaches the server's watch/feedback call with the trimmed text, the checked radio button's type,
 * the watch's IMEI and the member's account, after which the screen finishes with a toast.
 */
package com.brasavel.capsule.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;

import com.brasavel.capsule.R;
import com.brasavel.server.Store;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.Map;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedBackTest extends SettingTest {
    @Test
    public void sendIsEnabledOnlyWithTextAndSendsIt() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        Store.Watch w = boundWatch(m, "18", "Lily");
        click(systemSettings(m, "secret1").get(), R.id.stvFeedback);
        FeedBackActivity f = next(FeedBackActivity.class);
        assertFalse(f.findViewById(R.id.btn_submit).isEnabled());
        type(f, R.id.et_content, "x");
        assertTrue(f.findViewById(R.id.btn_submit).isEnabled());
        // Clearing the text must disable the button again, not only the first keystroke enable it.
        type(f, R.id.et_content, "");
        assertFalse(f.findViewById(R.id.btn_submit).isEnabled());

        // The surrounding spaces show that the sent text is trimmed.
        type(f, R.id.et_content, " The map is slow ");
        ((RadioButton) f.findViewById(R.id.rb_location)).setChecked(true);
        screen(f, "feedback");
        click(f, R.id.btn_submit);
        waitFor("the feedback sent", f::isFinishing);
        assertEquals(str(R.string.set_advice_info_hint), lastToast());
        @SuppressWarnings("unchecked")
        List<Map<String, String>> sent = (List<Map<String, String>>) server.call("watch/feedback");
        assertEquals(1, sent.size());
        assertEquals("The map is slow", sent.get(0).get("suggestContext"));
        // With the location radio button checked, the type sent is "2".
        assertEquals("2", sent.get(0).get("suggestType"));
        assertEquals(w.imei, sent.get(0).get("imei"));
        assertEquals(m.account, sent.get(0).get("mobile"));
    }
}
