/*
 * Setup screen for a game. Each switch and seek bar writes straight into tSession.gameOptions or
 * tSession.MAFIA_RATIO as it changes, so there is nothing to confirm or cancel. onCreate first
 * loads the current values into the views and then attaches the listeners, while setDefaultOptions
 * pushes values back into the views after tSession.defaultSettings. The start button clears
 * tSession.showSetup, schedules tSession.newGame on ActivityMain.sHandler and closes the activity.
 */
package galnorix.galnorix;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

public class ActivitySetup extends AppCompatActivity {

    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_setup);

        // The casts need the TIME_LIMIT and COOLDOWN slots to hold Integers and the two feature
        // slots to hold Booleans. A failure here is logged and leaves the later views unset, but
        // the buttons below are wired outside this try.
        try {
            Switch switchTimeLimit = findViewById(R.id.time_limit_sw);
            TextView seekBarResult = findViewById(R.id.seekbar_result);
            // gameOptions[TIME_LIMIT] holds seconds, while timeToStr is given milliseconds.
            seekBarResult.setText(Help.timeToStr((Integer)tSession.gameOptions[tSession.TIME_LIMIT] * 1000));
            SeekBar seekBar = findViewById(R.id.seekbar);
            switchTimeLimit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Turning the switch off greys out the seek bar and its label, and stores 0 as
                    // the limit.
                    seekBar.setEnabled(b);
                    seekBarResult.setEnabled(b);
                    if (!b)
                        tSession.gameOptions[tSession.TIME_LIMIT] = 0;
                }
            });
            // The listener is attached first, so when this call actually checks the switch, the
            // listener runs and enables the seek bar.
            switchTimeLimit.setChecked((Integer)tSession.gameOptions[tSession.TIME_LIMIT] > 0);
            // progress i stands for (i + 1) * 30 seconds
            seekBar.setProgress((Integer)tSession.gameOptions[tSession.TIME_LIMIT] / 30 - 1);
            // Progress 0 to 10 covers 30 to 330 seconds. A stored limit of 0 gives progress -1
            // above, which ProgressBar clamps to 0.
            seekBar.setMax(10);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Example: progress 3 becomes 4, so the label shows the text for 120000 ms and
                    // 120 seconds is stored. This also runs for setProgress calls made after
                    // attaching, such as those from setDefaultOptions.
                    i++;
                    try {
                        seekBarResult.setText(Help.timeToStr(i * 1000L * 30));
                        tSession.gameOptions[tSession.TIME_LIMIT] = i * 30;
                    }
                    catch (Exception e) {
                        new Message("Time limit seek bar").debug();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            TextView cooldown = findViewById(R.id.cooldown);
            cooldown.setText(getString(R.string.cooldown, (Integer)tSession.gameOptions[tSession.COOLDOWN]));
            SeekBar seekBarCooldown = findViewById(R.id.seekbar_cooldown);
            // Progress 0 to 5 maps to a cooldown of 5 to 30 in steps of 5; a stored 15 shows as
            // progress 2.
            seekBarCooldown.setProgress((Integer)tSession.gameOptions[tSession.COOLDOWN] / 5 - 1);
            seekBarCooldown.setMax(5);
            seekBarCooldown.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // The same mapping in reverse: progress 2 stores 15 and refreshes the label.
                    tSession.gameOptions[tSession.COOLDOWN] = (i + 1) * 5;
                    cooldown.setText(getString(R.string.cooldown, (Integer)tSession.gameOptions[tSession.COOLDOWN]));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            Switch deputySwitch = findViewById(R.id.deputy_switch);
            deputySwitch.setChecked((boolean)tSession.gameOptions[tSession.HAS_DEPUTY]);
            new Message("Set to: " + tSession.gameOptions[tSession.HAS_DEPUTY].toString()).debug();
            deputySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    tSession.gameOptions[tSession.HAS_DEPUTY] = b;
                }
            });
            Switch mafiaChatSwitch = findViewById(R.id.mafia_chat_switch);
            mafiaChatSwitch.setChecked((boolean)tSession.gameOptions[tSession.HAS_MAFIA_CHAT]);
            mafiaChatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    tSession.gameOptions[tSession.HAS_MAFIA_CHAT] = b;
                }
            });
            final TextView mafiaConcentration = findViewById(R.id.mafia_concentration);
            // The label shows the ratio, the current user count and the resulting mafia count,
            // truncated to an int.
            mafiaConcentration.setText(getString(R.string.mafia_concentration, tSession.MAFIA_RATIO, tSession.sUserlist.size(), (int)(tSession.sUserlist.size() * tSession.MAFIA_RATIO)));
            SeekBar seekBarMafiaConcentration = findViewById(R.id.seekbar_mafia_concentration);
            // Inverse of (i + 4) / 20: a ratio of 0.25 gives progress 1, and progress 0 to 8 spans
            // 0.20 to 0.60.
            seekBarMafiaConcentration.setProgress((int) Math.round(tSession.MAFIA_RATIO * 20) - 4);
            seekBarMafiaConcentration.setMax(8);
            seekBarMafiaConcentration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Example: progress 1 stores 0.25; with 10 users the label shows 2, because
                    // 2.5 is truncated.
                    tSession.MAFIA_RATIO = (i + 4) / 20.0;
                    mafiaConcentration.setText(getString(R.string.mafia_concentration, tSession.MAFIA_RATIO, tSession.sUserlist.size(), (int)(tSession.sUserlist.size() * tSession.MAFIA_RATIO)));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

        }
        catch (Exception e) {
            new Message(e.toString()).debug();
        }

        Button defaultButton = findViewById(R.id.default_button);
        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shared options are reset first and the views re-synced afterwards. The
                // attached listeners fire on these programmatic changes and write the values back,
                // unchanged whenever the defaults fall on the seek bars' steps.
                tSession.defaultSettings();
                setDefaultOptions();
            }
        });

        Button start = findViewById(R.id.start);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tSession.showSetup = false;
                // The game is created 100 ms later on ActivityMain's handler, after finish has
                // been requested, and is stored in ActivityMain.mGame for the finish-game item.
                ActivityMain.sHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ActivityMain.mGame = tSession.newGame();
                    }
                }, 100);
                finish();
            }
        });
    }

    /**
     * Repeats the initial loading from onCreate but without a try, so a cast failure propagates to
     * the default button's click handler. setMax is not repeated, because the ranges set in
     * onCreate still hold.
     */
    void setDefaultOptions() {
        Switch switchTimeLimit = findViewById(R.id.time_limit_sw);
        switchTimeLimit.setChecked((int)tSession.gameOptions[tSession.TIME_LIMIT] > 0);
        SeekBar seekBar = findViewById(R.id.seekbar);
        seekBar.setProgress((Integer)tSession.gameOptions[tSession.TIME_LIMIT] / 30 - 1);
        TextView cooldown = findViewById(R.id.cooldown);
        cooldown.setText(getString(R.string.cooldown, (Integer)tSession.gameOptions[tSession.COOLDOWN]));
        SeekBar seekBarCooldown = findViewById(R.id.seekbar_cooldown);
        seekBarCooldown.setProgress((Integer)tSession.gameOptions[tSession.COOLDOWN] / 5 - 1);
        Switch deputySwitch = findViewById(R.id.deputy_switch);
        deputySwitch.setChecked((boolean)tSession.gameOptions[tSession.HAS_DEPUTY]);
        Switch mafiaChatSwitch = findViewById(R.id.mafia_chat_switch);
        mafiaChatSwitch.setChecked((boolean)tSession.gameOptions[tSession.HAS_MAFIA_CHAT]);
        final TextView mafiaConcentration = findViewById(R.id.mafia_concentration);
        mafiaConcentration.setText(getString(R.string.mafia_concentration, tSession.MAFIA_RATIO, tSession.sUserlist.size(), (int)(tSession.sUserlist.size() * tSession.MAFIA_RATIO)));
        SeekBar seekBarMafiaConcentration = findViewById(R.id.seekbar_mafia_concentration);
        seekBarMafiaConcentration.setProgress((int) Math.round(tSession.MAFIA_RATIO * 20) - 4);
    }
}
