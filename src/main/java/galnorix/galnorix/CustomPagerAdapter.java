/*
 * Supplies the pages of a view pager: position 0 a new UserList, position 1 a new Chat, each also
 * stored in ActivityMain so other code can reach the current instance.
 */
package galnorix.galnorix;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

class CustomPagerAdapter extends FragmentPagerAdapter {

    private Context mContext;
    private CharSequence[] mTitles;
    /**
     * Only the first two titles are reachable because the count stays 2; getItem returns null for
     * any other position.
     */
    private int mCount = 2;

    CustomPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;
        mTitles = new CharSequence[]{mContext.getString(R.string.userlist), mContext.getString(R.string.chat), "testChat", "test2"};
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public Fragment getItem(int position) {
        try {
            switch (position) {
                case 0:
                    return ActivityMain.userFragment = new UserList();
                case 1:
                    return ActivityMain.chatFragment = new Chat();
            }
        } catch (Exception e) {
            new Message(e.toString()).debug();
        }
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles[position];
    }
}
