/*
 * Robolectric tests for the static info screens. The FAQ list shows its questions collapsed and
 * toggles an answer on each tap of its question row; the about screen picks its text from the
 * "tag" extra, and an unknown tag yields the error toast with the layout left hidden.
 */
package com.mivaria.playrabbits.Activities;

import static com.mivaria.playrabbits.Harness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mivaria.playrabbits.Harness;
import com.mivaria.playrabbits.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** FAQ, about and terms. */
@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest {

    @Before
    public void setUp() throws Exception {
        // Makes sure the harness backend is running before any screen requests its content.
        Harness.backend();
    }

    @Test
    public void faqAnswerOpensAndClosesOnItsQuestion() throws Exception {
        FAQactivity faq = Robolectric.buildActivity(FAQactivity.class).setup().get();
        RecyclerView questions = faq.findViewById(R.id.faq_recyclervw);
        // The list fills after an asynchronous fetch, so the test waits for all three questions.
        Harness.idleUntil(() -> questions.getChildCount() == 3);
        View first = questions.getChildAt(0);
        assertEquals("How do I play a game?", text(first, R.id.qustn_txtvw));
        assertEquals(View.GONE, first.findViewById(R.id.expandlayout).getVisibility());

        // Each click on the question row flips the expand layout between GONE and VISIBLE.
        first.findViewById(R.id.qustn_layout).performClick();
        assertEquals(View.VISIBLE, first.findViewById(R.id.expandlayout).getVisibility());
        assertTrue(text(first, R.id.answr_txtvw).startsWith("Tap any game"));
        first.findViewById(R.id.qustn_layout).performClick();
        assertEquals(View.GONE, first.findViewById(R.id.expandlayout).getVisibility());

        faq.findViewById(R.id.back_imgvw).performClick();
        assertTrue(faq.isFinishing());
    }

    private static AboutUsActivity page(String tag) throws Exception {
        AboutUsActivity page = Robolectric.buildActivity(AboutUsActivity.class, new Intent().putExtra("tag", tag)).setup().get();
        // Waits for either outcome: the page content shown, or a toast when loading fails.
        Harness.idleUntil(() -> page.findViewById(R.id.about_layout).getVisibility() == View.VISIBLE
                || ShadowToast.getTextOfLatestToast() != null);
        return page;
    }

    @Test
    public void aboutAndTermsShowTheirPagesText() throws Exception {
        // Tag "2" gives the about text and tag "4" the terms, the same tag the OTP screen's terms
        // link sends.
        AboutUsActivity about = page("2");
        assertTrue(text(about.getWindow().getDecorView(), R.id.about_us_txtvw).startsWith("PlayRabbits brings you HTML5 games"));

        AboutUsActivity terms = page("4");
        assertTrue(text(terms.getWindow().getDecorView(), R.id.about_us_txtvw).startsWith("By using this service you agree"));
    }

    @Test
    public void pageTheServerCannotGiveToastsTheError() throws Exception {
        // A tag the server has no page for.
        AboutUsActivity page = page("9");

        assertEquals("An error has occurred! Please try again", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, page.findViewById(R.id.about_layout).getVisibility());
    }
}
