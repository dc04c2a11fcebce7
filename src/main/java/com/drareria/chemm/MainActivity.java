/*
 * Launcher screen with three level buttons and a settings button. Each level button starts
 * GameActivity with its 1-based level number, as a string extra named "LEVEL". The settings button
 * opens SettingsActivity.
 */
package com.drareria.chemm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class MainActivity extends AppCompatActivity {

    /**
     * The order of these ids sets the level number: index 0 sends "1" and index 2 sends "3".
     */
    private final int[] levelButtons = {R.id.buLevel1, R.id.buLevel2, R.id.buLevel3};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        for (int i=0; i<levelButtons.length; i++) {
            // GameActivity reads the level as a string extra.
            final String level = String.valueOf(i+1);
            findViewById(levelButtons[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MainActivity.this, GameActivity.class);
                    intent.putExtra("LEVEL", level);
                    startActivity(intent);
                }
            });
        }

        findViewById(R.id.buSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });
    }
}
