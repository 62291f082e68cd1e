/*
 * Shows the chat log and, while ActivityMain.isOnline is set, an input panel with a text field, a
 * send button and an addressee spinner. Incoming text goes through append, which adds it to the
 * shared sChat buffer and, when a view exists, to the TextView on the handler thread. Each new
 * view replays sChat, so the history survives the fragment being recreated. updateSpinner fills
 * the spinner from the game options and the user list, the selection listener turns a choice into
 * mSelectedAddressee, and send picks the message command from that value.
 */
package galnorix.galnorix;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class Chat extends Fragment {

    /**
     * Static so the log outlives any single fragment instance; onCreateView appends it to each new
     * TextView and clear replaces it with a new buffer.
     */
    static SpannableStringBuilder sChat = new SpannableStringBuilder();

    /**
     * Read from ActivityMain.mActivity when the class is first loaded, so the activity must
     * already be set by then; the selection listener compares spinner labels against these to
     * recognise a fixed option.
     */
    static final String toAll = ActivityMain.mActivity.getString(R.string.to_all);
    static final String anonymously = ActivityMain.mActivity.getString(R.string.anonymously);
    static final String mafiaChat = ActivityMain.mActivity.getString(R.string.mafia_chat);

    TextView mTv;
    ScrollView mScrollView;
    private Spinner mSpinner;
    ArrayAdapter<String> mAdapter;
    ArrayList<String> mChaters;
    ArrayList<Integer> mChaterBadges;
    /**
     * Number of fixed options at the head of mChaters; entries from this index on are users whose
     * badges sit in mChaterBadges at position minus addOptions.
     */
    int addOptions;
    /**
     * Addressee code used by send: -3 mafia chat, -2 to all, -1 anonymous, 0 or more the badge of
     * the whisper target. It starts as anonymous.
     */
    private int mSelectedAddressee = -1;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.chat1, container, false);

        mScrollView = v.findViewById(R.id.chat_scroll);
        mScrollView.setVerticalScrollBarEnabled(false);
        scrollDown();
        mTv = v.findViewById(R.id.chat_tv);
        mTv.append(sChat);

        // The view returned is then the layout that received the panel rather than the inflated
        // root.
        if (ActivityMain.isOnline)
            v = chatWithPanel(v.findViewById(R.id.chat_relative_layout));
        return v;
    }

    /**
     * Synchronized so concurrent callers extend sChat one at a time. The TextView update and the
     * scroll are posted to ActivityMain.sHandler, while sChat is appended directly, so text
     * arriving before any view exists is still replayed later.
     */
    synchronized void append(final SpannableString string) {
        if (mTv != null)
            ActivityMain.sHandler.post(new Runnable() {
                              @Override
                              public void run() {
                                  mTv.append(string);
                                  scrollDown();
                              }
                          }
            );
        sChat.append(string);
    }

    /**
     * Delayed by 100 ms so the scroll runs after the appended text is laid out; it does nothing
     * before onCreateView has found the scroll view.
     */
    void scrollDown() {
        if (mScrollView != null)
            ActivityMain.sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }, 100);
    }

    /**
     * Adds the panel to the chat layout currently in the activity, if there is one; any exception
     * while building it is logged as a debug message instead of propagating.
     */
    void chatWithPanel() {
        RelativeLayout relativeLayout = ActivityMain.mActivity.findViewById(R.id.chat_relative_layout);
        if (relativeLayout != null)
            try {
                chatWithPanel(relativeLayout);
            } catch (Exception e) {
                new Message("Chat with panel: " + e.toString()).debug();
            }
    }

    /**
     * Inflates the panel and the send button into the given layout, wires the text field and the
     * button to send, then fills the spinner. Each call adds two more children to the layout,
     * which hidePanel removes.
     */
    View chatWithPanel(final RelativeLayout relativeLayout) {
        Animation roll_in = AnimationUtils.loadAnimation(ActivityMain.mActivity.getApplicationContext(),
                R.anim.roll_in);
        Animation fade_in = AnimationUtils.loadAnimation(ActivityMain.mActivity.getApplicationContext(),
                R.anim.fade_in);

        LayoutInflater inflater = getLayoutInflater();
        View toAdd = inflater.inflate(R.layout.chat_panel, relativeLayout, false);
        toAdd.startAnimation(roll_in);
        relativeLayout.addView(toAdd);

        final EditText et = relativeLayout.findViewById(R.id.message_field);
        et.setSelected(false);
        et.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key release sends, so one Enter press sends once rather than on both
                // down and up.
                if (keyCode == KeyEvent.KEYCODE_ENTER &&
                        event.getAction() == KeyEvent.ACTION_UP) {
                    send(et.getText().toString());
                    et.setText("");
                    return true;
                }
                return false;
            }
        });
        et.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // wait for the keyboard to show before scrolling
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        scrollDown();
                    }
                }).start();
            }
        });

        final View fab = inflater.inflate(R.layout.fab, relativeLayout, false);
        ((FloatingActionButton) fab).setImageResource(R.mipmap.ic_send);
        fab.setBackgroundColor(ContextCompat.getColor(ActivityMain.mActivity.getApplicationContext(), R.color.colorService));
        fab.startAnimation(fade_in);
        relativeLayout.addView(fab);

        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager inputMethodManager = (InputMethodManager)
                        ActivityMain.mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

                relativeLayout.requestFocus();
                et.requestFocus();
                // With an empty field the button forces the keyboard open and scrolls after it
                // appears; the send below returns at once for empty text, so such a press only
                // opens the keyboard.
                if (et.getText().toString().isEmpty()) {
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            scrollDown();
                        }
                    }).start();
                }
                send(et.getText().toString());
                et.setText("");
            }
        });

        mSpinner = toAdd.findViewById(R.id.spinner);
        updateSpinner();
        return relativeLayout;
    }

    /**
     * Rebuilds the spinner entries: the enabled fixed options first (mafia chat only for a mafia
     * role), then every user other than this client who is neither sleeping nor inactive. A
     * failure reading the game options is logged and the user entries are still added. Example:
     * chat and anonymous chat on, no mafia chat, users with badges 4 and 7 give entries to all,
     * anonymously, user 4, user 7, with addOptions 2 and mChaterBadges 4 and 7.
     */
    void updateSpinner() {
        if (mSpinner == null) return;
        mChaters = new ArrayList<>();
        addOptions = 0;

        try {
            if ((boolean) tSession.gameOptions[tSession.HAS_CHAT]) {
                mChaters.add(getString(R.string.to_all)); //BROADCAST
                addOptions++;
            }
            if ((boolean) tSession.gameOptions[tSession.HAS_ANON_CHAT]) {
                mChaters.add(getString(R.string.anonymously)); //ANONYMOUS
                addOptions++;
            }
            if ((boolean) tSession.gameOptions[tSession.HAS_MAFIA_CHAT] && ActivityMain.mRole == User.ROLE_MAFIA) {
                mChaters.add(getString(R.string.mafia_chat));
                addOptions++;
            }
        } catch (Exception e) {
            new Message("Spinner: " + e).debug();
        }

        mChaterBadges = new ArrayList<>();
        for (User user :
                tSession.sUserlist)
            if (user.mBadge != ActivityMain.serverConnection.mBadge && user.mState != User.SLEEPING
                    && user.mState != User.INACTIVE) {
                mChaters.add(user.mUsername);
                mChaterBadges.add(user.mBadge);
            }

        // Adapter and listener are replaced on the handler thread, since this method may run off
        // it.
        ActivityMain.sHandler.post(new Runnable() {
            @Override
            public void run() {
                mAdapter = new ArrayAdapter<>(ActivityMain.mActivity, R.layout.spinner_item, mChaters);
                mSpinner.setOnItemSelectedListener(new onItemSelectedListener());
                mSpinner.setAdapter(mAdapter);
            }
        });
    }

    /**
     * Removes the panel and send button that chatWithPanel appended; a layout holding exactly
     * three children is treated as having no panel. Both removals use index 3 because the first
     * one shifts the button down into that slot.
     */
    void hidePanel() {
        final RelativeLayout relativeLayout = ActivityMain.mActivity.findViewById(R.id.chat_relative_layout);
        if (relativeLayout == null || relativeLayout.getChildCount() == 3) return;
        relativeLayout.removeViewAt(3);
        relativeLayout.removeViewAt(3);
    }

    /**
     * Empty text is dropped. Fields are joined with the NUL character, so a whisper to badge 5
     * saying hi becomes 12, NUL, 5, NUL, hi.
     */
    void send(String message) {
        if (message.isEmpty()) return;
        if (mSelectedAddressee == -3)
            new Message(Command.MAFIA_MESSAGE +
                    "\0" + message).send();
        else if (mSelectedAddressee == -2)
            new Message(Command.BROADCAST_MESSAGE +
                    "\0" + message).send();
        else if (mSelectedAddressee == -1)
            new Message(Command.ANONYMOUS_MESSAGE + "\0" + message).send();
        else if (mSelectedAddressee >= 0)
            new Message(Command.WHISPER_MESSAGE + "\0" + mSelectedAddressee + "\0" + message).send();
    }
    /**
     * Starts a new buffer rather than emptying the old one, and blanks the TextView on the handler
     * thread.
     */
    void clear() {
        sChat = new SpannableStringBuilder();
        ActivityMain.sHandler.post(new Runnable() {
            @Override
            public void run() {
                mTv.setText("");
            }
        });
    }

    /**
     * Turns a spinner position into mSelectedAddressee: positions at or past addOptions take the
     * matching badge, earlier ones are matched by label text. With addOptions 2, position 3 gives
     * mChaterBadges.get(1).
     */
    public class onItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (mChaters.size() > addOptions && position > addOptions - 1)
                mSelectedAddressee = mChaterBadges.get(position - addOptions);
            else if (mChaters.get(position).equals(mafiaChat)) mSelectedAddressee = -3;
            else if (mChaters.get(position).equals(toAll)) mSelectedAddressee = -2;
            else if (mChaters.get(position).equals(anonymously)) mSelectedAddressee = -1;
            new Message("selected: " + mSelectedAddressee).debug();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            //not used
        }
    }
}
