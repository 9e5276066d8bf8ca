/*
 * Seeds the Events class through Backend before each test, then opens the events list and detail
 * screens and compares what they show with the server rows. openEvents, waitForPoster and the
 * detail test pump the main looper until the queries and image loads finish. The last test
 * reinitialises Parse with an unknown application id, so the load is refused and its error must
 * appear.
 */
package in.fenreren.jungleebillee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.Parse;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

public class EventsTest extends AppTest {

    /**
     * The time suffix lets this run's row be told apart from rows left by earlier runs.
     */
    private final String title = "Quiz Night " + System.currentTimeMillis();

    /** Puts an Events row without a poster and one with a 3x2 poster into Parse Server, as the venue would. */
    @Before
    public void addEvent() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The 3x2 size matters: waitForPoster checks a width of 3 to know this poster was the one
        // decoded.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        // Uploads the bytes as a Parse file. The name the server returns is what the row's File
        // value must point to.
        String file = Backend.call("POST", "files/poster.png", "image/png", png.toByteArray()).getString("name");
        // Created before the titled row, so with oldest-first order the titled event comes last.
        Backend.create("classes/Events", "{\"Title\":\"No poster yet\"}");
        Backend.create("classes/Events", "{\"Title\":\"" + title + "\",\"Time\":\"8 PM\",\"When\":\"Friday\","
                + "\"Description\":\"Teams of four.\",\"Poster\":{\"__type\":\"File\",\"name\":\"" + file + "\"}}");
    }

    private EventsScreen openEvents() throws Exception {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        home.events.performClick();
        final EventsScreen screen = Robolectric.buildActivity(EventsScreen.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Waits until the screen has set an adapter, before any list item is read.
        waitUntil(() -> screen.listView.getAdapter() != null);
        return screen;
    }

    private static void waitForPoster(final ImageView poster) throws Exception {
        waitUntil(() -> poster.getDrawable() instanceof BitmapDrawable);
        assertEquals(3, ((BitmapDrawable) poster.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void listShowsTheEventsOldestFirstAndOpensTheTappedOne() throws Exception {
        EventsScreen screen = openEvents();
        // Every Events row, oldest first, including rows from earlier runs. The header count and
        // the item order must match these.
        JSONArray rows = Backend.find("Events", "{}");
        assertEquals("Total Events : " + rows.length(), screen.header.getText().toString());
        View cell = null;
        for (int i = 0; i < rows.length(); i++) {
            cell = screen.listView.getAdapter().getView(i, null, screen.listView);
            assertEquals(rows.getJSONObject(i).getString("Title"), ((TextView) cell.findViewById(R.id.eventName)).getText().toString());
        }
        // After the loop, cell holds the last row, which is this test's event because it was
        // created last.
        assertEquals(title, ((TextView) cell.findViewById(R.id.eventName)).getText().toString());
        waitForPoster((ImageView) cell.findViewById(R.id.poster));

        // Taps the last item and expects that row's objectId to be passed along as an extra.
        shadowOf(screen.listView).performItemClick(rows.length() - 1);
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(EventsDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(rows.getJSONObject(rows.length() - 1).getString("objectId"), detail.getStringExtra("objectId"));
        screen.back.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void detailShowsTheEventAndSharesIt() throws Exception {
        EventsScreen list = openEvents();
        shadowOf(list.listView).performItemClick(list.listView.getAdapter().getCount() - 1);
        final EventsDetail screen = Robolectric.buildActivity(EventsDetail.class, shadowOf(list).getNextStartedActivity()).setup().get();

        // The detail fields fill in later, so the test waits for a non-empty title before
        // comparing.
        waitUntil(() -> screen.name.getText().length() > 0);
        assertEquals(title, screen.name.getText().toString());
        // The separate Time ("8 PM") and When ("Friday") fields are shown joined as "8 PM,
        // Friday".
        assertEquals("8 PM, Friday", screen.when.getText().toString());
        assertEquals("Teams of four.", screen.desc.getText().toString());
        waitForPoster(screen.poster);

        screen.share.performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser carries the plain-text send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(title + " on 8 PM, Friday"));
        screen.back.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aFailedLoadShowsTheError() throws Exception {
        // Clears the Parse set up by the application so it can be initialised again. The @After
        // reset still runs afterwards.
        resetParse();
        // With an unknown application id and no client key, the server refuses the query and the
        // toast must end with unauthorized.
        Parse.initialize(new Parse.Configuration.Builder(RuntimeEnvironment.getApplication()).applicationId("unknown")
                .server(RuntimeEnvironment.getApplication().getString(R.string.parse_server_url)).build());
        Robolectric.buildActivity(EventsScreen.class).setup();

        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("Error : ") && toast.endsWith("unauthorized"));
    }
}
