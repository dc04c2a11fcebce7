/*
 * Robolectric tests that drive GameActivity through its real views. Each test starts the activity
 * with a LEVEL extra and types formulas by clicking the keypad buttons whose labels match each
 * token. It moves the fake clock forward and runs main-looper tasks so the bar timer advances. A
 * media info provider records every sound the activity asks to play. The tests then check text,
 * background colours, the latest sound, toasts and the size of the main queue.
 */
package com.drareria.chemm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.SubscriptSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /**
     * Filled in call order for the whole test, including across several start calls, so lastSound
     * returns the most recent sound from any screen.
     */
    private final List<DataSource> played = new ArrayList<>();
    private ActivityController<GameActivity> controller;
    private GameActivity game;

    @Before
    public void registerSounds() {
        // The host has no decoder: every sound is known to last 300 ms, and each one played is noted.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // A duration of 300 ms and no preparation delay, so each sound's completion falls due
            // 300 ms after it starts.
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
    }

    /** Starts the game screen as the launcher does. */
    private void start(String level) {
        Intent intent = new Intent().putExtra("LEVEL", level);
        // Brings the activity to resumed, the state in which the tests expect the bars to advance;
        // pauseStopsTheBars depends on this.
        controller = Robolectric.buildActivity(GameActivity.class, intent).create().start().resume();
        game = controller.get();
    }

    private TextView view(int id) {
        return game.findViewById(id);
    }

    private String text(int id) {
        return view(id).getText().toString();
    }

    private int background(int id) {
        // The cast assumes every checked view has a plain colour background; any other drawable
        // throws ClassCastException.
        return ((ColorDrawable) view(id).getBackground()).getColor();
    }

    private int color(int id) {
        return game.getResources().getColor(id);
    }

    private DataSource lastSound() {
        return played.get(played.size() - 1);
    }

    private DataSource sound(int id) {
        // Played sources are compared against this resource URI, built from the app's package and
        // a raw id.
        return DataSource.toDataSource("android.resource://com.drareria.chemm/" + id);
    }

    /** Presses the key labelled with each token of the formula, a capital with its small letter. */
    private void type(String formula) {
        // Every key is taken to be a Button that shares a parent with buH; a child that is not a
        // Button would fail the cast below.
        ViewGroup keypad = (ViewGroup) game.findViewById(R.id.buH).getParent();
        // The zero-width lookahead splits before each capital, digit or parenthesis, and small
        // letters stay with their capital. "NaCl" becomes "Na","Cl" and "KCl2" becomes
        // "K","Cl","2"; Java drops the empty match at the start.
        for (String token : formula.split("(?=[A-Z0-9()])")) {
            View key = null;
            for (int k = 0; k < keypad.getChildCount(); k++) {
                // There is no break, so if two keys share a label the last one wins.
                if (((Button) keypad.getChildAt(k)).getText().toString().equals(token)) key = keypad.getChildAt(k);
            }
            assertNotNull("no key " + token, key);
            key.performClick();
        }
    }

    private void press(int id) {
        game.findViewById(id).performClick();
    }

    /** Lets ms pass and the timer poll the clock, after the tasks queued before it (the views' font callbacks). */
    private void tick(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        for (int i = 0; i < 100; i++) shadowOf(Looper.getMainLooper()).runOneTask();
    }

    private List<String> answers(int raw) throws Exception {
        List<String> lines = new ArrayList<>();
        // Each level's answers are read as TIS-620 text, one formula per line.
        BufferedReader reader = new BufferedReader(new InputStreamReader(game.getResources().openRawResource(raw), "TIS-620"));
        for (String line; (line = reader.readLine()) != null; ) lines.add(line);
        return lines;
    }

    @Test
    public void levelShowsItsFirstQuestionAndUnknownLevelFallsBackToOne() {
        start("2");
        // The score starts at 0 out of 40, and the tenth bar starts in the primary dark colour.
        assertEquals("โซเดียมไฮดรอกไซด์", text(R.id.tvProblem));
        assertEquals("0/40", text(R.id.tvScore));
        assertEquals(color(R.color.colorPrimaryDark), background(R.id.tvBar10));
        // "7" is not a level, so the first question of level 1 is expected; its answer is NaCl in
        // the other tests.
        start("7");
        assertEquals("โซเดียมคลอไรด์", text(R.id.tvProblem));
    }

    @Test
    public void keysAppendTheirLabelsWithDigitsAsSubscriptsUpToTheCap() {
        start("1");
        type("H2O");
        assertEquals("H2O", text(R.id.tvAnswer));
        Spanned shown = (Spanned) view(R.id.tvAnswer).getText();
        // The subscript span starts at index 1, the "2", while the letters around it have none.
        assertEquals(1, shown.getSpanStart(shown.getSpans(0, 3, SubscriptSpan.class)[0]));
        // Adding 10 tokens to the 3 already shown keeps eight H's and Cl and drops the final H.
        // The cap is therefore reached at 12 tokens (13 characters).
        type("HHHHHHHHClH");
        assertEquals("H2OHHHHHHHHCl", text(R.id.tvAnswer));
    }

    @Test
    public void backDropsTheLastToken() {
        start("1");
        // On an empty answer, back changes nothing.
        press(R.id.buBack);
        assertEquals("", text(R.id.tvAnswer));
        type("NaCl");
        // The two-letter symbol Cl goes in one press, and a digit is removed on its own.
        press(R.id.buBack);
        assertEquals("Na", text(R.id.tvAnswer));
        press(R.id.buBack);
        type("H2");
        press(R.id.buBack);
        assertEquals("H", text(R.id.tvAnswer));
    }

    @Test
    public void rightAnswerScoresAndWrongOrEmptyShowsTheAnswer() {
        start("1");
        type("NaCl");
        press(R.id.buAns);
        assertEquals("1/40", text(R.id.tvScore));
        assertEquals(color(R.color.colorGreen), background(R.id.tvAnswer));
        assertEquals(sound(R.raw.win), lastSound());
        // After scoring, the answer button's label changes to the next label.
        assertEquals(game.getString(R.string.next_button), text(R.id.buAns));
        press(R.id.buAns);
        // The second question expects KCl, so the extra digit makes this answer wrong and the
        // correct formula is shown in red.
        type("KCl2");
        press(R.id.buAns);
        assertEquals("KCl", text(R.id.tvAnswer));
        assertEquals(color(R.color.colorRed), background(R.id.tvAnswer));
        assertEquals(sound(R.raw.loose), lastSound());
        press(R.id.buAns);
        // An empty submission counts as wrong: it shows the answer and leaves the score unchanged.
        press(R.id.buAns);
        assertEquals("LiF", text(R.id.tvAnswer));
        assertEquals("1/40", text(R.id.tvScore));
    }

    @Test
    public void nextSkipsQuestionsAlreadyRightAfterWrapping() {
        start("1");
        type("NaCl");
        press(R.id.buAns);
        // Questions 2 to 40 are all answered empty, with 1001 ms waited on each so bar 1 turns.
        // This lets the final check prove that the bars reset on a new question.
        for (int i = 1; i < 40; i++) {
            press(R.id.buAns);
            tick(1001);
            press(R.id.buAns);
        }
        // Moving past question 40 wraps around and skips question 1, already right, so question 2
        // is shown with a fresh answer area and the answer label.
        press(R.id.buAns);
        assertEquals("โพแทสเซียมคลอไรด์", text(R.id.tvProblem));
        assertEquals("", text(R.id.tvAnswer));
        assertEquals(color(R.color.colorBlue), background(R.id.tvAnswer));
        assertEquals(game.getString(R.string.ans_button), text(R.id.buAns));
        assertEquals(color(R.color.colorPrimaryDark), background(R.id.tvBar1));
    }

    @Test
    public void everyLevelCanBeFinishedOnTheKeys() throws Exception {
        int[] raws = {R.raw.ans1, R.raw.ans2, R.raw.ans3};
        for (int level = 1; level <= 3; level++) {
            start(String.valueOf(level));
            List<String> answers = answers(raws[level - 1]);
            assertEquals(40, answers.size());
            for (String answer : answers) {
                type(answer);
                press(R.id.buAns);
                // The first press submits the answer and the second moves to the next question.
                // After the fortieth answer there is no next question; the level ends with a toast
                // and the pass sound and the activity finishes.
                press(R.id.buAns);
            }
            assertEquals("40/40", text(R.id.tvScore));
            assertEquals("ถูกหมดทุกข้อ!", ShadowToast.getTextOfLatestToast());
            assertEquals(sound(R.raw.pass), lastSound());
            assertTrue(game.isFinishing());
        }
    }

    @Test
    public void barsTurnEachIntervalAndTheTenthTimesOut() {
        start("1");
        // Just past the 1000 ms normal interval; each bar that turns also plays the alarm.
        tick(1001);
        assertEquals(color(R.color.colorYellow), background(R.id.tvBar1));
        assertEquals(color(R.color.colorPrimaryDark), background(R.id.tvBar2));
        assertEquals(sound(R.raw.alarm), lastSound());
        // Ten intervals in total (10001 ms) turn bar 10, and the question then times out as if
        // answered wrongly.
        for (int i = 0; i < 9; i++) tick(1000);
        assertEquals(color(R.color.colorYellow), background(R.id.tvBar10));
        assertEquals("NaCl", text(R.id.tvAnswer));
        assertEquals(color(R.color.colorRed), background(R.id.tvAnswer));
        assertEquals(sound(R.raw.loose), lastSound());
        assertEquals(game.getString(R.string.next_button), text(R.id.buAns));
    }

    @Test
    public void pauseStopsTheBars() {
        start("1");
        controller.pause();
        tick(1001);
        assertEquals(color(R.color.colorPrimaryDark), background(R.id.tvBar1));
    }

    @Test
    public void eachQuestionKeepsOneTimerAndFinishingRemovesIt() {
        start("1");
        // Running pending startup tasks first makes the baseline include the running timer.
        tick(0);
        ShadowPausedMessageQueue queue = Shadow.extract(Looper.getMainLooper().getQueue());
        int queued = queue.internalGetSize();
        press(R.id.buAns);
        press(R.id.buAns);
        // Past the 300 ms in which the loose sound's completion is due, so only the timer stays queued.
        tick(400);
        // The queue is the same size after a new question, so the new question replaced the old
        // timer rather than adding one.
        assertEquals(queued, queue.internalGetSize());
        controller.pause().stop().destroy();
        tick(0);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void settingsChooseEasyModeAndSilence() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        ListView list = settings.getListView();
        // Ticks easy mode, then unticks sound.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 0);
        start("1");
        tick(1001);
        // In easy mode 1001 ms is not enough; the first bar turns only after 2000 ms.
        assertEquals(color(R.color.colorPrimaryDark), background(R.id.tvBar1));
        tick(1000);
        assertEquals(color(R.color.colorYellow), background(R.id.tvBar1));
        press(R.id.buAns);
        // Neither the alarm nor the wrong-answer sound reached the player, so no sound was created
        // at all.
        assertTrue(played.isEmpty());
    }
}
