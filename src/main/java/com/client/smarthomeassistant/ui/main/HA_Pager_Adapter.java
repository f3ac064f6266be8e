/*
 * Holds the pages in memory and hands them to FragmentPagerAdapter by index. addFragment and
 * removeFragment change the lists by position; the caller then calls notifyDataSetChanged, after
 * which getItemPosition tells the pager which existing fragments stay and where. destroyItem takes
 * a fragment out of its manager entirely instead of leaving it detached. updateFragmentItems
 * forwards a state change event to one page.
 */
package com.client.smarthomeassistant.ui.main;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.client.smarthomeassistant.MainActivity;
import com.client.smarthomeassistant.services.EventResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over two parallel lists. The fragment and title at one index belong together, so
 * every add or remove must change both lists.
 */
public class HA_Pager_Adapter extends FragmentPagerAdapter {
    private final List<Fragment> mFragmentList = new ArrayList<>();
    private final List<String> mFragmentTitleList = new ArrayList<>();

    public HA_Pager_Adapter(FragmentManager fm) {
        // Only the visible page is moved to the resumed state.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // After the base class detaches the fragment, it is also removed from its manager at once.
        Fragment hfr = (Fragment) object;

        FragmentManager manager = hfr.getParentFragmentManager();

        // Example: after the last of three pages is removed, the pager destroys position 2 while
        // getCount() is 2, and 2 <= 2 still removes it.
        if (position <= getCount()) {
            MainActivity.Show_Debug("Destroy Item","Position ["+ position + "]-["+getCount()+"]");

            FragmentTransaction trans = manager.beginTransaction();
            trans.remove(hfr);
            // commitNow applies the removal before returning, so the fragment is gone from the
            // manager before the pager goes on.
            trans.commitNow();
        }else{
            MainActivity.Show_Debug("Destroy Item","Overload.... count");
        }
    }

    @Override
    public int getItemPosition(Object object){
    // A fragment whose name matches no page is dropped on the next notifyDataSetChanged.
    int position = POSITION_NONE;
    // Any object that is not an HA_Lovelace_Fragment throws ClassCastException here, as does any
    // page in the loop below.
    HA_Lovelace_Fragment tile = (HA_Lovelace_Fragment) object;

    for(int i=0; i < this.getCount(); i++) {
        HA_Lovelace_Fragment hfr = (HA_Lovelace_Fragment) this.  mFragmentList.get(i);
        if(hfr != null && hfr.Fragment_Name != null &&  hfr.Fragment_Name.equals(tile.Fragment_Name)){
            // The name match only gates this lookup. indexOf then compares objects; a fragment that
            // was replaced by another of the same name is not found and is dropped.
            position = mFragmentList.indexOf(object);
            return position < 0 ? POSITION_NONE : position;
        }
    }

   return position;
    }

    public void addFragment(Fragment fragment, String title, int my_position) {
        // Inserting shifts later pages up one; my_position may be at most the current count.
        mFragmentList.add(my_position, fragment);
        mFragmentTitleList.add(my_position, title);
    }

    public void removeFragment(int position) {
        // Positions at or past the end are ignored.
        if(position < this.getCount()) {
            mFragmentList.remove(position);
            mFragmentTitleList.remove(position);
        }
    }

    public void updateFragmentItems(int position, EventResponse.Event newEvent){
        // Every page is assumed to be an HA_Lovelace_Fragment.
        HA_Lovelace_Fragment hfm = (HA_Lovelace_Fragment) mFragmentList.get(position);

        // get throws for a position out of range before the null check is reached.
        if(hfm!=null)   hfm.UpdateFragmentItems(newEvent);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragmentTitleList.get(position);
    }
}
