package app.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

/**
 * Pages fragments added with their tab titles; refresh() drops them before a new search fills a
 * new adapter.
 */
public class SearchPagerAdapter extends FragmentPagerAdapter
{
    public FragmentManager fragmentManager;
    /**
     * fragments and titles are parallel lists: index i holds a page and its tab title, and
     * addFragment keeps them in step.
     */
    public ArrayList<Fragment> fragments = new ArrayList<>();
    public ArrayList<String> titles = new ArrayList<>();

    public SearchPagerAdapter(@NonNull FragmentManager fragmentManager, int behavior)
    {
        super(fragmentManager, behavior);
        this.fragmentManager = fragmentManager;
    }

    public void addFragment(Fragment fragment, String title)
    {
        fragments.add(fragment);
        titles.add(title);
    }

    /**
     * The pager keeps its pages in the fragment manager under tags made from their positions, so
     * the old pages are removed there; otherwise a new adapter would get them back.
     */
    public void refresh()
    {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for(Fragment fragment : fragments) {
            transaction.remove(fragment);
        }
        // The commit runs now, so the removal is done before the lists are cleared. State loss is
        // allowed, so this does not throw after the state has been saved.
        transaction.commitNowAllowingStateLoss();

        fragments.clear();
        titles.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Fragment getItem(int position)
    {
        return fragments.get(position);
    }

    @Override
    public int getCount()
    {
        return fragments.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object)
    {
        // Pages still in the list keep their place. Anything else, such as a page dropped by
        // refresh, reports POSITION_NONE so the pager removes it.
        return fragments.contains(object) ? POSITION_UNCHANGED : POSITION_NONE;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position)
    {
        return titles.get(position);
    }
}
