/*
 * Shows one news story in a Swing panel. The panel has a header with the headline, a marker icon,
 * collapsible detail rows and search, copy and print buttons. Below it sits an HTML story pane in
 * a scroll pane, and under that a search bar that stays hidden until asked for. setNewsStory
 * detaches the previous story, fills the header from the new story's fields and registers the
 * panel as that story's observer, so onStoryChanged can load the body text when it arrives.
 * Colours and fonts come from one NewsViewerProperties object, which applyStyle and the custom
 * borders read. A right-click popup and getActionCommand offer the same actions, and each is
 * enabled only while the story is loaded.
 */
package com.lanvofen.livecharts.newnews;

import com.lanvofen.jmaf.news.NewsBody;
import com.lanvofen.jmaf.news.NewsField;
import com.lanvofen.jmaf.news.NewsStory;
import com.lanvofen.jmaf.news.NewsStoryObserver;
import com.lanvofen.jmaf.news.StandardNewsFields;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.SmallButton;
import com.lanvofen.livecharts.common.TextComponentSearchPanel;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.html.HtmlViewerPane;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.ticker.news.NewsTickerPanel;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.LCUtil;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Implements NewsStoryObserver so the displayed story can call onStoryChanged; the panel observes
 * at most one story at a time.
 */
public class NewsViewerPanel extends JPanel implements NewsStoryObserver {
    private static final LanguageManager languageManager = LanguageManager.getInstance();
    private static final Logger logger = Logger.getLogger(NewsViewerPanel.class);

    /**
     * Null until setOwner is called. The properties menu item and showStoryProperties act only for
     * NewsTickerPanel and NewsPad owners, and getActionCommand only for NewsPad.
     */
    private Component owner;   // Ticker, Newspad;

    /**
     * Null when nothing is shown; while it is non-null the panel is registered as its observer.
     */
    private NewsStory newsStory;
    /**
     * One settings object shared by applyStyle and both border painters; setProperties changes it
     * in place rather than replacing it.
     */
    private NewsViewerProperties viewerProperties;

    private HeaderPanel headerPanel;
    private HtmlViewerPane storyPane;
    private TextComponentSearchPanel searchPanel;

    /**
     * Turns the general news properties into viewer settings, then delegates to the main
     * constructor.
     */
    public NewsViewerPanel(NewsStory story, NewsProperties newsProperties) {
        this(story, new NewsViewerProperties(newsProperties));
    }

    public NewsViewerPanel(NewsStory story, NewsViewerProperties viewerProperties) {
        super(new BorderLayout(0, 0));
        setOpaque(true);

        this.viewerProperties = viewerProperties;
        storyPane = new HtmlViewerPane();
        storyPane.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

        LCScrollPane scrollPane = new LCScrollPane(storyPane);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.getViewport().setOpaque(false);

        // set the minimum size of the viewport
        scrollPane.getViewport().setMinimumSize(new Dimension(20, 46));

        // The header and search bar must exist before applyStyle and setNewsStory below, because
        // both of those reach into them.
        headerPanel = new HeaderPanel();
        searchPanel = new TextComponentSearchPanel(storyPane);
        // Draws a one-pixel accent-coloured line along the top edge of the search bar. The colour
        // is read on every paint, so a style change shows on the next repaint.
        searchPanel.setBorder(new Border() {
            public final void paintBorder(Component component,
                                          Graphics graphics, int xOrigin, int yOrigin,
                                          int width, int height) {
                graphics.setColor(NewsViewerPanel.this.viewerProperties.accentColor);
                graphics.drawLine(0, 0, width - 1, 0);
            }

            public final Insets getBorderInsets(Component component) {
                // Reserves exactly the one pixel row that the line is drawn in.
                return new Insets(1, 0, 0, 0);
            }

            public final boolean isBorderOpaque() {
                return false;
            }
        });
        searchPanel.setVisible(false);

        // Styling runs first so the labels already have their fonts when setNewsStory fills them;
        // the initial story may be null.
        applyStyle();
        setNewsStory(story);

        /**
         * MOUSE LISTENER
         */
        MouseAdapter mouseListener = new MouseAdapter() {
            // Builds the context menu on a platform popup trigger or on any right-button event. It
            // is called from both mouseClicked and mouseReleased because platforms report the
            // popup trigger on different events.
            private void showPopup(MouseEvent e) {
                if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
                    final NewsViewerPanel panel = NewsViewerPanel.this;
                    LCPopupMenu menu = new LCPopupMenu();
                    // Read once while the menu is built, so the items keep this enabled state for
                    // as long as the menu is open, even if loading finishes meanwhile.
                    boolean storyLoaded = panel.isStoryLoaded();

                    menu.addActionMenuItem(ActionInfo.NEWS_SEARCH, new Command() {
                        public final void execute() {
                            panel.showSearch();
                        }
                    }).setEnabled(storyLoaded);

                    menu.addActionMenuItem(ActionInfo.NEWS_COPY, new Command() {
                        public final void execute() {
                            panel.storyPane.copySelection();
                        }
                    }).setEnabled(storyLoaded);

                    menu.addPrintItem(new Command() {
                        public final void execute() {
                            panel.printStory();
                        }
                    }).setEnabled(storyLoaded);

                    if ((panel.owner instanceof NewsTickerPanel || panel.owner instanceof NewsPad)) {
                        // properties commands is not applicable for other owners
                        menu.addDisplayPropsCommandItem(new Command() {
                            public final void execute() {
                                panel.showStoryProperties();
                            }
                        });
                    }

                    // if in debug mode we enable source viewers
                    if (LCUtil.isDebugMode()) {
                        menu.addSeparator();
                        menu.addMenuItem("View Source", null, -1,
                                new Command() {
                                    public final void execute() {
                                        panel.storyPane.viewSource();
                                    }
                                });
                        menu.addMenuItem("View Adjusted Source", null, -1,
                                new Command() {
                                    public final void execute() {
                                        panel.storyPane.viewRenderedSource();
                                    }
                                });
                    }
                    // Opens the menu at the event position, relative to whichever listening
                    // component received the event.
                    menu.show(e.getComponent(), e.getX(), e.getY());
                }
            }

            @Override
            public final void mouseClicked(MouseEvent e) {
                showPopup(e);
            }

            @Override
            public final void mouseReleased(MouseEvent e) {
                showPopup(e);
            }
        };

        headerPanel.addMouseListener(mouseListener);
        // Mouse events go to the deepest component that has a mouse listener. The title label has
        // its own double-click listener, so it needs this listener as well for right-clicks on the
        // headline.
        headerPanel.titleLabel.addMouseListener(mouseListener);
        storyPane.addMouseListener(mouseListener);
        searchPanel.addMouseListener(mouseListener);

        // The header sits above the scrolling story, and the search bar sits under both at the
        // panel's south edge.
        JPanel contentPanel = new JPanel(new BorderLayout(0, 0));
        contentPanel.setOpaque(false);
        contentPanel.add(headerPanel, BorderLayout.NORTH);
        contentPanel.add(scrollPane, BorderLayout.CENTER);

        add(contentPanel, BorderLayout.CENTER);
        add(searchPanel, BorderLayout.SOUTH);
    }

    /**
     * Returns false both when no story is shown and when the story is not yet loaded; every enable
     * decision for search, copy and print depends on this.
     */
    private boolean isStoryLoaded() {
        if (newsStory == null) return false;
        return newsStory.isLoaded();
    }

    public NewsStory getNewsStory() {
        return newsStory;
    }

    /**
     * Only shows the search bar and focuses it; nothing in this panel hides it again.
     */
    public final void showSearch() {
        searchPanel.setVisible(true);
        searchPanel.requestFocus();
    }


    /**
     * Replaces the displayed story. Passing null clears the headline, icon and detail values but
     * leaves the story pane's text as it was.
     */
    public void setNewsStory(NewsStory story) {
        // Unregisters from the old story first, so its later changes can no longer overwrite this
        // panel.
        detachStory();
        newsStory = story;
        
        String title = "";
        Icon icon = null;
        HeaderPanel headerPanel = NewsViewerPanel.this.headerPanel;
        // Called after newsStory has been replaced, so the buttons follow the new story's loaded
        // state.
        headerPanel.updateButtons();

        if (newsStory != null) {
            String headline = (String)newsStory.getValue(StandardNewsFields.headlineField);
            title = CommonUtils.stringOrDefault(headline, "");
            // Picks the icon: marked and hot gives the star-flame icon, marked only gives the
            // star, hot only gives the flame, and neither gives no icon.
            boolean isHot = NewsUtils.matchesHotNews(newsStory);
            if (NewsUtils.isMarked(newsStory)) {
                if (isHot) {
                    icon = ResourceManager.starFlameIcon;
                } else {
                    icon = ResourceManager.starIcon;
                }
            } else if (isHot) {
                icon = ResourceManager.flameIcon;
            }
        }

        headerPanel.titleLabel.setText(title);
        headerPanel.titleLabel.setIcon(icon);

        // Refreshes the value label at index 1 of each detail row; the name labels at index 0 were
        // set once when the header was built.
        for (Object name : headerPanel.fieldLabels.keySet()) {
            NewsField field = (NewsField) name;
            LCLabel[] labels = (LCLabel[]) headerPanel.fieldLabels.get(field);
            labels[1].setText(getFieldText(field));
        }

        // story and newsStory are the same object here, so this registers the observer on the new
        // story.
        if (story != null) {
            newsStory.addObserver(this);
            NewsBody body;

            // Shows a localized placeholder while the body or its text is still missing; otherwise
            // the body is rendered at once through onStoryChanged.
            if ((body = newsStory.getBody()) == null ||
                    body.getText() == null) {
                storyPane.setText(languageManager.getText("comp.newsnews.reqsent"));
            } else {
                onStoryChanged(story);
            }
        }
        validate();
    }

    /**
     * Pushes every colour and font from viewerProperties onto this panel, the header, the detail
     * labels and the story pane; call it again after viewerProperties changes.
     */
    public final void applyStyle() {
        this.setBackground(viewerProperties.backgroundColor);

        HeaderPanel headerPanel = NewsViewerPanel.this.headerPanel;
        headerPanel.setBackground(viewerProperties.headerBackground);
        headerPanel.titleLabel.setFont(viewerProperties.labelFont);
        headerPanel.titleLabel.setForeground(viewerProperties.accentColor);

        // Detail names use the bold form of the text font, and detail values use the plain form.
        Font detailFont = viewerProperties.textFont.deriveFont(Font.PLAIN);
        Font labelFont = viewerProperties.textFont.deriveFont(Font.BOLD);
        Collection labels = new ArrayList();

        for (Object o : headerPanel.fieldLabels.values()) {
            LCLabel[] lcLabels = (LCLabel[]) o;

            lcLabels[0].setForeground(viewerProperties.accentColor);
            lcLabels[0].setFont(labelFont);

            lcLabels[1].setForeground(viewerProperties.accentColor);
            lcLabels[1].setFont(detailFont);

            labels.add(lcLabels[0]);
        }
        // Only the name labels are given equal widths, so the value column lines up across all
        // rows.
        GuiUtil.equalizeWidths(labels);

        searchPanel.onAction();

        storyPane.setFont(viewerProperties.textFont);
        storyPane.setPreFont(viewerProperties.textFont);
        storyPane.setForeground(viewerProperties.textColor);
        storyPane.setBackground(viewerProperties.backgroundColor);
        storyPane.setSelectedTextColor(viewerProperties.selectedTextColor);
        storyPane.setSelectionColor(viewerProperties.selectionColor);
        storyPane.refreshPageStyle();

        validate();
    }

    /**
     * Refills the shared settings from the news properties, which also drops the cached date
     * format, and then restyles the panel.
     */
    public final void setProperties(NewsProperties newsProperties) {
        viewerProperties.setProperties(newsProperties);
        applyStyle();
    }

    /**
     * Observer callback. Calls for any story other than the one shown are ignored, which covers
     * late notices from a detached story.
     */
    public final void onStoryChanged(NewsStory story) {
        if (story != newsStory) return;

        NewsBody body;
        String text = null;

        if ((body = story.getBody()) != null) {
            text = body.getText();
        }
        // A missing body or missing text produces an empty page rather than a null.
        storyPane.setText(CommonUtils.stringOrDefault(text, ""));
        // Scrolls back to the start of the new text.
        storyPane.setCaretPosition(0);
        // When a story has just finished loading, this is where its buttons become enabled.
        headerPanel.updateButtons();
    }

    public JEditorPane getStoryPane() {
        return storyPane;
    }

    /**
     * Extra buttons are placed after the built-in search, copy and print buttons, in the order
     * they are added.
     */
    public final void addHeaderButton(JButton button) {
        headerPanel.buttonPanel.add(button);
    }

    /**
     * Does nothing when no story is shown; otherwise it stops observing and clears the reference,
     * leaving the displayed text and header unchanged.
     */
    public final void detachStory() {
        if (newsStory != null) {
            newsStory.removeObserver(this);
            newsStory = null;
        }
    }

    /**
     * Both the date row and the time row read the story's time field and convert it with
     * NewsUtils.toLocalTime; the date row formats the date part and the time row the time part.
     * Any other field shows its value as text. A missing story or missing time gives an empty
     * string.
     */
    public final String getFieldText(NewsField field) {
        if (newsStory == null) return "";
        Object value;
        DateTime dateTime;

        if (field == StandardNewsFields.timeField) {
            if ((dateTime = (DateTime) newsStory.getValue(StandardNewsFields.timeField)) != null) {
                return viewerProperties.getDateTimeFormat().formatTime(NewsUtils.toLocalTime(dateTime));
            }
        } else if (field == StandardNewsFields.dateField) {
            if ((dateTime = (DateTime) newsStory.getValue(StandardNewsFields.timeField)) != null) {
                return viewerProperties.getDateTimeFormat().formatDate(NewsUtils.toLocalTime(dateTime));
            }
        } else {
            value = newsStory.getValue(field);
            return CommonUtils.stringOrDefault(value, "");
        }
        return "";
    }

    public NewsViewerProperties getNewsViewerProperties() {
        return viewerProperties;
    }

    /**
     * Printing errors are logged and not rethrown, so the menu and button handlers need no error
     * handling of their own.
     */
    public final void printStory() {
        try {
            storyPane.printDocument(languageManager.getText("comp.newsnews.newsstory"));
        } catch (Exception e) {
            logger.error("Error while printing news story", e);
        }
    }

    public Component getOwner() {
        return owner;
    }

    public void setOwner(Component owner) {
        this.owner = owner;
    }

    /**
     * A ticker owner shows its own properties view for this panel under the "story" key. A NewsPad
     * owner gets a NewsPropertiesDialog centred on this panel's window. Any other owner, including
     * null, gets nothing.
     */
    protected final void showStoryProperties() {
        if (owner instanceof NewsTickerPanel) {
            ((NewsTickerPanel) owner).showProperties("story", this);
        } else if (owner instanceof NewsPad) {
            NewsPad newsPad = (NewsPad) owner;
            NewsPropertiesDialog npd = new NewsPropertiesDialog(newsPad, "story");
            GuiUtil.centerComponentOn(npd, GuiUtil.getParentWindow(this));
            npd.setVisible(true);
        }
    }

    /* package access */
    final class HeaderPanel extends JPanel {
        /**
         * Clickable expand/collapse toggle; its current icon is the only record of whether the
         * details are shown.
         */
        private JLabel iconLabel;
        /**
         * Package-visible so the outer panel can set the headline and icon and attach the popup
         * listener to it.
         */
        JLabel titleLabel;

        private JButton searchButton;
        private JButton copyButton;
        private JButton printButton;

        /**
         * Maps each NewsField to two labels: the field name followed by a colon at index 0, and
         * the field value at index 1.
         */
        Map fieldLabels;
        private JPanel detailPanel;
        /**
         * Package-visible so addHeaderButton can append buttons to it.
         */
        JPanel buttonPanel;

        /**
         * Lays out a title row (toggle icon, headline, buttons) above a grid of six detail rows
         * that starts hidden, with a one-pixel accent line and matching inset along the bottom
         * edge.
         */
        private HeaderPanel() {
            super(new BorderLayout(0, 0));
            setOpaque(true);

            setBorder(new Border() {
                public final void paintBorder(Component component,
                                              Graphics graphics, int xOrigin, int yOrigin,
                                              int width, int height) {
                    graphics.setColor(viewerProperties.accentColor);
                    graphics.drawLine(0, height - 1, width - 1, height - 1);
                }

                public final Insets getBorderInsets(Component component) {
                    return new Insets(0, 0, 1, 0);
                }

                public final boolean isBorderOpaque() {
                    return false;
                }
            });

            iconLabel = new LCLabel();
            iconLabel.setCursor(GuiUtil.handCursor);
            // A single press on the icon toggles the details.
            iconLabel.addMouseListener(new MouseAdapter() {
                @Override
                public final void mousePressed(MouseEvent e) {
                    toggleDetails();
                }
            });

            titleLabel = new JLabel();
            titleLabel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            titleLabel.addMouseListener(new MouseAdapter() {
                @Override
                public final void mousePressed(MouseEvent e) {
                    // On the headline only a left double-click toggles the details, which leaves
                    // right-clicks to the popup listener.
                    if (e.getClickCount() > 1 && e.getButton() == MouseEvent.BUTTON1) {
                        toggleDetails();
                    }
                }
            });

            JPanel titlePanel = new JPanel(new BorderLayout(2, 0));
            titlePanel.setOpaque(false);
            titlePanel.add(iconLabel, BorderLayout.WEST);
            titlePanel.add(titleLabel, BorderLayout.CENTER);

            searchButton = new SmallButton(languageManager.getCommonText("search"));
            searchButton.setToolTipText(languageManager.getText("comp.newsnews.searchns"));
            searchButton.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent e) {
                    showSearch();
                }
            });

            copyButton = new SmallButton(languageManager.getCommonText("copy"));
            copyButton.setToolTipText(languageManager.getText("comp.newsnews.cpnsclip"));
            copyButton.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent e) {
                    storyPane.copySelection();
                }
            });

            printButton = new SmallButton(languageManager.getCommonText("print"));
            printButton.setToolTipText(languageManager.getText("comp.newsnews.pns"));
            printButton.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent e) {
                    printStory();
                }
            });

            buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
            buttonPanel.setOpaque(false);
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
            buttonPanel.add(searchButton);
            buttonPanel.add(copyButton);
            buttonPanel.add(printButton);

            // GridBagLayout with default constraints centres the button row vertically in the east
            // slot instead of stretching it.
            JPanel panel = new JPanel(new GridBagLayout());
            panel.setOpaque(false);
            panel.add(buttonPanel, new GridBagConstraints());

            JPanel headerPanel = new JPanel(new BorderLayout(0, 0));
            headerPanel.setOpaque(false);
            headerPanel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
            headerPanel.add(titlePanel, BorderLayout.CENTER);
            headerPanel.add(panel, BorderLayout.EAST);

            // create the nice headers
            Collection fields = Arrays.asList(new NewsField[]{
                    StandardNewsFields.dateField,
                    StandardNewsFields.timeField,
                    StandardNewsFields.serviceField,
                    StandardNewsFields.storyNumField,
                    StandardNewsFields.newsIdField,
                    StandardNewsFields.symbolsField
            });

            fieldLabels = new HashMap();
            GridPanel detailGrid = new GridPanel();
            detailGrid.setOpaque(false);

            // i moves on once per field, so the rows follow the list order of date, time, service,
            // story number, news id and symbols, even though fieldLabels is a HashMap.
            int i = 0;
            for (Object field : fields) {
                fieldLabels.put(field,
                        new LCLabel[]{new LCLabel(field.toString() + ":"), new LCLabel()});

                detailGrid.addComponentRow(null, (Component[]) fieldLabels.get(field),
                        0, i++, 1, 1);
            }

            detailPanel = new JPanel(new BorderLayout(0, 0));
            detailPanel.setOpaque(false);
            detailPanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 0));
            detailPanel.add(detailGrid, BorderLayout.WEST);
            detailPanel.setVisible(false);
            // The icon label has no icon yet, so this first toggle takes the else branch: it sets
            // the expand icon and keeps the details hidden. The next click switches to the
            // collapse icon and shows them.
            toggleDetails();

            add(headerPanel, BorderLayout.NORTH);
            add(detailPanel, BorderLayout.CENTER);
            // The minimum size is that of the title row alone, so the detail grid can be squeezed
            // out of view.
            setMinimumSize(headerPanel.getMinimumSize());
        }

        /**
         * Decides whether to show or hide by comparing the current icon to
         * ResourceManager.expandIcon by identity.
         */
        void toggleDetails() {
            Icon icon = iconLabel.getIcon();

            if (icon == ResourceManager.expandIcon) {
                iconLabel.setIcon(ResourceManager.collapseIcon);
                iconLabel.setToolTipText(languageManager.getText("comp.newsnews.clkhidedet"));
                detailPanel.setVisible(true);
            } else {
                iconLabel.setIcon(ResourceManager.expandIcon);
                iconLabel.setToolTipText(languageManager.getText("comp.newsnews.clkndet"));
                detailPanel.setVisible(false);
            }
        }

        /**
         * Enables or disables all three buttons together from isStoryLoaded; it runs whenever the
         * story is replaced or its body arrives.
         */
        void updateButtons() {
            boolean isLoaded = isStoryLoaded();
            searchButton.setEnabled(isLoaded);
            copyButton.setEnabled(isLoaded);
            printButton.setEnabled(isLoaded);
        }
    }

    /**
     * Returns a command for print, search or copy only when the owner is a NewsPad and the story
     * is loaded; any other case or action gets null.
     */
    public final Command getActionCommand(ActionInfo actionInfo) {
        if ((owner instanceof NewsPad)) {
            boolean storyLoaded = isStoryLoaded();
            if (actionInfo == ActionInfo.PAD_PRINT && storyLoaded) {
                return new Command() {
                    public final void execute() {
                        printStory();
                    }
                };
            } else if (actionInfo == ActionInfo.NEWS_SEARCH && storyLoaded) {
                return new Command() {
                    public final void execute() {
                        showSearch();
                    }
                };
            } else if (actionInfo == ActionInfo.NEWS_COPY && storyLoaded) {
                return new Command() {
                    public final void execute() {
                        storyPane.copySelection();
                    }
                };
            }
        }
        return null;
    }
}
