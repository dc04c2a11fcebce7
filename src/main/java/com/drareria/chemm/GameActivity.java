/*
 * Runs one timed chemistry-formula quiz screen: onCreate loads up to 40 question and answer lines
 * for the chosen level, then the player builds an answer by tapping symbol buttons and checks it.
 * A Handler-driven timer lights one bar per interval, and when the last bar lights the question
 * counts as missed. The waitState flag switches the screen between taking input (true) and showing
 * a result (false). It decides what the answer, back and symbol buttons do. Correct answers are
 * marked in ansOK so later rounds skip them, until the score reaches the question count.
 */
package com.drareria.chemm;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.SubscriptSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class GameActivity extends AppCompatActivity {

    private final int maxButton = 54;
    private final int maxBar = 10;
    private final int maxQuestion = 40;
    private final int maxAnsStr = 12;
    private final int easyInterval = 2000;
    private final int normalInterval = 1000;

    /**
     * Indexed by question number; filled by prepareProblem from the level's raw text files, one
     * line per entry, in the same order in both arrays.
     */
    private String[] questionTable = new String[maxQuestion];
    private String[] answerTable = new String[maxQuestion];
    private String resultStr = "";
    /**
     * Marks questions already answered correctly, so the next-question search in processAns skips
     * them; each true entry matches one point in score.
     */
    private boolean[] ansOK = new boolean[maxQuestion];
    private final Button[] buttons = new Button[maxButton];
    private final TextView[] bars = new TextView[maxBar];
    private int curIdx;
    private int curLevel;
    private int score;
    private int barCnt;
    private int tInterval;
    private TextView tvAnswer;
    private TextView tvProblem;
    private TextView tvScore;
    private Button buAns;
    private Button buBack;
    /**
     * Gates processBar: the timer Runnable keeps firing after stopTimer, and only this flag
     * decides whether bars advance.
     */
    private boolean notifyON;
    /**
     * True while the player may edit the answer and press check; false while the result is shown
     * and the answer button means next.
     */
    private boolean waitState;
    private MediaPlayer mPlayer;

    private long startTime = 0L;
    private Handler customHandler = new Handler();
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_game);

        // The caller must pass LEVEL as a numeric string extra; parseInt throws if it is missing
        // or not a number.
        curLevel = Integer.parseInt(getIntent().getStringExtra("LEVEL"));

        tvAnswer = (TextView) findViewById(R.id.tvAnswer);
        tvProblem = (TextView) findViewById(R.id.tvProblem);
        tvScore = (TextView) findViewById(R.id.tvScore);

        if (SettingsActivity.getOptionEasy(getApplicationContext())) {
            tInterval = easyInterval;
        }
        else {
            tInterval = normalInterval;
        }

        // findView must fill the buttons array before setButtonListener reads it, or the listener
        // loop would hit null entries.
        findView();
        setButtonListener();
        initTable();
        // Loads the question and answer tables before questionTable[0] is shown below.
        prepareProblem(curLevel);

        buAns = (Button) findViewById(R.id.buAns);
        buAns.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processAns();
            }
        });

        buBack = (Button) findViewById(R.id.buBack);
        buBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processBack();
            }
        });

        resultStr = "";
        curIdx = 0;
        score = 0;
        barCnt = 1;
        waitState = true;
        tvProblem.setText(questionTable[curIdx]);
        tvAnswer.setText("");
        tvScore.setText(String.valueOf(score) + "/" + String.valueOf(maxQuestion));
        // Also starts the timer, so the first question's countdown begins as soon as the screen is
        // built.
        resetBar();
    }

    /**
     * Only stores the level; the question tables are loaded from curLevel by prepareProblem, which
     * onCreate calls.
     */
    public void set_level(int mlevel) {
        curLevel = mlevel;
    }

    protected void initTable() {
        for (int i=0; i<maxQuestion; i++) {
            ansOK[i] = false;
        }
    }

    private void findView() {
        bars[0] = (TextView) findViewById(R.id.tvBar1);
        bars[1] = (TextView) findViewById(R.id.tvBar2);
        bars[2] = (TextView) findViewById(R.id.tvBar3);
        bars[3] = (TextView) findViewById(R.id.tvBar4);
        bars[4] = (TextView) findViewById(R.id.tvBar5);
        bars[5] = (TextView) findViewById(R.id.tvBar6);
        bars[6] = (TextView) findViewById(R.id.tvBar7);
        bars[7] = (TextView) findViewById(R.id.tvBar8);
        bars[8] = (TextView) findViewById(R.id.tvBar9);
        bars[9] = (TextView) findViewById(R.id.tvBar10);

        buttons[0] = (Button) findViewById(R.id.bu0);
        buttons[1] = (Button) findViewById(R.id.bu1);
        buttons[2] = (Button) findViewById(R.id.bu2);
        buttons[3] = (Button) findViewById(R.id.bu3);
        buttons[4] = (Button) findViewById(R.id.bu4);
        buttons[5] = (Button) findViewById(R.id.bu5);
        buttons[6] = (Button) findViewById(R.id.bu6);
        buttons[7] = (Button) findViewById(R.id.bu7);
        buttons[8] = (Button) findViewById(R.id.bu8);
        buttons[9] = (Button) findViewById(R.id.bu9);
        buttons[10] = (Button) findViewById(R.id.buH);
        buttons[11] = (Button) findViewById(R.id.buLi);
        buttons[12] = (Button) findViewById(R.id.buBe);
        buttons[13] = (Button) findViewById(R.id.buB);
        buttons[14] = (Button) findViewById(R.id.buC);
        buttons[15] = (Button) findViewById(R.id.buN);
        buttons[16] = (Button) findViewById(R.id.buO);
        buttons[17] = (Button) findViewById(R.id.buF);
        buttons[18] = (Button) findViewById(R.id.buNa);
        buttons[19] = (Button) findViewById(R.id.buMg);
        buttons[20] = (Button) findViewById(R.id.buAl);
        buttons[21] = (Button) findViewById(R.id.buSi);
        buttons[22] = (Button) findViewById(R.id.buP);
        buttons[23] = (Button) findViewById(R.id.buS);
        buttons[24] = (Button) findViewById(R.id.buCl);
        buttons[25] = (Button) findViewById(R.id.buK);
        buttons[26] = (Button) findViewById(R.id.buCa);
        buttons[27] = (Button) findViewById(R.id.buSc);
        buttons[28] = (Button) findViewById(R.id.buTi);
        buttons[29] = (Button) findViewById(R.id.buV);
        buttons[30] = (Button) findViewById(R.id.buCr);
        buttons[31] = (Button) findViewById(R.id.buMn);
        buttons[32] = (Button) findViewById(R.id.buFe);
        buttons[33] = (Button) findViewById(R.id.buCo);
        buttons[34] = (Button) findViewById(R.id.buNi);
        buttons[35] = (Button) findViewById(R.id.buCu);
        buttons[36] = (Button) findViewById(R.id.buZn);
        buttons[37] = (Button) findViewById(R.id.buAs);
        buttons[38] = (Button) findViewById(R.id.buSe);
        buttons[39] = (Button) findViewById(R.id.buBr);
        buttons[40] = (Button) findViewById(R.id.buMo);
        buttons[41] = (Button) findViewById(R.id.buAg);
        buttons[42] = (Button) findViewById(R.id.buCd);
        buttons[43] = (Button) findViewById(R.id.buSn);
        buttons[44] = (Button) findViewById(R.id.buSb);
        buttons[45] = (Button) findViewById(R.id.buI);
        buttons[46] = (Button) findViewById(R.id.buBa);
        buttons[47] = (Button) findViewById(R.id.buTa);
        buttons[48] = (Button) findViewById(R.id.buAu);
        buttons[49] = (Button) findViewById(R.id.buHg);
        buttons[50] = (Button) findViewById(R.id.buPb);
        buttons[51] = (Button) findViewById(R.id.buBi);
        buttons[52] = (Button) findViewById(R.id.buBeg);
        buttons[53] = (Button) findViewById(R.id.buEnd);

    }

    /**
     * Each listener captures its own final index, so a tap appends the text shown on that button,
     * such as a symbol or a digit.
     */
    private void setButtonListener() {
        for (int i=0; i<maxButton; i++) {
            final int index = i;
            buttons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    appendToken(buttons[index].getText().toString());
                }
            });
        }
    }

    /**
     * Levels 1 to 3 pick their own raw files and any other value falls back to level 1. Both files
     * are decoded as TIS-620 and read line by line, and lines beyond the 40th are ignored. A
     * failure is only printed, so entries not yet read stay null.
     */
    private void prepareProblem(int mlevel) {

        try {
            InputStream isQst, isAns;
            switch (mlevel) {
                case 1: // Level 1
                    isQst = getResources().openRawResource(R.raw.qst1);
                    isAns = getResources().openRawResource(R.raw.ans1);
                    break;
                case 2: // Level 2
                    isQst = getResources().openRawResource(R.raw.qst2);
                    isAns = getResources().openRawResource(R.raw.ans2);
                    break;
                case 3: // Level 3
                    isQst = getResources().openRawResource(R.raw.qst3);
                    isAns = getResources().openRawResource(R.raw.ans3);
                    break;
                default: // Default Level
                    isQst = getResources().openRawResource(R.raw.qst1);
                    isAns = getResources().openRawResource(R.raw.ans1);
                    break;
            }

            InputStreamReader isr = new InputStreamReader(isQst, "TIS-620");

            BufferedReader br = new BufferedReader(isr);
            String strLine;
            int i = 0;

            while (((strLine = br.readLine()) != null) && (i < maxQuestion)) {
                questionTable[i] = strLine;
                i++;
            }

            br.close();
            isr.close();
            isQst.close();

            InputStreamReader isAnsStream = new InputStreamReader(isAns, "TIS-620");
            BufferedReader brAns = new BufferedReader(isAnsStream);
            i = 0;

            while (((strLine = brAns.readLine()) != null) && (i < maxQuestion)) {
                answerTable[i] = strLine;
                i++;
            }

            brAns.close();
            isAnsStream.close();
            isAns.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts the interval count from now; removing pending callbacks first keeps only one timer
     * Runnable in the queue.
     */
    private void startTimer() {
        startTime = SystemClock.uptimeMillis();
        customHandler.removeCallbacks(updateTimerRunnable);
        customHandler.postDelayed(updateTimerRunnable, 0);
        notifyON = true;
    }

    private void stopTimer() {
        notifyON = false;
    }

    private void resetBar() {
        barCnt = 1;
        for (int i=0; i<maxBar; i++) {
            bars[i].setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        startTimer();
    }

    /**
     * Reposts itself with zero delay, so it checks elapsed time on every pass of the main looper.
     * Each time the elapsed time passes tInterval, processBar moves startTime forward by one
     * interval.
     */
    private Runnable updateTimerRunnable = new Runnable() {
        public void run() {
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            if (timeInMilliseconds > tInterval) {
                processBar();
            }
            customHandler.postDelayed(this, 0);
        }
    };

    /**
     * startTime advances even while notifyON is false, so after a pause no backlog of missed
     * intervals fires at once. With normalInterval 1000, barCnt goes from 1 to 10 over nine ticks,
     * lighting bars 0 to 8. The tenth tick, about 10 s in, lights bars[9] and reveals the answer;
     * easy mode takes about 20 s.
     */
    private void processBar() {
        startTime += tInterval;
        if (notifyON) {
            if (barCnt < maxBar) {
                bars[barCnt-1].setBackgroundColor(getResources().getColor(R.color.colorYellow));
                playSound(R.raw.alarm);
                barCnt++;
            }
            else { // missed
                bars[barCnt-1].setBackgroundColor(getResources().getColor(R.color.colorYellow));
                ShowAnswer(answerTable[curIdx]);
                tvAnswer.setBackgroundColor(getResources().getColor(R.color.colorRed));
                tvAnswer.setTextColor(getResources().getColor(R.color.colorBlue));
                playSound(R.raw.loose);
                stopTimer();
                buAns.setText(R.string.next_button);
                // Switches to result mode, so the answer button now moves on to the next question.
                waitState = !waitState;
            }
        }
    }

    /**
     * The 12-character cap is checked before appending, so a multi-character token can push past
     * it: 11 characters plus "Li" gives 13.
     */
    private void appendToken(String token) {
        if (waitState) {
            if (resultStr.length() < maxAnsStr) {
                resultStr = resultStr + token;
            }
            ShowAnswer(resultStr);
        }
    }

    /**
     * A last char above 'Z' means a lowercase letter, taken here as the end of a two-letter
     * symbol, so two chars go: "H2Li" becomes "H2". Digits and uppercase letters remove one char.
     */
    private void processBack() {
        int sLen = resultStr.length();
        if (waitState && (sLen > 0)) {
            if (resultStr.charAt(sLen-1) > 'Z') {
                resultStr = resultStr.substring(0, sLen-2);
            }
            else {
                resultStr = resultStr.substring(0, sLen-1);
            }
            ShowAnswer(resultStr);
        }
    }

    /**
     * Each digit is drawn as a half-size subscript, so "H2O" shows the 2 lowered under the H and
     * O.
     */
    private void ShowAnswer(String sAns) {
        SpannableStringBuilder bResult = new SpannableStringBuilder();
        char[] chars = sAns.toCharArray();
        bResult.append(sAns);

        for (int i=0; i< sAns.length(); i++) {
            if ((chars[i] >= '0') && (chars[i] <= '9')) {
                bResult.setSpan(new SubscriptSpan(), i, i+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                bResult.setSpan(new RelativeSizeSpan(0.5f), i, i+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        tvAnswer.setText(bResult);
    }

    /**
     * In input mode it compares the typed string exactly with the stored answer line and shows the
     * result. In result mode it advances to the next question or closes the screen.
     */
    private void processAns() {
        if (waitState) {
            stopTimer();
            buAns.setText(R.string.next_button);
            waitState = !waitState;
            // Plain string equality: case, extra spaces or a different token order all count as
            // wrong.
            if (resultStr.equals(answerTable[curIdx])) {
                ansOK[curIdx] = true;
                score++;
                tvScore.setText(String.valueOf(score) + "/" + String.valueOf(maxQuestion));
                // Reaching maxQuestion means every question has been answered correctly once, so
                // the pass sound and toast replace the normal win sound.
                if (score == maxQuestion) {
                    playSound(R.raw.pass);
                    Toast.makeText(getApplicationContext(), "ถูกหมดทุกข้อ!", Toast.LENGTH_LONG).show();
                }
                else {
                    playSound(R.raw.win);
                }
                tvAnswer.setBackgroundColor(getResources().getColor(R.color.colorGreen));
                tvAnswer.setTextColor(getResources().getColor(R.color.colorBlue));
            }
            else { // wrong
                ShowAnswer(answerTable[curIdx]);
                tvAnswer.setBackgroundColor(getResources().getColor(R.color.colorRed));
                tvAnswer.setTextColor(getResources().getColor(R.color.colorBlue));
                playSound(R.raw.loose);
            }
        }
        else {
            // Because each point marks a distinct ansOK entry, score below maxQuestion guarantees
            // at least one unanswered question, so the wrapping search below ends.
            if (score < maxQuestion) { // process next question
                waitState = !waitState;
                // Steps forward with wraparound from 39 back to 0, then keeps stepping past
                // questions already answered correctly.
                if (curIdx < maxQuestion-1) curIdx++;
                else curIdx = 0;
                while (ansOK[curIdx]) {
                    if (curIdx < maxQuestion-1) curIdx++;
                    else  curIdx = 0;
                }

                resultStr = "";
                tvProblem.setText(questionTable[curIdx]);
                tvAnswer.setText("");
                buAns.setText(R.string.ans_button);
                tvAnswer.setBackgroundColor(getResources().getColor(R.color.colorBlue));
                tvAnswer.setTextColor(getResources().getColor(R.color.colorRed));
                resetBar();
            }
            else { //exit
                // All questions answered correctly, so the next press leaves the screen.
                finish();
            }
        }
    }

    /**
     * The previous player is stopped and released before a new one is created, so at most one
     * MediaPlayer is held at a time.
     */
    private void playSound(int soundID) {
        if (SettingsActivity.getOptionSound(getApplicationContext())) {
            if (mPlayer != null) {
                mPlayer.stop();
                mPlayer.release();
            }
            mPlayer = MediaPlayer.create(this, soundID);
            mPlayer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only clears notifyON; the Runnable keeps running, but bars stay frozen until onResume.
        stopTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets the bars go on from where onPause stopped them, unless the result is showing.
        if (waitState) notifyON = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the self-reposting Runnable stops the timer loop, which would otherwise keep
        // running after the activity is gone.
        customHandler.removeCallbacks(updateTimerRunnable);
        if (mPlayer != null) mPlayer.release();
    }
}
