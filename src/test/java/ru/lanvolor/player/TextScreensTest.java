/*
 * Checks that the contacts and about screens show the server's HTML as plain text; trim() drops
 * the trailing line breaks that HTML rendering may add.
 */
package ru.lanvolor.player;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TextScreensTest extends ServerTestBase {

    /**
     * An empty view means the text is still loading: a failed download leaves it empty, and the
     * wait then times out.
     */
    String shownText(Class<? extends Activity> screen) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        TextView text = (TextView) activity.findViewById(R.id.text_container);
        await(() -> text.length() > 0);
        return text.getText().toString();
    }

    @Test
    public void contactsShowTheServersText() throws Exception {
        assertEquals("Контакты DIM FM\n\nТелефон студии: +7 000 000-00-00\n\nПочта: studio@radio.example",
                shownText(ContactsActivity.class).trim());
    }

    @Test
    public void aboutShowsTheServersText() throws Exception {
        assertEquals("DIM FM\n\nВсе, что нужно, из того, что можно!\n\nВерсия 1.0", shownText(AboutActivity.class).trim());
    }
}
