/*
 * SectionIndexer built on two parallel arrays: section titles and the item count of each section.
 * Positions are summed from the counts on every call, so changes the caller makes later to the
 * shared counts array take effect at once.
 */
package com.zenleria.bogo828.view;

import android.widget.SectionIndexer;

/**
 * 分区索引：counts 由调用方在加载数据后修改，所以每次调用时现算
 */
public class MySectionIndexer implements SectionIndexer {

    private final String[] mSections;
    private final int[] mCounts;

    public MySectionIndexer(String[] sections, int[] counts) {
        mSections = sections;
        mCounts = counts;
    }

    @Override
    public Object[] getSections() {
        return mSections;
    }

    @Override
    public int getPositionForSection(int section) {
        if (section < 0 || section >= mSections.length) {
            return -1;
        }
        int position = 0;
        // Adds up the counts of all earlier sections; with counts {2,3,1}, section 2 starts at
        // position 5.
        for (int i = 0; i < section; i++) {
            position += mCounts[i];
        }
        return position;
    }

    @Override
    public int getSectionForPosition(int position) {
        int end = 0;
        for (int i = 0; i < mCounts.length; i++) {
            end += mCounts[i];
            // Negative positions, or positions past the total, give -1; with counts {2,3,1},
            // position 4 falls in section 1.
            if (position >= 0 && position < end) {
                return i;
            }
        }
        return -1;
    }
}
