/*
 * Drives the news table model through fake news and session objects built as dynamic proxies.
 * setUp installs a session whose getFacet returns a fake news session, which keeps a clone of each
 * filter passed to createNewsCollectionFor and hands back a collection that answers nothing. Each
 * test either applies a filter mode and reads the recorded criteria through sent, or feeds
 * NewsUpdate batches to onUpdate and reads the rows back. The model is resumed in setUp before any
 * test applies a filter.
 */
package com.lanvofen.livecharts.newnews;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.lanvofen.jmaf.news.NewsAttribute;
import com.lanvofen.jmaf.news.NewsCollection;
import com.lanvofen.jmaf.news.NewsSession;
import com.lanvofen.jmaf.news.NewsStory;
import com.lanvofen.jmaf.news.NewsUpdate;
import com.lanvofen.jmaf.news.SearchString;
import com.lanvofen.jmaf.news.StandardNewsAttributes;
import com.lanvofen.jmaf.news.StandardNewsFields;
import com.lanvofen.jmaf.news.StandardNewsFilter;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.runtime.LiveChartState;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The news pad's filter modes: each sends its criteria to the news server when the table
 * reloads, and the table holds the stories of the collection the server returns as they are
 * added, changed and removed.
 */
public class NewsFilterModesTest {

    /**
     * Clone of the filter from the latest createNewsCollectionFor call; it stays null until the
     * model asks for a collection.
     */
    private StandardNewsFilter requested;
    private NewsTableModel model;

    /**
     * The handler answers every interface method, including hashCode and equals. Returning null
     * for a primitive result throws when it is unboxed, which is why story answers those two
     * methods itself.
     */
    private static <T> T fake(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, handler));
    }

    @Before
    public void setUp() {
        // Every collection method returns null, so rows reach the model only through onUpdate.
        NewsCollection collection = fake(NewsCollection.class, (p, m, a) -> null);
        // Only createNewsCollectionFor is intercepted, and a[0] is the filter it was given.
        NewsSession news = fake(NewsSession.class, (p, m, a) -> {
            if ("createNewsCollectionFor".equals(m.getName())) {
                requested = (StandardNewsFilter) ((StandardNewsFilter) a[0]).clone();
                return collection;
            }
            return null;
        });
        // getFacet returns the news session whatever facet is asked for.
        Session session = fake(Session.class, (p, m, a) -> "getFacet".equals(m.getName()) ? news : null);
        // The session is set on a fresh application state with no pad container before the model
        // is built.
        LiveChartState.create(null).setSession(session);
        model = new NewsTableModel(new NewsProperties());
        model.resume();
    }

    /**
     * Values of one attribute in the last recorded filter; the category checks expect an empty
     * array for an attribute the mode leaves unset.
     */
    private Object[] sent(NewsAttribute attribute) {
        return requested.getValues(attribute);
    }

    /**
     * Answers getValue from a map of id, headline and time. The minute is the only part of the
     * time that varies, so rows order by it.
     */
    private static NewsStory story(long id, String headline, int minute) {
        Map<Object, Object> values = new HashMap<>();
        values.put(StandardNewsFields.newsIdField, Long.valueOf(id));
        values.put(StandardNewsFields.headlineField, headline);
        values.put(StandardNewsFields.timeField, new DateTime(2024, 3, 15, 10, minute, 0));
        return fake(NewsStory.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getValue": return values.get(a[0]);
                // Returning the proxy itself keeps the stored story identical to the one passed
                // in, which assertSame depends on.
                case "clone": return p;
                // Identity hash and equality mean two stories with the same id are unequal
                // objects, so the removal below can only match by id.
                case "hashCode": return System.identityHashCode(p);
                case "equals": return p == a[0];
                default: return null;
            }
        });
    }

    @Test
    public void allNewsAsksForTheDefaultNumberOfStories() {
        // All news sends only the story count and no category.
        new AllNewsFilterInfo().applyFilter(model);
        assertArrayEquals(new Object[] {Long.valueOf(NewsTableModel.defaultNewsCount)},
            sent(StandardNewsAttributes.numberOfStoriesAttribute));
        assertEquals(0, sent(StandardNewsAttributes.categoryAttribute).length);
    }

    @Test
    public void topStoriesIsTheRnCategory() {
        new TopStoriesFilterInfo().applyFilter(model);
        assertArrayEquals(new Object[] {"RN"}, sent(StandardNewsAttributes.categoryAttribute));
    }

    @Test
    public void customFilterSendsEachCriterionAndScalesTheStoryCount() {
        CustomNewsFilterInfo custom = new CustomNewsFilterInfo();
        custom.service = "DJ";
        custom.categories = "A,B,C,D";
        // The spaces around the keyword are gone in the expected SearchString, so the filter sends
        // the trimmed text.
        custom.keyword = " rate cut ";
        StringBuilder symbols = new StringBuilder();
        // Builds "S0,S1,…,S19".
        for (int i = 0; i < 20; i++)
            symbols.append(i > 0 ? "," : "").append("S").append(i);
        custom.symbols = symbols.toString();
        custom.applyFilter(model);

        assertArrayEquals(new Object[] {"DJ"}, sent(StandardNewsAttributes.serviceAttribute));
        assertArrayEquals(new Object[] {"A,B,C,D"}, sent(StandardNewsAttributes.categoryAttribute));
        assertEquals(new SearchString("rate cut").toString(), sent(StandardNewsAttributes.searchStringAttribute)[0].toString());
        assertEquals(20, sent(StandardNewsAttributes.symbolAttribute).length);
        // 20 symbols in 4 categories: 3000 / 80 stories each, raised to the minimum of 50.
        assertArrayEquals(new Object[] {Long.valueOf(50)}, sent(StandardNewsAttributes.numberOfStoriesAttribute));

        // Changing modes starts from blank criteria.
        new TopStoriesFilterInfo().applyFilter(model);
        assertEquals(0, sent(StandardNewsAttributes.symbolAttribute).length);
    }

    @Test
    public void customFilterAsksForTheChosenNumberOfHeadlines() {
        CustomNewsFilterInfo custom = new CustomNewsFilterInfo();
        // A chosen count of 20 is sent unchanged, although the scaled count in the previous test
        // is raised to 50.
        custom.setValues(null, "A", 0, null, null, null, null, null, "IBM", null, 20, false, null, null);
        custom.applyFilter(model);
        assertArrayEquals(new Object[] {Long.valueOf(20)}, sent(StandardNewsAttributes.numberOfStoriesAttribute));
    }

    @Test
    public void resumeAfterSuspendReloadsTheNews() {
        new AllNewsFilterInfo().applyFilter(model);
        // requested is cleared after suspend, so a non-null value after resume shows that resume
        // issued a new request.
        model.suspend();
        requested = null;
        model.resume();
        assertNotNull(requested);
    }

    @Test
    public void tableFollowsTheStoriesOfTheCollection() {
        new AllNewsFilterInfo().applyFilter(model);
        NewsStory early = story(1, "Bonds rally", 1);
        NewsStory late = story(2, "Apples up", 5);
        NewsStory middle = story(3, "Corn steady", 3);
        // Stories are added out of time order (minutes 1, 5, 3) to show that the table orders them
        // itself.
        NewsUpdate added = new NewsUpdate();
        added.addUpdate(early, 0);
        added.addUpdate(late, 0);
        added.addUpdate(middle, 0);
        model.onUpdate(null, added);
        // Newest first.
        assertEquals(3, model.getRowCount());
        // Minutes 5, 3, 1.
        assertSame(late, model.getStory(0));
        assertSame(middle, model.getStory(1));
        assertSame(early, model.getStory(2));

        // With false the headlines come from A to Z: Apples, Bonds, Corn.
        model.sortBy(StandardNewsFields.headlineField, false);
        assertSame(late, model.getStory(0));
        assertSame(early, model.getStory(1));
        assertSame(middle, model.getStory(2));

        // A removal names the story by its id, even through another copy.
        NewsUpdate removed = new NewsUpdate();
        // A new proxy with id 1; it is not equal to the stored one because equals is identity.
        removed.addUpdate(story(1, "Bonds rally", 1), 3);
        model.onUpdate(null, removed);
        assertEquals(2, model.getRowCount());
        // Removing Bonds leaves Apples and Corn, and the headline order still holds.
        assertSame(middle, model.getStory(1));

        // Reloading for another mode empties the table.
        new TopStoriesFilterInfo().applyFilter(model);
        assertEquals(0, model.getRowCount());
    }
}
