/*
 * Drives the two sign-up screens as a user would, then uses Backend to check what reached the
 * server: the _User row, the Membership row and the welcome mail. The helpers chain. step1 opens
 * the first screen from HomeScreen, step2 fills both screens and taps create, and signUp waits for
 * the screen that follows. Each test instance derives its email and mobile numbers from the
 * current time, so rows left by earlier runs don't match. Each test also uses its own two-digit
 * mobile prefix.
 */
package in.fenreren.jungleebillee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

public class CreateAccountTest extends AppTest {

    private final String unique = Long.toString(System.currentTimeMillis());
    private final String email = "asha" + unique + "@example.com";

    private CreateAccountScreen1 step1() {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        home.createAccount.performClick();
        // Robolectric doesn't launch the next activity itself, so the test builds it from the
        // intent that the click recorded.
        return Robolectric.buildActivity(CreateAccountScreen1.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /**
     * Returns right after the tap without waiting for the backend. Callers either wait themselves
     * or read the validation dialogs, which appear at once.
     */
    private CreateAccountScreen2 step2(String mobile, String password, String confirm) {
        CreateAccountScreen1 step1 = step1();
        step1.name.setText("Asha");
        step1.next.performClick();
        CreateAccountScreen2 screen = Robolectric.buildActivity(CreateAccountScreen2.class, shadowOf(step1).getNextStartedActivity()).setup().get();
        screen.email.setText(email);
        screen.mobile.setText(mobile);
        screen.pass.setText(password);
        screen.confirmPass.setText(confirm);
        screen.createAccount.performClick();
        return screen;
    }

    /** Signs up through both steps and returns the screen that the app opens at the end. */
    private Intent signUp(String mobile) throws Exception {
        final CreateAccountScreen2 screen = step2(mobile, "secret", "secret");
        // Pumps the main looper until sign-up has started another activity. Peek leaves that
        // intent in place for the get below.
        waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    private JSONObject user() throws Exception {
        // optJSONObject(0) gives null when no user has this email, which the empty-fields test
        // relies on.
        return Backend.find("_User", "{\"email\":\"" + email + "\"}").optJSONObject(0);
    }

    @Test
    public void step1NeedsANameAndCarriesItToStep2() {
        CreateAccountScreen1 screen = step1();
        screen.next.performClick();
        assertEquals("Please enter a name...", latestDialogMessage());
        assertNull(shadowOf(screen).getNextStartedActivity());

        screen.name.setText("Asha");
        screen.next.performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(CreateAccountScreen2.class.getName(), next.getComponent().getClassName());
        assertEquals("Asha", next.getStringExtra("Name"));

        screen.privacy.performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
        screen.back.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void signUpGivesTheNextAppNumberAndSendsTheWelcomeMail() throws Exception {
        JSONArray app = Backend.find("Membership", "{\"MembershipType\":\"App\"}");
        // find returns rows oldest first, so this is the newest App serial; with 41, the new user
        // must get JBA42. At least one App membership must exist, or index -1 throws.
        int serial = app.getJSONObject(app.length() - 1).getInt("MembershipSerial");
        assertEquals(HomeScreen.class.getName(), signUp("98" + unique).getComponent().getClassName());

        JSONObject user = user();
        assertEquals("98" + unique, user.getString("Mobile"));
        assertEquals("Asha", user.getString("Name"));
        assertEquals("JBA" + (serial + 1), user.getString("MemberId"));
        assertTrue(user.getBoolean("isMember"));
        assertEquals("98" + unique, Backend.find("Membership", "{\"MembershipNumber\":\"JBA" + (serial + 1) + "\"}").getJSONObject(0).getString("Phone"));

        JSONObject mail = Backend.mailTo(email);
        assertEquals("Welcome to Junglee Billee", mail.getString("subject"));
        assertTrue(mail.getString("text").startsWith("Hello Asha,\n"));
        assertTrue(mail.getString("text").contains("you get 10% off everytime"));
    }

    @Test
    public void theFirstAppMemberIsJBA1AndGoesHomeWhenTheMailCantBeSent() throws Exception {
        // No App membership yet, as on a new backend.
        JSONArray app = Backend.find("Membership", "{\"MembershipType\":\"App\"}");
        // Deleting every App membership leaves nothing to count from, so the user below must get
        // JBA1.
        for (int i = 0; i < app.length(); i++) {
            Backend.call("DELETE", "classes/Membership/" + app.getJSONObject(i).getString("objectId"), null, null);
        }
        // Only connections to this port are rerouted, so Parse requests keep connecting directly
        // as long as the two services use different ports.
        final int mailPort = URI.create(RuntimeEnvironment.getApplication().getString(R.string.mailgun_api_url)).getPort();
        ProxySelector direct = ProxySelector.getDefault();
        // The mail service's connections go through a socket that drops them, as a lost network would.
        try (final ServerSocket dropping = new ServerSocket(0)) {
            // Accepts and closes each connection at once. Closing the socket when the try block
            // ends makes accept throw, which ends the loop.
            new Thread(() -> {
                try {
                    while (true) {
                        dropping.accept().close();
                    }
                } catch (IOException closed) {
                }
            }).start();
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    // Selection looks only at the port, so any URI on the mail port goes to the
                    // dropping socket, whatever its host.
                    return Collections.singletonList(uri.getPort() == mailPort ? new Proxy(Proxy.Type.HTTP, dropping.getLocalSocketAddress()) : Proxy.NO_PROXY);
                }

                @Override
                public void connectFailed(URI uri, SocketAddress address, IOException e) {
                }
            });
            assertEquals(HomeScreen.class.getName(), signUp("94" + unique).getComponent().getClassName());
        } finally {
            // Restores the direct selector even when the test fails, so later tests in the same
            // JVM reach the mail service again.
            ProxySelector.setDefault(direct);
        }
        assertEquals("JBA1", user().getString("MemberId"));
        // Sign-up still succeeds, but the latest dialog must be closed and the mail failure shown
        // as a toast.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Account created, but the welcome mail could not be sent...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aKnownMobileTakesItsMembershipNumber() throws Exception {
        // Seeds a membership for this mobile, so sign-up should reuse its JBS number. The count
        // below shows that no second row was added.
        Backend.create("classes/Membership", "{\"Phone\":\"97" + unique + "\",\"MembershipNumber\":\"JBS" + unique + "\"}");
        signUp("97" + unique);

        assertEquals("JBS" + unique, user().getString("MemberId"));
        assertEquals(1, Backend.find("Membership", "{\"Phone\":\"97" + unique + "\"}").length());
    }

    @Test
    public void emptyFieldsAndDifferentPasswordsSignNobodyUp() throws Exception {
        // An empty confirmation gets the fill-in message, and a filled but different one gets the
        // mismatch message. The null user below shows neither reached the server.
        CreateAccountScreen2 screen = step2("96" + unique, "secret", "");
        assertEquals("Welcome,\nAsha", screen.welcome.getText().toString());
        assertEquals("Please fill in all the fields...", latestDialogMessage());
        screen.confirmPass.setText("secret2");
        screen.createAccount.performClick();
        assertEquals("Password and Confirm Password do not match...", latestDialogMessage());

        assertNull(user());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aTakenEmailShowsTheServersMessage() throws Exception {
        // Registers the email first as a username through REST, so the server refuses the app's
        // sign-up. The app must show the server's message as a toast and add no MemberId to the
        // existing user.
        Backend.create("users", "{\"username\":\"" + email + "\",\"email\":\"" + email + "\",\"password\":\"other\"}");
        final CreateAccountScreen2 screen = step2("95" + unique, "secret", "secret");

        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Account already exists for this username.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(user().has("MemberId"));
    }
}
