package com.velbenor.velocity.enums;

import com.velbenor.velocity.R;
import com.velbenor.velocity.fragments.FragmentAroundMe;
import com.velbenor.velocity.fragments.FragmentFavoriteStations;
import com.velbenor.velocity.fragments.FragmentMap;

/**
 * Define the different tab used in the station activity
 */
public enum TabStationsActivityEnum {
    /**
     * The declaration order sets ordinal() and the order returned by values().
     */
    TAB_MAP(R.string.title_tab_map, FragmentMap.class),
    TAB_FAVORITE(R.string.title_tab_favorite, FragmentFavoriteStations.class),
    TAB_AROUND_ME(R.string.title_tab_around_me, FragmentAroundMe.class);

    /**
     * The title resource Id attached to the tab
     */
    private int mTitleResIs;

    /**
     * The class which define the tab behaviour
     */
    private Class mClassName;

    /**
     * Constructor of the enum
     * @param titleResIs The title resource Id attached to the tab
     * @param className the class which define the tab behaviour
     */
    private TabStationsActivityEnum(int titleResIs, Class className) {
        // The raw Class type lets any class be passed here; nothing at compile time limits it to
        // Fragment subclasses.
        mTitleResIs = titleResIs;
        mClassName = className;
    }

    /**
     * Getter of the fragment class represented by this enum
     * @return the class
     */
    public Class getClassName() {
        return mClassName;
    }

    /**
     * Getter of the title resource Id
     * @return the title resource id
     */
    public int getTitleResIs() {
        return mTitleResIs;
    }
}
