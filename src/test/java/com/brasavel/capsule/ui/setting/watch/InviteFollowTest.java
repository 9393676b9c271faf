package com.brasavel.capsule.ui.setting.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.brasavel.capsule.R;
import com.brasavel.server.Store;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InviteFollowTest extends WatchScreensTest {
    @Test
    public void theMemberCannotInviteThemself() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        boundWatch(m, "2", "Lily");
        mainScreen(m, "secret1");
        InviteFollowActivity invite = Robolectric.buildActivity(InviteFollowActivity.class).setup().get();

        type(invite, R.id.etInviteMemberUsername, "mum@example.com");
        click(invite, R.id.btInvitation);
        assertEquals(str(R.string.invite_self), lastToast());
        assertFalse(invite.isFinishing());
    }
}
