package com.pelsatia.publishermobile;

import static com.pelsatia.publishermobile.PrintersTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.pelsatia.publishermobile.ui.HelpDetailsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpTest extends HostedTest {

    @Test
    public void tabletHelpPagesThroughAndFlipsToAboutAndBack() {
        MainActivity activity = PrintersTest.start(Host.TABLET).get();
        activity.findViewById(R.id.helpButton).performClick();
        Host.idle();
        DialogFragment help = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.HELP_TAG);
        assertTrue(help instanceof HelpDetailsDialog);
        View view = help.getView();
        assertEquals("Configure a printer", text(view, R.id.printerHelpChapter));
        ViewPager pager = view.findViewById(R.id.viewPager);
        pager.setCurrentItem(2);
        Host.idle();
        assertEquals("Open and print a document", text(view, R.id.printerHelpChapter));

        view.findViewById(R.id.aboutButton).performClick();
        Host.waitUntil("the about side", () -> view.findViewById(R.id.printerInfo).isShown());
        assertTrue(text(view, R.id.printerInfo).startsWith("Océ Publisher Mobile 1.0 (2026-12-17)"));
        Host.waitUntil("the flip done", () -> {
            view.findViewById(R.id.helpSwitchButton).performClick();
            return view.findViewById(R.id.viewPager).isShown();
        });
    }

    @Test
    public void phoneHelpOpensAChapterAndTheAboutPageAndCloses() {
        MainActivity activity = PrintersTest.start(Host.PHONE).get();
        activity.findViewById(R.id.helpButton).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpLayout.class.getName(), started.getComponent().getClassName());
        HelpLayout help = Robolectric.buildActivity(HelpLayout.class, started).setup().get();
        ListView chapters = help.findViewById(android.R.id.list);
        shadowOf(chapters).populateItems();
        assertEquals(4, chapters.getCount());
        assertEquals("Hints", chapters.getItemAtPosition(2));

        shadowOf(chapters).performItemClick(1);
        Intent chapter = shadowOf(help).getNextStartedActivityForResult().intent;
        Activity details = Robolectric.buildActivity(HelpLayout.DetailsActivity.class, chapter).setup().get();
        Host.idle();
        assertEquals("Open and print a document", text(details.getWindow().getDecorView(), R.id.printerHelpTitle));
        assertEquals(4, ((ViewPager) details.findViewById(R.id.viewPager)).getAdapter().getCount());
        details.findViewById(R.id.backButton).performClick();
        assertTrue(details.isFinishing());

        shadowOf(chapters).performItemClick(3);
        Intent about = shadowOf(help).getNextStartedActivityForResult().intent;
        Activity info = Robolectric.buildActivity(HelpLayout.InfoFragmentActivity.class, about).setup().get();
        assertTrue(text(info.getWindow().getDecorView(), R.id.printerInfo).contains("Publisher Mobile 1.0"));

        help.findViewById(R.id.helpClose).performClick();
        assertTrue(help.isFinishing());
    }
}
