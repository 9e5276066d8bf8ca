/*
 * Opens HomeScreen under the manifest's application class and checks that each button starts the
 * matching activity. getNextStartedActivity removes each intent it returns, so the second check
 * sees only the second click.
 */
package in.fenreren.jungleebillee;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeScreenTest extends AppTest {

    @Test
    public void buttonsOpenEventsAndCreateAccount() {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        assertEquals(ParseApplication.class, home.getApplication().getClass());

        home.events.performClick();
        assertEquals(EventsScreen.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.createAccount.performClick();
        assertEquals(CreateAccountScreen1.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
