/*
 * Shows a scrolling ticker of news headlines taken from the session's news facet and opens the
 * full story when the user asks for it. startNews resets the query filter, lets the active ticker
 * filter fill it and opens a fresh news collection. A StartingNewsTask gathers the first stories
 * on a 500 ms timer and appends them in time order. After that, onUpdate appends each new story
 * directly. Headlines are deduplicated through seenHeadlines, which onUpdate, the starting task
 * and NewsItem finalizers share, and headlineGeneration keeps items made before a clear from
 * touching it. setProperties and getProperties carry the display and filter settings in and out
 * under the same keys.
 */
package com.lanvofen.livecharts.ticker.news;

import com.lanvofen.jmaf.news.NewsAttribute;
import com.lanvofen.jmaf.news.NewsCollection;
import com.lanvofen.jmaf.news.NewsCollectionObserver;
import com.lanvofen.jmaf.news.NewsField;
import com.lanvofen.jmaf.news.NewsSession;
import com.lanvofen.jmaf.news.NewsStory;
import com.lanvofen.jmaf.news.NewsUpdate;
import com.lanvofen.jmaf.news.StandardNewsAttributes;
import com.lanvofen.jmaf.news.StandardNewsFields;
import com.lanvofen.jmaf.news.StandardNewsFilter;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.applets.MonsoonApplet;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.newnews.NamedCustomNewsFilterInfo;
import com.lanvofen.livecharts.newnews.NewsStoryFrameContainer;
import com.lanvofen.livecharts.newnews.NewsUtils;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.ticker.CompositeTickerItem;
import com.lanvofen.livecharts.ticker.SeparatorItem;
import com.lanvofen.livecharts.ticker.TextTickerItem;
import com.lanvofen.livecharts.ticker.TickerItem;
import com.lanvofen.livecharts.ticker.TickerPanel;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Command;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.SynchronizedTimerListener;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public class NewsTickerPanel extends TickerPanel implements NewsCollectionObserver
{
	private static final Logger logger = Logger.getLogger(NewsTickerPanel.class);
	private static final LanguageManager languageManager = LanguageManager.getInstance();

	private NewsTicker ticker;
	private NewsTickerProperties properties;
	/**
	 * Must be non-null before startNews runs, because startNews calls applyFilter on it without a
	 * check; setFilterProperties sets it to the all-news filter when no filter key is present.
	 */
	private NewsTickerFilter activeFilter;
	private NewsTickerFilter allNewsFilter;
	private NewsTickerFilter customNewsFilter;
	/**
	 * setActiveTickerFilter picks one of these two as the panel's separator: the plain one for all
	 * news, the filter one for any other filter.
	 */
	private SeparatorItem separatorItem = new SeparatorItem(this);
	private SeparatorItem filterSeparatorItem = new FilterSeparatorItem(this);
	/**
	 * Holds the formatted headline of every item shown or waiting in the starting task. Compound
	 * steps lock on the set itself, so clearNewsItems and finalize stay consistent with each
	 * other.
	 */
	private Set seenHeadlines = Collections.synchronizedSet(new HashSet());
	/**
	 * Raised by one on every clearNewsItems; each NewsItem keeps the value it saw when it was
	 * built.
	 */
	private volatile int headlineGeneration = 0;

	private NewsSession session;
	/**
	 * setFilterAttribute and setFilterAttributes fill this query, and registerAttributes empties
	 * it again before each start.
	 */
	private StandardNewsFilter newsFilter
	= new StandardNewsFilter(new NewsAttribute[] {
			StandardNewsAttributes.numberOfStoriesAttribute, StandardNewsAttributes.symbolAttribute,
			StandardNewsAttributes.serviceAttribute, StandardNewsAttributes.categoryAttribute,
			StandardNewsAttributes.fsnAttribute, StandardNewsAttributes.searchStringAttribute,
			StandardNewsAttributes.collectionIdAttribute});
	private NewsCollection collection;
	private NewsStoryFrameContainer storyFrameContainer
	= new NewsStoryFrameContainer(this);

	/**
	 * Non-null only while the first batch is being collected; while it is set, onUpdate hands new
	 * stories to it instead of appending them.
	 */
	private StartingNewsTask startingTask;

	public NewsTickerPanel(NewsTicker ticker)
	{
		super(1);
		this.ticker = ticker;
		properties = new NewsTickerProperties();
		// Replaced with an EmptyNewsItem so startNews and the starting task can cast it to
		// TextTickerItem and switch its text between the waiting and no-news messages.
		emptyItem = new EmptyNewsItem();

		this.setMaxItems(50);
		this.setSeparatorColor(Color.DARK_GRAY);
		this.setBackground(Color.WHITE);
		this.setBackground2(Color.GRAY);
		this.setFont(new Font("Tahoma", Font.PLAIN, 12));
		this.setHorisontalPadding(5);

		// The session must offer a NewsSession facet; startNews uses it without a null check.
		session = (NewsSession)LiveChartState.getInstance().getSession().getFacet(NewsSession.class);
		allNewsFilter = new AllNewsTickerFilter(this);
		customNewsFilter = new CustomNewsTickerFilter(this);
		registerAttributes();
	}

	@Override
	protected final JPopupMenu createPopupMenu(final TickerItem item, Point clickPoint)
	{
		LCPopupMenu menu = new LCPopupMenu();

		// "View story" appears only when the click hit a news item.
		if (item instanceof NewsItem)
		{
			menu.addMenuItem(languageManager.getText("comp.newsticker.viewstory"),
					null, -1, new Command()
			{
				public final void execute()
				{
					((NewsItem)item).viewStory();
				}
			});
		}

		// Built-in filters are radio items checked by identity with activeFilter.
		menu.addSubmenu("filter", languageManager.getText("comp.newsticker.filter"), (Icon)null);
		addFilterMenuItem(menu, allNewsFilter);
		addFilterMenuItem(menu, customNewsFilter);
		if (item != null && item == historyItem)
		{
			menu.addSeparator();
			final List items = historyItem.getItems();
			int size = items.size();
			// n counts the entries at even indices. With 24 items, n = 12, so the list is full and
			// all 12 are shown. With 30 items, n = 15, so the list stops at index 18 after 10
			// entries, and the "more" entry reports 5.
			int n = (size+1)/2;
			boolean full = n <= 12;

			// every second entry is listed; long histories are cut after ten stories
			for (int i = 0; i < size && (full || i < 20); i += 2)
			{
				if (items.get(i) instanceof NewsItem)
				{
					final NewsItem item2 = (NewsItem)items.get(i);
					String headline = item2.headline;
					// Only headlines longer than 55 characters are cut, to 50 characters plus
					// "..."; headlines of 51 to 55 characters stay whole.
					if (headline.length() > 55)
					{
						headline = headline.substring(0,50)+"...";
					}
					menu.addMenuItem(headline, null, -1, new Command()
					{
						public final void execute()
						{
							item2.viewStory();
						}
					});
				}
			}

			if (!full)
			{
				menu.addMenuItem(languageManager.format3("comp.newsticker.more", n-10),
						null, -1, null).setEnabled(false);
			}
			menu.addSeparator();
		}

		// A new NamedNewsTickerFilter is built for each entry, so the checked state is found by
		// comparing names rather than by identity.
		Collection namedCustomNews = NewsUtils.getNamedCustomNews();
		if (namedCustomNews.size() > 0)
		{
			menu.addSubmenuSeparator("filter");
			for (Iterator i = namedCustomNews.iterator(); i.hasNext(); )
			{
				final NamedCustomNewsFilterInfo info = (NamedCustomNewsFilterInfo)i.next();
				boolean checked = activeFilter instanceof NamedNewsTickerFilter
				&& activeFilter.getName().equals(info.getName());
				NewsTickerFilter filter = new NamedNewsTickerFilter(this, info);
				menu.addSubmenuRadioItem("filter", filter.getName(), null, -1, checked,
						filter);
			}
		}

		menu.addSeparator();

		// Line-tool entries are added only when the pad container is a MonsoonApplet; the help
		// entry uses the "help.newsticker" session property, or "" when it is missing.
		LCPadContainer padContainer = LiveChartState.getInstance().getLcPadContainer();
		if (padContainer instanceof MonsoonApplet)
		{
			((MonsoonApplet)padContainer).addLineToolMenuItems(menu, "newsticker");
		}
		menu.addHelpItem(padContainer.getDefaultSessionProperties().getProperty("help.newsticker", ""));

		menu.addMenuItem(languageManager.getCommonText("dispprops"), null,
				-1, new Command()
		{
			public final void execute()
			{
				showProperties(null, NewsTickerPanel.this);
			}
		});

		// The menu is shown here and also returned to the caller.
		menu.show(this, clickPoint.x, clickPoint.y);
		return menu;
	}

	/**
	 * Builds a new dialog on each call and centres it on the invoker's visible ancestor window;
	 * the popup menu passes a null tab key.
	 */
	public final void showProperties(String tabKey, JComponent invoker)
	{
		NewsTickerPropertiesDialog propertiesDialog = new NewsTickerPropertiesDialog(ticker, tabKey);
		GuiUtil.centerComponentOn(propertiesDialog,
				GuiUtil.getVisibleAncestorWindow(invoker));
	    propertiesDialog.setVisible(true);
	}

	private void addFilterMenuItem(LCPopupMenu menu, NewsTickerFilter filter)
	{
		menu.addSubmenuRadioItem("filter", filter.getName(), null, -1, filter == activeFilter,
				filter);
	}

	/**
	 * Removes the values of thirteen attributes, more than the seven the filter was built with.
	 * Each start therefore begins from an empty query and holds only what the active filter sets.
	 */
	private void registerAttributes()
	{
		newsFilter.removeValues(StandardNewsAttributes.timeField);
		newsFilter.removeValues(StandardNewsAttributes.endTimeAttribute);
		newsFilter.removeValues(StandardNewsAttributes.collectionIdAttribute);
		newsFilter.removeValues(StandardNewsAttributes.categoryAttribute);
		newsFilter.removeValues(StandardNewsAttributes.daysAttribute);
		newsFilter.removeValues(StandardNewsAttributes.fsnAttribute);
		newsFilter.removeValues(StandardNewsAttributes.newsIdAttribute);
		newsFilter.removeValues(StandardNewsAttributes.searchStringAttribute);
		newsFilter.removeValues(StandardNewsAttributes.serviceAttribute);
		newsFilter.removeValues(StandardNewsAttributes.newsServiceAttribute);
		newsFilter.removeValues(StandardNewsAttributes.storyNumAttribute);
		newsFilter.removeValues(StandardNewsAttributes.symbolAttribute);
		newsFilter.removeValues(StandardNewsAttributes.numberOfStoriesAttribute);
	}

	public final void setFilterAttribute(NewsAttribute name, Object value)
	{
		newsFilter.setValue(name, value);
	}

	public final void setFilterAttributes(NewsAttribute name, Object[] values)
	{
		newsFilter.setValues(name, values);
	}

	/**
	 * Does nothing while stopped. The order matters: the query is reset and refilled, the old
	 * items and any pending starting task are cleared, and the old collection is detached and
	 * disposed. Then the new collection's current stories seed a new starting task. The observer
	 * is attached last, after startingTask is set, so every later update goes to the task until it
	 * finishes.
	 */
	public final void startNews()
	{
		if (stopped)
		{
			return;
		}
		registerAttributes();
		activeFilter.applyFilter();
		clearNewsItems();
		if (collection != null)
		{
			collection.removeObserver(this);
			collection.dispose();
		}
		collection = session.createNewsCollectionFor(newsFilter, 5, 2, true);
		startingTask = new StartingNewsTask(collection.getStories());
		SynchronizedTimer.DEFAULT.addListener(startingTask, 500L);
		((TextTickerItem)emptyItem).setText(languageManager.getText(
				"comp.newsticker.reqsent"));
		collection.addObserver(this);
		repaint();
	}

	/**
	 * startNews returns early while stopped, so it is called only after super.activate.
	 */
	@Override
	public final void activate()
	{
		if (stopped)
		{
			super.activate();
			startNews();
		}
	}

	/**
	 * Detaches the observer before disposing, so no update arrives mid-dispose. The field is then
	 * nulled, which makes repeated calls harmless.
	 */
	private void stopNewsCollection()
	{
		if (collection != null)
		{
			collection.removeObserver(this);
			collection.dispose();
			collection = null;
		}
	}

	/**
	 * A second call while already stopped returns at once and leaves everything as it is.
	 */
	@Override
	public final void deactivate()
	{
		if (stopped)
		{
			return;
		}
		super.deactivate();
		stopNewsCollection();
		clearNewsItems();
	}

	public final void onLoaded()
	{
	}

	/**
	 * Only update type 0 is handled; all other types are ignored. A story whose formatting or item
	 * construction throws is logged and skipped, and the loop goes on with the next one. A
	 * headline already in seenHeadlines is dropped, so a repeated headline shows only once.
	 */
	public final void onUpdate(NewsCollection collection,
			NewsUpdate update)
	{
		NewsStory story;
		String headline;
		for (int i = 0; i < update.getUpdateCount(); i++)
		{
			if (update.getUpdateType(i) == 0)
			{
				if (startingTask != null)
				{
					startingTask.addStory(update.getStory(i));
					continue;
				}
				story = update.getStory(i);

				try
				{
					headline = formatField(StandardNewsFields.headlineField, story);
					if (!seenHeadlines.contains(headline))
					{
						seenHeadlines.add(headline);
						appendItem(new NewsItem(headline, story));
					}
				}
				catch (Exception e)
				{
					logger.error("", e);
				}
			}
		}
	}

	public final void onFinished()
	{
	}

	/**
	 * One NewsItemPart is built for each configured field, and the headline is kept separately for
	 * the tooltip and for deduplication.
	 */
	final class NewsItem extends CompositeTickerItem
	{
		String headline;
		NewsStory story;
		boolean viewed = false;
		private final int generation = headlineGeneration;

		public NewsItem(String headline, NewsStory story)
		{
			super(NewsTickerPanel.this);
			this.headline = headline;
			NewsItemPart part;
			String s;
			// The item keeps a clone of the story, which finalize releases; the parts are
			// formatted from the story passed in.
			this.story = (NewsStory)story.clone();

			for (int i = 0; i < properties.fields.length; i++)
			{
				s = formatField(properties.fields[i], story);
				part = new NewsItemPart(s);
				addItem(part);
			}

			// A missing news id is only logged; the item is still built.
			Long id = (Long)story.getValue(StandardNewsFields.newsIdField);
			if (id == null)
			{
				logger.warn("id = null");
			}
			setToolTip(headline);
		}

		@Override
		public final void finalize()
		{
			// Frees the headline for reuse once the item is garbage collected, so a story that has
			// scrolled away can appear again. Items from before the last clear leave it alone.
			synchronized (seenHeadlines)
			{
				if (generation == headlineGeneration)
				{
					seenHeadlines.remove(headline);
				}
			}
			story.release();
		}

		/**
		 * Rebuilds the parts from the current field list, so a change of fields or formats shows
		 * on existing items; dirty asks for a redraw.
		 */
		@Override
		public final void invalidate()
		{
			clear();
			NewsItemPart part;
			String s;

			for (int i = 0; i < properties.fields.length; i++)
			{
				s = formatField(properties.fields[i], story);
				part = new NewsItemPart(s);
				addItem(part);
			}
			dirty = true;
		}

		@Override
		public final void onUpdate()
		{
			viewStory();
		}

		/**
		 * Setting viewed and marking every part dirty makes the parts redraw with the visited font
		 * and colour. The loop runs over a copy, so a change to the parts list during it cannot
		 * break the iteration.
		 */
		public final void viewStory()
		{
			storyFrameContainer.showStory(story);
			viewed = true;
			ArrayList itemsCopy = new ArrayList(items);
			for (Iterator i = itemsCopy.iterator(); i.hasNext(); )
			{
				TickerItem item = (TickerItem)i.next();
				item.setDirty(true);
			}
		}

		/**
		 * Reads font and colour at draw time from its item's viewed flag, so marking an item
		 * viewed restyles it without rebuilding.
		 */
		final class NewsItemPart extends TextTickerItem
		{
			private NewsItem item;

			public NewsItemPart(String text)
			{
				super(NewsTickerPanel.this, text);
				this.item = NewsItem.this;
			}

			@Override
			public final Font getFont()
			{
				return item.viewed ? item.outerPanel().properties.visitedFont
						: item.outerPanel().properties.unvisitedFont;
			}

			@Override
			public final Color getForeground()
			{
				return item.viewed ? item.outerPanel().properties.visitedColor
						: item.outerPanel().properties.unvisitedColor;
			}
		}

		final NewsTickerPanel outerPanel()
		{
			return NewsTickerPanel.this;
		}
	}

	/**
	 * Collects the initial stories and adds them in time order once stories
	 * have arrived or the waiting time has run out.
	 */
	final class StartingNewsTask implements SynchronizedTimerListener
	{
		/**
		 * Set on completion and by clearNewsItems, so a tick that arrives after either one does
		 * nothing.
		 */
		boolean finished = false;
		private long elapsedMillis = 0;
		private List items;
		private NewsTickerPanel panel = NewsTickerPanel.this;

		/**
		 * Stories already in the collection when it was created go through the same deduplication
		 * as later ones.
		 */
		private StartingNewsTask(NewsStory[] stories)
		{
			super();
			items = new ArrayList();
			for (int i = 0, n = stories.length; i < n; i++)
			{
				addStory(stories[i]);
			}
		}

		/**
		 * Each tick adds 500 ms. If any item is waiting, the batch is released on the first tick;
		 * if none arrives, it is released on the tenth tick, when elapsedMillis reaches 5000, and
		 * the empty item then shows the no-news text.
		 */
		public final void onTimerTick()
		{
			if (!finished)
			{
				elapsedMillis += 500;
				if (items.isEmpty() && elapsedMillis < 5000)
				{
					return;
				}

				// Sorts oldest first, so removing from the front keeps the newest 40. With 55
				// items collected, the 15 oldest are dropped, and their headlines stay in
				// seenHeadlines until those items are finalized.
				Collections.sort(items, itemComparator);

				while (items.size() > 40)
				{
					items.remove(0);
				}
				for (Iterator i = items.iterator(); i.hasNext(); )
				{
					NewsItem item = (NewsItem)i.next();
					panel.appendItem(item);
				}
				// Nulling startingTask here switches onUpdate to appending directly.
				startingTask = null;
				finished = true;
				SynchronizedTimer.DEFAULT.removeListener(this);
				((TextTickerItem)panel.emptyItem).setText(languageManager.getText(
				"comp.newsticker.nonews"));
				panel.itemsChanged = true;
				panel.repaint();
			}
		}

		/**
		 * The headline is marked as seen only after the item is built, so a story whose item
		 * construction throws can be tried again later.
		 */
		void addStory(NewsStory story)
		{
			try
			{
				String headline = panel.formatField(StandardNewsFields.headlineField, story);
				if (!panel.seenHeadlines.contains(headline))
				{
					NewsItem item = panel.new NewsItem(headline, story);
					items.add(item);
					panel.seenHeadlines.add(headline);
				}
			}
			catch (Exception e)
			{
				logger.error("", e);
			}
		}
	}

	/**
	 * The starting task passes only NewsItems, so its sort always reaches the story time
	 * comparison.
	 */
	private static final Comparator itemComparator = new Comparator()
	{
		public final int compare(Object o1, Object o2)
		{
			TickerItem item1 = (TickerItem)o1,
			item2 = (TickerItem)o2;
			if (item1 instanceof NewsItem
				&& item2 instanceof NewsItem)
			{
				NewsStory s1 = ((NewsItem)item1).story;
				NewsStory s2 = ((NewsItem)item2).story;
				return storyTimeComparator.compare(s1, s2);
			}
			else
			{
				return -1;
			}
		}
	};

	/**
	 * A story without a time sorts before any timed story, and two untimed stories compare equal.
	 */
	private static final Comparator storyTimeComparator = new Comparator()
	{
		public final int compare(Object o1, Object o2)
		{
			NewsStory s1 = (NewsStory)o1,
			s2 = (NewsStory)o2;
			DateTime t1 = (DateTime)s1.getValue(StandardNewsFields.timeField);
			DateTime t2 = (DateTime)s2.getValue(StandardNewsFields.timeField);

			if (t1 == null)
			{
				return t2 == null ? 0 : -1;
			}
			else if (t2 == null)
			{
				return 1;
			}
			else
			{
				return t1.compare(t2);
			}
		}
	};

	/**
	 * Both the time and the date field read the story's time value, converted to local time, and
	 * differ only in the formatter call. Any other field uses the value's string, and a missing
	 * value yields "". Headline deduplication depends on this method, so a change here changes
	 * which stories count as repeats.
	 */
	public final String formatField(NewsField field, NewsStory story)
	{
		String result = "";
		DateTime value;
		if (field == StandardNewsFields.timeField)
		{
			value = (DateTime)story.getValue(StandardNewsFields.timeField);
			if (value != null)
			{
				result = properties.getDateTimeFormat().formatTime(NewsUtils.toLocalTime(value));
			}
		}
		else if (field == StandardNewsFields.dateField)
		{
			value = (DateTime)story.getValue(StandardNewsFields.timeField);
			if (value != null)
			{
				result = properties.getDateTimeFormat().formatDate(NewsUtils.toLocalTime(value));
			}
		}
		else
		{
			result = CommonUtils.stringOrDefault(story.getValue(field), "");
		}
		return result;
	}

	/**
	 * Draws the current separator before its text, and its width and tooltip include that
	 * separator, so it follows whichever separator setActiveTickerFilter chose.
	 */
	final class EmptyNewsItem extends TextTickerItem
	{
		private NewsTickerPanel tickerPanel2;

		public EmptyNewsItem()
		{
			super(NewsTickerPanel.this,
					languageManager.getText("comp.newsticker.nonews"));
			tickerPanel2 = NewsTickerPanel.this;
		}

		@Override
		public final Font getFont()
		{
			return tickerPanel2.properties.unvisitedFont;
		}

		@Override
		public final Color getForeground()
		{
			return tickerPanel2.properties.unvisitedColor;
		}

		@Override
		public final int getWidth()
		{
			return super.getWidth() + tickerPanel2.separator.getWidth();
		}

		@Override
		public final void draw(Graphics g, int x, int y, int w, int h)
		{
			if (visible)
			{
				tickerPanel2.separator.draw(g, x, y, w, h);
				super.draw(g, x+tickerPanel2.separator.getWidth(), y, w, h);
			}
		}

		@Override
		public final String getToolTip()
		{
			return tickerPanel2.separator.getToolTip();
		}
	}

	/**
	 * The news collection is stopped after the ticker's own disposal, so no further updates reach
	 * this panel.
	 */
	@Override
	public final void dispose()
	{
		super.dispose();
		stopNewsCollection();
	}

	/**
	 * Copies every display setting onto the panel, both separators and the story viewer, and
	 * refreshes any open story frames; the "histsize" value reaches setHistoryRecords through
	 * spacing.
	 */
	@Override
	public final void applyProperties()
	{
		this.setBackground(properties.backgroundColor);
		this.setBackground2(properties.gradientColor);
		this.setGradientPaint(properties.useGradient);
		this.setSpeed(properties.scrollSpeed);

		this.setFont(properties.unvisitedFont);
		this.setForeground(properties.unvisitedColor);
		separatorItem.setColor(properties.separatorColor);
		filterSeparatorItem.setColor(properties.separatorColor);
		this.setHistoryRecords(properties.spacing);
		storyFrameContainer.viewerProperties.setProperties(properties);
		storyFrameContainer.refreshAllFrames();
		updateLayout();
		repaint();
	}

	public NewsTickerFilter getActiveTickerFilter()
	{
		return activeFilter;
	}

	/**
	 * Does not restart the news; setFilterProperties restarts it when the active filter object
	 * changes.
	 */
	public void setActiveTickerFilter(NewsTickerFilter filter)
	{
		if (filter == allNewsFilter)
		{
			separator = separatorItem;
		}
		else
		{
			separator = filterSeparatorItem;
			filterSeparatorItem.setToolTip(filter.getName());
		}
		activeFilter = filter;
	}

	/**
	 * Saves the active filter's type under "filter" and each built-in filter's settings under
	 * "filter.<type>.". A named filter's settings are not written here.
	 */
	public LCSessionProperties getFilterProperties()
	{
		LCSessionProperties ret = new LCSessionProperties();
		ret.setProperty("filter", activeFilter.getType());
		ret.addAllWithPrefix(allNewsFilter.toSessionProperties(),
				"filter."+allNewsFilter.getType()+".");
		ret.addAllWithPrefix(customNewsFilter.toSessionProperties(),
				"filter."+customNewsFilter.getType()+".");
		return ret;
	}

	/**
	 * Both built-in filters always reload their settings. A null type gives all news, and a
	 * "NAMED:" type looks up the name after those 6 characters, falling back to all news when it
	 * is not found. An unknown type leaves the current filter as it is. A named filter is always a
	 * new object, so it restarts the news on every call while running, whereas new settings for
	 * the same built-in filter do not.
	 */
	public void setFilterProperties(LCSessionProperties p)
	{
		allNewsFilter.loadSessionProperties(p.getSubProperties("filter."+allNewsFilter.getType()+"."));
		customNewsFilter.loadSessionProperties(p.getSubProperties("filter."+customNewsFilter.getType()+"."));
		NewsTickerFilter oldFilter = getActiveTickerFilter();
		if (p.containsKey("filter"))
		{
			String filterType = p.getProperty("filter");
			if (filterType == null || filterType.equals(allNewsFilter.getType()))
			{
				setActiveTickerFilter(allNewsFilter);
			}
			else if (filterType.equals(customNewsFilter.getType()))
			{
				setActiveTickerFilter(customNewsFilter);
			}
			else if (filterType.startsWith("NAMED:"))
			{
				NamedCustomNewsFilterInfo info = NewsUtils.getNamedFilter(filterType.substring(6));
				setActiveTickerFilter(info == null ? allNewsFilter
						: new NamedNewsTickerFilter(this, info));
			}
		}
		else if (activeFilter == null)
		{
			setActiveTickerFilter(allNewsFilter);
		}

		if (!stopped && oldFilter != activeFilter)
		{
			startNews();
		}
	}

	/**
	 * Each value changes only when its key is present, so a partial set keeps all other settings.
	 * Unvisited and visited fonts are capped at size 16.
	 */
	@Override
	public void setProperties(LCSessionProperties props)
	{
		if (props.containsKey("bg"))
		{
			properties.backgroundColor = props.getColor("bg", properties.backgroundColor);
		}
		if (props.containsKey("bg2"))
		{
			properties.gradientColor = props.getColor("bg2", properties.gradientColor);
		}
		if (props.containsKey("gradient"))
		{
			properties.useGradient = props.getBoolean("gradient", properties.useGradient);
		}
		if (props.containsKey("unvfont"))
		{
			properties.unvisitedFont = GuiUtil.limitFontSize(props.getFont("unvfont",
					properties.unvisitedFont), 16.0F);
		}
		if (props.containsKey("vfont"))
		{
			properties.visitedFont = GuiUtil.limitFontSize(props.getFont("vfont",
					properties.visitedFont), 16.0F);
		}
		if (props.containsKey("unvcol"))
		{
			properties.unvisitedColor = props.getColor("unvcol", properties.unvisitedColor);
		}
		if (props.containsKey("vcol"))
		{
			properties.visitedColor = props.getColor("vcol", properties.visitedColor);
		}
		if (props.containsKey("histsize"))
		{
			properties.spacing = props.getInt("histsize", properties.spacing);
		}
		if (props.containsKey("sepcol"))
		{
			properties.separatorColor = props.getColor("sepcol", properties.separatorColor);
		}
		if (props.containsKey("speed"))
		{
			properties.scrollSpeed = props.getInt("speed", properties.scrollSpeed);
		}
		if (props.containsKey("dateformat"))
		{
			properties.dateFormatPattern = props.getProperty("dateformat", properties.dateFormatPattern);
		}
		if (props.containsKey("timeformat"))
		{
			properties.timeFormatPattern = props.getProperty("timeformat", properties.timeFormatPattern);
		}
		if (props.containsKey("showdate"))
		{
			properties.showDate = props.getBoolean("showdate", properties.showDate);
		}
		if (props.containsKey("showtime"))
		{
			properties.showTime = props.getBoolean("showtime", properties.showTime);
		}
		// Reset after the date and time keys are read, and updateFields then runs with the new
		// showDate and showTime values.
		properties.dateTimeFormat = null;
		properties.updateFields();

		if (props.containsKey("headfont"))
		{
			properties.headlineFont = props.getFont("headfont", properties.headlineFont);
		}
		if (props.containsKey("headbg"))
		{
			properties.headlineBackground = props.getColor("headbg",
					properties.headlineBackground);
		}
		if (props.containsKey("headfg"))
		{
			properties.headlineColor = props.getColor("headfg", properties.headlineColor);
		}
		if (props.containsKey("storyfont"))
		{
			properties.textFont = props.getFont("storyfont", properties.textFont);
		}
		if (props.containsKey("storybg"))
		{
			properties.textBackground = props.getColor("storybg", properties.textBackground);
		}
		if (props.containsKey("storyfg"))
		{
			properties.textColor = props.getColor("storyfg", properties.textColor);
		}
		if (props.containsKey("selbg"))
		{
			// "selbg" maps to borderColor and "selfg" to borderBackground, the same pairing
			// getProperties writes, so a round trip keeps both values.
			properties.borderColor = props.getColor("selbg", properties.borderColor);
		}
		if (props.containsKey("selfg"))
		{
			properties.borderBackground = props.getColor("selfg", properties.borderBackground);
		}

		if (props.containsKey("reusestorywindow"))
		{
			properties.reuseWindow = props.getBoolean("reusestorywindow", properties.reuseWindow);
		}

		setFilterProperties(props);
		applyProperties();
	}

	/**
	 * Writes every key setProperties reads, plus "ver" and the filter keys, so its output can be
	 * fed straight back into setProperties.
	 */
	@Override
	public LCSessionProperties getProperties()
	{
		LCSessionProperties props = new LCSessionProperties();
		props.setInt("ver", 1);
		props.setColor("bg", properties.backgroundColor);
		props.setColor("bg2", properties.gradientColor);
		props.setBoolean("gradient", properties.useGradient);
		props.setFont("unvfont", properties.unvisitedFont);
		props.setFont("vfont", properties.visitedFont);
		props.setColor("unvcol", properties.unvisitedColor);
		props.setColor("vcol", properties.visitedColor);
		props.setInt("histsize", properties.spacing);
		props.setColor("sepcol", properties.separatorColor);
		props.setInt("speed", properties.scrollSpeed);

		props.setColor("selbg", properties.borderColor);
		props.setColor("selfg", properties.borderBackground);
		props.setFont("headfont", properties.headlineFont);
		props.setColor("headbg", properties.headlineBackground);
		props.setColor("headfg", properties.headlineColor);
		props.setFont("storyfont", properties.textFont);
		props.setColor("storybg", properties.textBackground);
		props.setColor("storyfg", properties.textColor);

		props.setProperty("dateformat", properties.dateFormatPattern);
		props.setProperty("timeformat", properties.timeFormatPattern);
		props.setBoolean("showdate", properties.showDate);
		props.setBoolean("showtime", properties.showTime);
		props.setBoolean("reusestorywindow", properties.reuseWindow);
		props.addAll(getFilterProperties());
		return props;
	}

	public NewsTickerProperties getNewsTickerProperties()
	{
		return properties;
	}

	/**
	 * The set is cleared and the generation raised under the set's lock, so a finalizer that
	 * checks the generation cannot remove a headline belonging to the new generation. A pending
	 * starting task is stopped and marked finished, so its buffered items are never appended.
	 */
	@Override
	public final synchronized void clearNewsItems()
	{
		super.clearNewsItems();
		synchronized (seenHeadlines)
		{
			seenHeadlines.clear();
			headlineGeneration++;
		}
		if (startingTask != null)
		{
			SynchronizedTimer.DEFAULT.removeListener(startingTask);
			startingTask.finished = true;
			startingTask = null;
		}
	}

}
