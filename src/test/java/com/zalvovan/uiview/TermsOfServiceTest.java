/*
 * Robolectric tests of the terms of service view, driven through the Unity host: each test signs
 * in, clears the player's stored agreement, then shows location 1009 and checks the callbacks the
 * host prints. assertTermsShown checks that the dialog opened and that each WebView loaded its
 * document, and agreed reads the flag kept for the current player. The second test swaps the
 * session's constants map by reflection and puts the original back in finally, so later calls see
 * the real document URLs.
 */
package com.zalvovan.uiview;

import android.widget.Button;

import com.zalvovan.core.SessionImpl;
import com.zalvovan.storage.SessionDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.UnityHost;

import static com.zalvovan.uiview.ViewHost.BASE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The terms of service view (location 1009): shown until the player agrees to both documents,
 * then never again for that player.
 */
@RunWith(RobolectricTestRunner.class)
public class TermsOfServiceTest {
    private static final String TOS = "com.zalvovan.UIView.show|1009";

    private static boolean agreed() {
        return SessionDataManager.getAgreeTermsOfService(ViewHost.app(), ViewHost.player());
    }

    private static void assertTermsShown(UnityHost host) {
        List<String> out = host.call(TOS);
        assertTrue(out.toString(), out.contains("DIALOG com.zalvovan.uiview.tos.TermsOfServiceDialog"));
        assertTrue(out.toString(), out.contains("CALLBACK onOpened"));
        assertEquals(BASE + "/terms", ViewHost.url("nm_tos_view_terms_webview"));
        assertEquals(BASE + "/privacy", ViewHost.url("nm_tos_view_privacy_webview"));
    }

    @Test
    public void agreeingToBothIsAskedOncePerPlayer() {
        UnityHost host = ViewHost.start();
        ViewHost.signIn(host);
        // Cleared first because an earlier agreement for this player would make the show close at
        // once, as the last assert of this test shows.
        SessionDataManager.setAgreeTermsOfService(ViewHost.app(), ViewHost.player(), false);

        // Back, or agreeing to one document only, fails and asks again next time.
        assertTermsShown(host);
        assertEquals(Arrays.asList("CALL !back", "CALLBACK onFailed"), host.call("!back"));
        assertTermsShown(host);
        host.call("!click|nm_tos_view_terms_checkbox");
        Button agree = ViewHost.view("nm_tos_view_agree");
        // With only the terms box ticked, agree stays disabled; clicking it anyway gives onFailed
        // and stores nothing.
        assertFalse(agree.isEnabled());
        assertEquals(Arrays.asList("CALL !click|nm_tos_view_agree", "CALLBACK onFailed"), host.call("!click|nm_tos_view_agree"));
        assertFalse(agreed());

        // Both ticked: agree closes with onClosed and is kept for the player.
        assertTermsShown(host);
        host.call("!click|nm_tos_view_terms_checkbox");
        host.call("!click|nm_tos_view_privacy_checkbox");
        assertTrue(ViewHost.<Button>view("nm_tos_view_agree").isEnabled());
        assertEquals(Arrays.asList("CALL !click|nm_tos_view_agree", "CALLBACK onClosed"), host.call("!click|nm_tos_view_agree"));
        assertTrue(agreed());
        // Once agreement is stored, a show closes straight away with onClosed and no dialog.
        assertEquals(Arrays.asList("CALL " + TOS, "CALLBACK onClosed"), host.call(TOS));
    }

    @Test
    public void noDocumentUrlsClosesAtOnce() {
        UnityHost host = ViewHost.start();
        ViewHost.signIn(host);
        SessionDataManager.setAgreeTermsOfService(ViewHost.app(), ViewHost.player(), false);
        SessionImpl session = SessionImpl.getInstance();
        // The original map is kept so it can be restored; the copy below lacks only the two
        // document URL keys.
        Map<String, String> constants = ReflectionHelpers.getField(session, "constants");
        Map<String, String> withoutDocuments = new HashMap<>(constants);
        withoutDocuments.remove("termsOfServiceURL");
        withoutDocuments.remove("privacyPolicyURL");
        ReflectionHelpers.setField(session, "constants", withoutDocuments);
        try {
            assertEquals(Arrays.asList("CALL " + TOS, "CALLBACK onClosed"), host.call(TOS));
        } finally {
            ReflectionHelpers.setField(session, "constants", constants);
        }
        // Closing for lack of documents does not count as agreeing.
        assertFalse(agreed());
    }
}
