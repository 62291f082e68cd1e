/*
 * Holds one chat line (type, badge, user, text) and either sends its text over player or server
 * streams or shows it in the local chat view. Every send path queues a task on the shared
 * single-thread executor, so writes happen later in queue order, and only mText goes over the
 * wire. Local display goes through post or debug, which turn NUL into '*', and then cook picks a
 * layout and color by mType. Building any Message reads ActivityMain.mActivity, so the activity
 * must be set first.
 */
package galnorix.galnorix;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Message {
    static final int TYPE_SERVICE = 0;
    static final int TYPE_ANONYMOUS = 1;
    static final int TYPE_BROADCAST = 2;
    static final int TYPE_WHISPER = 3;
    static final int TYPE_WHISPER_REBOUND = 4;
    static final int TYPE_MAFIA = 5;
    /**
     * Read at construction, so a null ActivityMain.mActivity makes every constructor throw,
     * because the colors below depend on this context.
     */
    Context mContext = ActivityMain.mActivity.getApplicationContext();


    private final int
            SERVICE_COLOR = ContextCompat.getColor(mContext,R.color.colorService),
            REGULAR_COLOR = ContextCompat.getColor(mContext,R.color.colorRegular),
            ANONYMOUS_COLOR = ContextCompat.getColor(mContext,R.color.colorAnonymous),
            WHISPER_COLOR1 = ContextCompat.getColor(mContext,R.color.colorWhisper1),
            WHISPER_COLOR2 = ContextCompat.getColor(mContext,R.color.colorWhisper2),
            DEBUG_COLOR = ContextCompat.getColor(mContext,R.color.colorDebug),
            MAFIA_COLOR = ContextCompat.getColor(mContext,R.color.colorMafia);


    int mType;
    int mBadge;
    String mUser;
    String mText;
    tConnection mConnection;
    /**
     * Messages go out one at a time, in the order they are sent, on this one thread: writeUTF
     * fills a buffer that the stream shares.
     */
    static final ExecutorService sSender = Executors.newSingleThreadExecutor();

    Message(){}

    Message(int type, int badge, String text){
        mType = type;
        mBadge = badge;
        mText = text;
    }

    Message( int type, String user, String text){
        mType = type;
        mUser = user;
        mText = text;
    }
    Message(String text){
        mType = TYPE_SERVICE;
        mText = text;
    }
    Message(tConnection connection, int type, int badge, String user, String text){
        mConnection = connection;
        mType = type;
        mBadge = badge;
        mUser = user;
        mText = text;
    }

    /**
     * Does nothing when there is no server connection; otherwise the text is queued for the
     * server's output stream.
     */
    void send(){
        if (ActivityMain.serverConnection != null)
        send(ActivityMain.serverConnection.mOutputStream);
    }
    /**
     * A player without a connection or stream is skipped silently, so callers get no sign that
     * nothing was sent.
     */
    void send(final Player player){
        if (player.mConnection != null && player.mConnection.mOutputStream != null)
            send(player.mConnection.mOutputStream);
    }

    /**
     * Returns at once. mText is read when the task runs, not now, so a change to mText before
     * then, such as post's NUL replacement, changes what is sent. Write failures are only printed
     * and never reach the caller.
     */
    void send(final DataOutputStream dos){


        sSender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // writeUTF writes a two-byte length before the modified UTF-8 bytes, so a text
                    // whose encoding exceeds 65535 bytes fails with UTFDataFormatException and
                    // lands in the catch.
                    dos.writeUTF(mText);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    void sendMafia(){

        sSender.execute(new Runnable() {
            @Override
            public void run() {
                // Each badge in tGame.mMafiaBadges indexes tSession.sPlayers directly; the try
                // sits inside the loop, so one failed write does not stop the rest.
                for (int b:tGame.mMafiaBadges)
                    try {
                        tSession.sPlayers.get(b).mConnection.mOutputStream.writeUTF(mText);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        });

    }

    void sendAll() {

        sSender.execute(new Runnable() {
            @Override
            public void run() {

                // Each player is tried in turn: a missing connection posts a local service note
                // and moves on, and an IOException is printed without ending the loop.
                for (Player p : tSession.sPlayers)
                    try {
                        if (p.mConnection != null)
                            p.mConnection.mOutputStream.writeUTF(mText);
                        else
                            new Message("Connection is null (sendAll)").post();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    void post(){
        // NUL separates fields in strings such as those from User.tostring, so it is shown as '*';
        // the change stays in mText even when no chat fragment exists.
        mText = mText.replace("\0","*");
        if (ActivityMain.chatFragment != null) {
            ((Chat) ActivityMain.chatFragment).append(cook());
        }
    }
    void postAndToast(){
        post();
        // The toast is skipped while tab 1 is selected and is built on the handler's thread; it
        // shows the plain mText, not the colored line.
        if (ActivityMain.mActivity!=null && ActivityMain.mActivity.mTabs.getSelectedTabPosition() !=1)
            ActivityMain.sHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ActivityMain.mActivity, mText, Toast.LENGTH_SHORT).show();
                }
            });
    }

    SpannableString cook(){
        String outputText;
        SpannableString outputString;
        int length;
        switch (mType){
            case Message.TYPE_SERVICE:
                outputText = mText+"\n";
                length = outputText.length();
                outputString = new SpannableString(outputText);
                outputString.setSpan(new ForegroundColorSpan(SERVICE_COLOR), 0,length, 0);
                return outputString;

            case Message.TYPE_BROADCAST:
                // For broadcasts mUser holds a numeric index into tSession.sUserlist and is
                // overwritten with that user's name, e.g. "2" becomes the name at index 2, giving
                // "name: text". cook must therefore run once per broadcast message, since a second
                // pass would parse the name as a number. An empty mUser is kept, giving ": text".
                if (!mUser.isEmpty())mUser = tSession.sUserlist.get(Integer.valueOf(mUser)).mUsername;
                outputText = mUser+": "+mText+"\n";
                length = outputText.length();
                outputString = new SpannableString(outputText);
                outputString.setSpan(new ForegroundColorSpan(REGULAR_COLOR), 0,length, 0);
                return outputString;

            case Message.TYPE_ANONYMOUS:
                outputText = mText+"\n";
                length = outputText.length();
                outputString = new SpannableString(outputText);
                outputString.setSpan(new ForegroundColorSpan(ANONYMOUS_COLOR), 0,length, 0);
                return outputString;

            case Message.TYPE_WHISPER:
                // The header is the whisper resource formatted with mUser, drawn in one whisper
                // color on a background of the other.
                outputText = mContext.getString(R.string.whisper, mUser);
                length = outputText.length();
                SpannableStringBuilder builder =
                        new SpannableStringBuilder(outputText);
                builder.setSpan(new ForegroundColorSpan(WHISPER_COLOR2), 0,length, 0);
                builder.setSpan(new BackgroundColorSpan(WHISPER_COLOR1), 0, length, 0);

                // Append the message text without the whisper highlight
                outputText = " "+mText+"\n";
                builder.append(outputText);

                return SpannableString.valueOf(builder);

            case Message.TYPE_WHISPER_REBOUND:
                outputText = ActivityMain.mActivity.getString(R.string.you_whisper, mUser,mText)+"\n";
                length = outputText.length();
                SpannableStringBuilder rebound = new SpannableStringBuilder(outputText);
                rebound.setSpan(new ForegroundColorSpan(WHISPER_COLOR2), 0, length, 0);
                return SpannableString.valueOf(rebound);

            case Message.TYPE_MAFIA:
                // Unlike broadcasts, mafia lines use mUser as given, with no index lookup.
                outputText = mUser+": "+mText+"\n";
                length = outputText.length();
                outputString = new SpannableString(outputText);
                outputString.setSpan(new ForegroundColorSpan(MAFIA_COLOR), 0,length, 0);
                return outputString;

            default:
                outputText = mText+"\n";
                length = outputText.length();
                outputString = new SpannableString(outputText);
                outputString.setSpan(new ForegroundColorSpan(REGULAR_COLOR), 0,length, 0);
                return outputString;
        }

    }

    void debug(){
        // Both checks run before mText is touched, so a skipped debug call leaves the text
        // unchanged.
        if (!ActivityMain.doDebug)return;
        if (ActivityMain.chatFragment == null)return;
        mText = mText.replace("\0","*");
        String outputText = mText+"\n";
        // Spans cover only mText, so the trailing newline carries no debug colors.
        int length = mText.length();
        SpannableString outputString = new SpannableString(outputText);
        outputString.setSpan(new ForegroundColorSpan(DEBUG_COLOR), 0, length, 0);
        outputString.setSpan(new BackgroundColorSpan(REGULAR_COLOR), 0, length, 0);
        ((Chat) ActivityMain.chatFragment).append(outputString);
    }
}
