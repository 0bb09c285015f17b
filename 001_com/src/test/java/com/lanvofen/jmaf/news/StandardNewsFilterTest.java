/*
 * Checks StandardNewsFilter value lists per attribute. Repeated values merge in first-seen order,
 * and removal leaves an empty array. Attributes that take a single value refuse a second value,
 * whether it comes in the same call or later. The collection id defaults to 0, times are written
 * as seconds in toString, and a clone keeps its own lists.
 */
package com.lanvofen.jmaf.news;

import com.lanvofen.jmaf.util.DateTime;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class StandardNewsFilterTest {

    @Test
    public void repeatedValuesCollapseAndRemovalClears() {
        StandardNewsFilter filter = new StandardNewsFilter();
        // The two calls add up rather than replace, and a repeat keeps only its first position:
        // DJ, RT, DJ then RT, AP give DJ, RT, AP.
        filter.setValues(StandardNewsAttributes.serviceAttribute, new Object[] { "DJ", "RT", "DJ" });
        filter.setValues(StandardNewsAttributes.serviceAttribute, new Object[] { "RT", "AP" });
        assertArrayEquals(new Object[] { "DJ", "RT", "AP" }, filter.getValues(StandardNewsAttributes.serviceAttribute));

        filter.removeValues(StandardNewsAttributes.serviceAttribute);
        // After removal the attribute reads as an empty array, not null.
        assertEquals(0, filter.getValues(StandardNewsAttributes.serviceAttribute).length);
    }

    @Test
    public void aUniqueAttributeTakesOneValueOnlyOnce() {
        StandardNewsFilter filter = new StandardNewsFilter();
        try {
            // A unique attribute refuses two values in a single call.
            filter.setValues(StandardNewsAttributes.storyNumAttribute, new Object[] { 1L, 2L });
            fail("two values for a unique attribute");
        } catch (NewsException expected) {
        }
        filter.setValues(StandardNewsAttributes.collectionIdAttribute, new Object[] { 42L });
        assertEquals(42L, filter.getCollectionID());
        try {
            // The second call is refused because the attribute already holds 42.
            filter.setValues(StandardNewsAttributes.collectionIdAttribute, new Object[] { 43L });
            fail("a unique attribute already set");
        } catch (NewsException expected) {
        }
    }

    @Test
    public void aFilterOfNoCollectionHasCollectionIdZero() {
        assertEquals(0L, new StandardNewsFilter().getCollectionID());
    }

    @Test
    public void timesAreWrittenAsSecondsSince1970() {
        StandardNewsFilter filter = new StandardNewsFilter();
        // One day plus 30 seconds after the start of 1970 is 86400 + 30 = 86430 seconds.
        filter.setValues(StandardNewsAttributes.beginTimeAttribute, new Object[] { new DateTime(1970, 1, 2, 0, 0, 30) });
        // An empty value list leaves the category out, so the text holds the begin time only.
        filter.setValues(StandardNewsAttributes.categoryAttribute, new Object[0]);
        assertEquals("[BTM=86430]", filter.toString());
    }

    @Test
    public void valuesAddedToACloneLeaveTheOriginalAlone() {
        StandardNewsFilter filter = new StandardNewsFilter();
        filter.setValues(StandardNewsAttributes.serviceAttribute, new Object[] { "DJ" });
        StandardNewsFilter copy = (StandardNewsFilter) filter.clone();
        // Adding to the copy must not show in the original, so the clone's value lists are
        // separate from the original's.
        copy.setValues(StandardNewsAttributes.serviceAttribute, new Object[] { "RT" });
        assertArrayEquals(new Object[] { "DJ", "RT" }, copy.getValues(StandardNewsAttributes.serviceAttribute));
        assertArrayEquals(new Object[] { "DJ" }, filter.getValues(StandardNewsAttributes.serviceAttribute));
    }
}
