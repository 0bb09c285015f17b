/*
 * Keeps a list of chart pages (workspaces) in step with the tabs of a tabbed pane, and handles
 * loading, saving, creating, copying, renaming, deleting, reordering and detaching those pages.
 * Each change to the list is made at the same index as the matching tab change, and tabMoved keeps
 * the list order in line with the pane. selectWorkspace switches pages: it hibernates the old
 * page, stores that page's screenshot on its tab, then resumes the new page and restores its
 * focused pad. In multi-page mode a "+" button and a right-click menu drive these actions; in
 * single-page mode the create and add methods clear the list first, so only one page is kept. A
 * detached page keeps its tab, which shows an attach placeholder until setWorkspaceAttached puts
 * the page's panel back.
 */
package com.lanvofen.livecharts;

import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.applets.LCPadLayout;
import com.lanvofen.livecharts.applets.MonsoonApplet;
import com.lanvofen.livecharts.applets.MonsoonFactory;
import com.lanvofen.livecharts.audit.AuditManager;
import com.lanvofen.livecharts.common.AdvancedTabbedPane;
import com.lanvofen.livecharts.common.AdvancedTabbedPaneListener;
import com.lanvofen.livecharts.common.CommonButton;
import com.lanvofen.livecharts.common.ImageCreator;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.MonsoonTabButton;
import com.lanvofen.livecharts.dialogs.InputDialog;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Acts as a listener of the tabbed pane and, through createImage, as the pane's screenshot source;
 * the constructor registers this object for both roles.
 */
public class LCWorkspaceManager implements AdvancedTabbedPaneListener,
                                           ImageCreator
{
  private static final LanguageManager languageManager = LanguageManager.getInstance();
  private static final AuditManager auditManager = AuditManager.getInstance();

  // fields
  private List workspaces = new ArrayList();


  /**
   * When false, only one page is kept: the create and add methods clear the list, and
   * loadWorkspaces builds only index 0.
   */
  private boolean multiPage;
  /**
   * Gates setTabbedPaneOrientation; when false, orientation requests are ignored.
   */
  private boolean tabOrientationEnabled;
  private AdvancedTabbedPane tabbedPane;

  /**
   * Layout description parsed by LCPadLayout; it is used for new pages and for saved pages that
   * have no "layout" key.
   */
  private String defaultLayout = "(h,1,(v,1,empty,empty),(v,1,empty,empty))";
  /**
   * The page last switched to by selectWorkspace or picked by loadWorkspaces; selectWorkspace
   * compares against it to decide whether the old page must be hibernated.
   */
  private LCWorkspace currentWorkspace = null;

  /**
   * Zero means no limit. The constructor clamps negatives to zero, so -5 also means unlimited.
   */
  private int maxWorkspaces = 0;
  private LCPadContainer padContainer;
  private MonsoonFactory monsoonFactory;
  /**
   * Stays null in single-page mode, so every place that updates its enabled state checks for null
   * first.
   */
  private MonsoonTabButton addButton;

  // ctors
  public LCWorkspaceManager(boolean isMultiPage, int maxWorkspaces, boolean tabOrientationEnabled)
  {
    this.multiPage = isMultiPage;
    this.tabOrientationEnabled = tabOrientationEnabled;
    this.maxWorkspaces = Math.max(0, maxWorkspaces);

    LCProperties props = LCProperties.getInstance();
    this.padContainer = LiveChartState.getInstance().getLcPadContainer();
    monsoonFactory = this.padContainer.getMonsoonFactory();

    // The factory builds the pane with this manager passed in; later steps add the button,
    // listeners and colours to it.
    tabbedPane = monsoonFactory.createWorkspaceTabbedPanel(this);
    if (isMultiPage)
    {
      // The "+" button reports its preferred height 2 pixels lower than the default.
      addButton = new MonsoonTabButton("+", tabbedPane)
      {
        public final Dimension getPreferredSize()
        {
          Dimension super_ret = super.getPreferredSize();
          return new Dimension( super_ret.width, super_ret.height - 2 );
        }
      };
      addButton.addActionListener( new ActionListener()
      {
        public final void actionPerformed( ActionEvent e )
        {
          // The limit is checked again at click time, because the page count may have changed
          // since the button was last enabled.
          if ( canAddWorkspace() )
          {
            final LCWorkspace workspace = createNewWorkspace();
            addWorkspace( workspace );
          }
        }
      } );
      addButton.setToolTipText( languageManager.getText( "comp.wrkspman.addnp" ) );
      tabbedPane.setAdditionalButtonComponent( new AdditionalButtonComponent(addButton, tabbedPane.getOrientation()) );
    }
    else
    {
      addButton = null;
    }
    // Tab buttons are shown only in multi-page mode.
    tabbedPane.setButtonsVisible(isMultiPage);
    tabbedPane.setScreenShotCreator(this);
    tabbedPane.addListener(this);

    tabbedPane.setBackground( props.getColor( "WRKSPC_TAB_BG" ) );
    tabbedPane.setForeground( props.getColor( "WRKSPC_TAB_FG" ) );
    final LCWorkspaceManager owner = this;
    tabbedPane.addMouseListener( new MouseAdapter()
    {
      public final void mouseClicked( MouseEvent evt )
      {
        // The popup check runs in both mouseClicked and mouseReleased because Java reports the
        // popup trigger on different events on different platforms. Any right-button click also
        // opens the menu.
        if (evt.isPopupTrigger() ||
            evt.getButton() == MouseEvent.BUTTON3)
        {
          handlePopupMenu(evt);
        }
        else if (evt.getClickCount() == 2 && evt.getButton() == MouseEvent.BUTTON1 )
        {
          // Renames only when the double-click source's class name starts with the Tab class name,
          // so Tab subclasses also match; double-clicks elsewhere on the pane do nothing.
          if (isMultiPage() &&
              evt.getComponent().getClass().getName().startsWith(AdvancedTabbedPane.Tab.class.getName()))
          {
            renameActivePage();
          }
        }
        else if (evt.getButton() == MouseEvent.BUTTON2)
        {
          // A middle click goes through deleteActivePage, which still asks for confirmation and
          // refuses to delete the last page.
          deleteActivePage();
        }
      }

      public final void mouseReleased( MouseEvent evt )
      {
        if (evt.isPopupTrigger() ||
            evt.getButton() == MouseEvent.BUTTON3)
        {
          handlePopupMenu(evt);
        }
      }

      private void handlePopupMenu(MouseEvent evt)
      {
        // The context menu exists only in multi-page mode.
        if (owner.multiPage)
        {
          // The index is captured when the menu opens. Every command below uses this captured
          // index even if the selection changes before the command runs.
          final int selectedIndex = owner.tabbedPane.getSelectedIndex();
          final LCWorkspace workspace = owner.getWorkspace(selectedIndex);

          LCPopupMenu menu = new LCPopupMenu();
          JMenuItem mi;

          mi = menu.addActionMenuItem( ActionInfo.GENERAL_NEWPAGE, new Command()
          {
            public final void execute()
            {
              auditManager.incrementCounter( "action.page.add" );
              final LCWorkspace newWorkspace = createNewWorkspace();
              insertWorkspaceAfterCurrent( newWorkspace );
            }
          } );
          mi.setText( languageManager.getText( "comp.wrkspman.addnp" ) );
          // Greyed out once maxWorkspaces is reached.
          mi.setEnabled( canAddWorkspace() );

          // rename
          menu.addSeparator();

          mi = menu.addActionMenuItem( ActionInfo.GENERAL_RENAMEPAGE, new Command()
          {
            public void execute()
            {
              owner.renameActivePage();
            }
          } );
          mi.setText( languageManager.format3( "comp.wrkspman.renptmpl", new Object[] { workspace.getName() } ) );

          // The delete entry appears only when there is more than one page, matching the guard
          // inside deleteActivePage.
          if (owner.workspaces.size() > 1)
          {
            mi = menu.addActionMenuItem( ActionInfo.GENERAL_DELETEPAGE, new Command()
            {
              public void execute()
              {
                owner.deleteActivePage();
              }
            } );
            mi.setText( languageManager.format3( "comp.wrkspman.delptmpl", new Object[] { workspace.getName() } ) );
          }

          // move
          menu.addSeparator();

          mi = menu.addMenuItem( languageManager.format3( "comp.wrkspman.moveptmpl",
                                                          new Object[]
                                                          {
                                                          workspace.getName(),
                                                          languageManager.getCommonText( "left" ).toLowerCase(languageManager.getLocale() ) } ),
                                 null,
                                 KeyEvent.VK_UNDEFINED,
                                 new Command()
          {
            public final void execute()
            {
              // Checks the bound again at run time; moving the first page left does nothing.
              if (selectedIndex > 0)
              {
                owner.tabbedPane.moveTab( selectedIndex, selectedIndex - 1 );
              }
            }
          } );
          mi.setEnabled( selectedIndex > 0 );

          mi = menu.addMenuItem( languageManager.format3( "comp.wrkspman.moveptmpl",
                                                          new Object[]
                                                          {
                                                          workspace.getName(),
                                                          languageManager.getCommonText( "right" ).toLowerCase(languageManager.getLocale() ) } ),
                                 null,
                                 KeyEvent.VK_UNDEFINED,
                                 new Command()
          {
            public final void execute()
            {
              if (selectedIndex < owner.getWorkspaces().size() - 1)
              {
                owner.tabbedPane.moveTab( selectedIndex, selectedIndex + 1 );
              }
            }
          } );
          // Example: with 3 pages, index 2 disables "move right" because 2 < 2 is false.
          mi.setEnabled( selectedIndex < owner.getWorkspaces().size() - 1 );

          // copy
          mi = menu.addActionMenuItem( ActionInfo.GENERAL_COPYPAGE, new Command()
          {
            public final void execute()
            {
              // Copying goes through tabClosed: -1 appends the copy at the end and 0 inserts it at
              // the front. The "copypageaslast" setting picks between them and defaults to append.
              LCSessionProperties sp = owner.padContainer.getDefaultSessionProperties();
              boolean insertAsLast = sp.getBoolean("copypageaslast", true );
              owner.tabClosed(selectedIndex, insertAsLast?-1:0);
            }
          } );
          mi.setText( languageManager.format3( "comp.wrkspman.copyptmpl", new Object[] { workspace.getName() } ) );
          mi.setEnabled( canAddWorkspace() );

          // Export and import exist only when the container is a MonsoonApplet; their commands
          // come from the applet itself.
          if (owner.padContainer instanceof MonsoonApplet)
          {
            MonsoonApplet monsoonApplet = (MonsoonApplet) owner.padContainer;

            // export page
            menu.addSeparator();
            menu.addActionMenuItem( ActionInfo.GENERAL_EXPORTPAGE, monsoonApplet.getCommand( ActionInfo.GENERAL_EXPORTPAGE ) );

            // import page
            mi = menu.addActionMenuItem( ActionInfo.GENERAL_IMPORTPAGE, monsoonApplet.getCommand( ActionInfo.GENERAL_IMPORTPAGE ) );
            mi.setEnabled( canAddWorkspace() );
          }

          // print
          menu.addSeparator();
          menu.addActionMenuItem( ActionInfo.GENERAL_PRINTPAGE, new Command()
          {
            public final void execute()
            {
              owner.printActivePage();
            }
          } );

          // detach
          menu.addSeparator();
          // The detached state is captured when the menu is built, so the label and the action it
          // runs always agree.
          final boolean bDetached = workspace.isDetached();
          menu.addMenuItem( languageManager.format3( bDetached ? "comp.wrkspman.attach" : "comp.wrkspman.detach",
                                                     new Object[] { workspace.getName() } ),
                            null,
                            KeyEvent.VK_UNDEFINED,
                            new Command()
          {
            public final void execute()
            {
              if (!bDetached)
              {
                owner.detachWorkspace(workspace, null);
              }
              else
              {
                owner.setWorkspaceAttached(workspace, true);
              }
            }
          } );

          // The menu appears at the click position, relative to the component that received the
          // event.
          menu.show((Component)evt.getSource(), evt.getX(), evt.getY() );
        }
      }
    } );
  }

  /**
   * Example: with maxWorkspaces 5 and 5 pages this returns false; with maxWorkspaces 0 it always
   * returns true.
   */
  public final boolean canAddWorkspace()
  {
    if ((maxWorkspaces == 0) || (workspaces.size() < maxWorkspaces))
    {
      return true;
    }

    return false;
  }

  public final void detachWorkspace( LCWorkspace workspace, ExternalWorkspaceWindow host )
  {
    // Passing -1 for position and size means no stored geometry, so the window keeps its own size.
    openDetachedWindow(workspace, host, -1, -1, -1, -1);
  }

  private void openDetachedWindow( final LCWorkspace workspace, ExternalWorkspaceWindow host, int x, int y, int w, int h )
  {
    // Calling this on a page that is already detached does nothing.
    if (!workspace.isDetached())
    {
      // Finds the tab by the page's panel, so the panel must still be inside the tab. The tab id
      // is kept because the index can change while the page is detached.
      final int selectedIndex = tabbedPane.indexOfComponent(workspace.getLayout().getPanel());
      final String tabId = tabbedPane.getId(selectedIndex);
      // The tab now shows a placeholder with an attach button instead of the page's panel.
      tabbedPane.setComponentAt( selectedIndex, new AttachPagePanel(workspace));

      // A given host window is reused as is; only a newly created window gets a size and position.
      ExternalWorkspaceWindow extWorkspaceWindow = host == null ? new ExternalWorkspaceWindow(LCWorkspaceManager.this, workspace) : host;
      if (host == null)
      {
        // Size is applied only when both stored dimensions are positive; the -1 defaults leave the
        // window's own size.
        if ((w > 0) && (h > 0))
        {
          extWorkspaceWindow.setSize(w, h);
        }
        // The stored position is clamped through GuiUtil before use, together with the stored
        // size.
        Point p = GuiUtil.clampToScreen(x, y, w, h);
        extWorkspaceWindow.setLocation(p.x, p.y);
      }
      // the workspace previously shown in this window goes back to its tab
      if (extWorkspaceWindow.hostedWorkspace != null)
      {
        extWorkspaceWindow.workspaceManager.setWorkspaceAttached(extWorkspaceWindow.hostedWorkspace, false);
      }
      extWorkspaceWindow.hostedWorkspace = workspace;
      extWorkspaceWindow.setTitle(workspace.getName());
      Component comp = workspace.getLayout().getPanel();
      JComponent contentPane = (JComponent) extWorkspaceWindow.getContentPane();
      // Clears whatever the window showed before, so only this page's panel is in the content
      // pane.
      contentPane.removeAll();
      contentPane.add(comp, BorderLayout.CENTER);
      contentPane.invalidate();
      // Passes the window and the tab id to the page; setWorkspaceAttached later finds the tab
      // through workspace.getTabId().
      workspace.detach(extWorkspaceWindow, tabId);

      comp.setVisible(true);
      extWorkspaceWindow.setVisible(true);
      extWorkspaceWindow.refreshSelectorText();
    }
  }

  /**
   * Reopens pages that were saved with "detached" set. Missing x and y default to 0, and missing w
   * and h default to -1, which keeps the window's default size.
   */
  public final void restoreDetachedWorkspaces()
  {
    for (Iterator iterator = workspaces.iterator(); iterator.hasNext();)
    {
      LCWorkspace workspace = (LCWorkspace)iterator.next();
      final LCSessionProperties props = workspace.getProperties();
      if (props.getBoolean("detached", false))
      {
        openDetachedWindow(workspace, null, props.getInt("detached.x", 0), props.getInt("detached.y", 0), props.getInt("detached.w", -1), props.getInt("detached.h", -1));
      }
    }
  }

  public final void setWorkspaceAttached( final LCWorkspace workspace, boolean bAttach )
  {
    // Pages that are not detached are left untouched.
    if (workspace.isDetached())
    {
      // Puts the page's panel back in place of the placeholder, looking up the tab by id rather
      // than by index.
      tabbedPane.setComponentAt(tabbedPane.indexOfId(workspace.getTabId()), workspace.getLayout().getPanel());
      workspace.setAttached(bAttach);
      // If the reattached page is not the one being shown, it is hibernated later on the event
      // queue, and each of its pads is reported closed to the applet with false.
      if (getActiveWorkspace() != workspace)
      {
        SwingUtilities.invokeLater( new Runnable()
        {
          public void run()
          {
            workspace.hibernate();
            if (padContainer instanceof MonsoonApplet)
            {
              for (Iterator pads = workspace.collectPads().iterator(); pads.hasNext();)
              {
                ( (MonsoonApplet)padContainer).onPadClose( (LCPad)pads.next(), false);
              }
            }
          }
        });
      }
    }
  }

  /**
   * Same as the context menu's copy entry, but uses the tab selected at call time.
   */
  public final void copyActivePage()
  {
    LCSessionProperties sp = padContainer.getDefaultSessionProperties();
    boolean insertAsLast = sp.getBoolean("copypageaslast", true );
    tabClosed(tabbedPane.getSelectedIndex(), insertAsLast?-1:0);
  }

  // public methods
  public final void renameActivePage()
  {
    // The index is captured when the dialog opens, so the accepted name goes to that tab.
    final int index = tabbedPane.getSelectedIndex();
    final LCWorkspace workspace = getWorkspace(index);
    final InputDialog dialog = new InputDialog( languageManager.getText( "comp.wrkspman.renp" ),
                                                languageManager.getText( "comp.wrkspman.pname" ).concat( ":" ),
                                                workspace.getName(),
                                                20,
                                                50) {
      // Rules: an empty name is rejected; keeping the current name is allowed; any other name that
      // matches an existing page ignoring case is rejected. Example: with pages "Page 2" and "Page
      // 3", renaming "Page 2" to "page 3" fails, and renaming it to "Page 2" succeeds.
      protected final boolean validate( String value )
      {
        if ( CommonUtils.isEmpty( value ) )
        {
          showError( languageManager.getText( "comp.wrkspman.invname" ) );
          return false;
        }
        else if ( !value.equals( workspace.getName() ) && hasWorkspaceNamed( value ) )
        {
          showError( languageManager.format3( "comp.npt.msgdialogtmpl", new Object[] { value } ) );
          return false;
        }

        // The name is applied inside validate, so an accepted value updates both the page and its
        // tab title at once.
        workspace.setName( value );
        tabbedPane.setTitleAt( index, value );

        return true;
      }
    };
    dialog.openDialog(null);
  }

  public final void deleteActivePage()
  {
    // The counter goes up on every call, even when deletion is refused or cancelled.
    auditManager.incrementCounter( "action.page.delete" );
    // The last remaining page can never be deleted.
    if ( workspaces.size() > 1 )
    {
      int index = tabbedPane.getSelectedIndex();
      LCWorkspace workspace = getWorkspace( index );

      int answer = GuiUtil.showQuestionDialog( null,
                                               languageManager.format3( "comp.wrkspman.delptmpl",
                                                                        new Object[] { workspace.getName() } ).concat( "?" ),
                                               false,
                                               ResourceManager.warningStateIcon.getIcon() );
      if ( answer == JOptionPane.YES_OPTION )
      {
        // A detached page is reattached first, so its panel is back in its tab when the tab is
        // removed.
        if (workspace.isDetached())
        {
          setWorkspaceAttached(workspace, true);
        }
        // The page is removed from the list and the pane at the same index, then disposed. The
        // page that is now selected is then resumed.
        workspaces.remove( workspace );
        tabbedPane.removeTabAt(index);
        workspace.dispose();
        refreshCurrentWorkspace();

        if ( addButton != null )
        {
          addButton.setEnabled( canAddWorkspace() );
        }
      }
    }
  }

  public final void loadWorkspaces(LCSessionProperties sp)
  {
    // Tabs are removed only in multi-page mode; the list is always emptied.
    workspaces.clear();

    if (multiPage)
    {
      tabbedPane.removeAll();
    }

    int workspaceCount = sp.getInt( "wrkspc.count", 0 );
    //
    // empty workspaces
    if (workspaceCount <= 0)
    {
      // Example: with no saved count, multi-page mode gets 3 pages and single-page mode gets 1.
      // The loop writes the default layout for indexes 0 to 2 in either mode.
      workspaceCount = multiPage ? 3 : 1;
      for (int i = 0; i < 3; ++i)
      {
        sp.setProperty("wrkspc" + i + ".layout", defaultLayout);
      }
    }

    // Which page to select: with "_internal.preservepage" set, the saved index is used; otherwise
    // STARTUP_ON_FIRST_PAGE forces page 0; otherwise the saved index is used.
    int selectedIndex = sp.getInt("wrkspc.selected", 0);
    if (sp.getBoolean("_internal.preservepage", false))
    {
      // the saved page is preserved
    }
    else if (LCProperties.getInstance().getBoolean("STARTUP_ON_FIRST_PAGE"))
    {
      selectedIndex = 0;
    }
    else
    {
      // otherwise we respect what is saved in settings
    }

    // A negative saved index becomes 0.
    if (selectedIndex < 0)
    {
      selectedIndex = 0;
    }

    // Single-page mode reads only the "wrkspc0." properties.
    int toloop = multiPage ? workspaceCount : 1;
    for ( int i = 0; i < toloop; i++ )
    {
      // Each page reads its own "wrkspcN." sub-properties, which saveWorkspaces writes with the
      // same prefix.
      LCSessionProperties workspaceProps = sp.getSubProperties( "wrkspc" + i + "." );
      if (!workspaceProps.containsKey("layout"))
      {
        workspaceProps.setProperty("layout", defaultLayout);
      }
      LCWorkspace workspace = loadWorkspace(workspaceProps);
      workspaces.add(workspace);
      // List and tabs are appended in the same order, so their indexes match.
      tabbedPane.addTab(workspace.getName(), workspace.getLayout().getPanel());
    }

    int loadedWorkspacesCount = workspaces.size();
    // Uses the saved index when it is in range, otherwise the first page, otherwise null. Example:
    // a saved index of 5 with 3 pages gives page 0.
    currentWorkspace = selectedIndex < loadedWorkspacesCount
                     ? (LCWorkspace)workspaces.get(selectedIndex)
                     : (loadedWorkspacesCount > 0) ? (LCWorkspace)workspaces.get( 0 ) : null;

    // When the pane's selection has to change in multi-page mode, the method returns right after
    // setSelectedIndex without calling refreshCurrentWorkspace. In every other case it calls
    // refreshCurrentWorkspace directly.
    if (selectedIndex >= 0 && selectedIndex < tabbedPane.getTabCount())
    {
      if (selectedIndex != tabbedPane.getSelectedIndex())
      {
        tabbedPane.setSelectedIndex(selectedIndex);
        if (multiPage)
        {
          return;
        }
      }
    }

    refreshCurrentWorkspace();
  }

  /**
   * Appends the page and selects its new last tab. In single-page mode the list is cleared first,
   * but the pane's tabs are not.
   */
  public final void addWorkspace(LCWorkspace workspace)
  {
    if (!multiPage)
    {
      workspaces.clear();
    }
    workspaces.add(workspace);
    tabbedPane.addTab(workspace.getName(), workspace.getLayout().getPanel());
    tabbedPane.setSelectedIndex(tabbedPane.getTabCount() - 1);

    if ( addButton != null )
    {
      addButton.setEnabled(canAddWorkspace());
    }
  }

  /**
   * Example: with 3 tabs and tab 1 selected, the page goes in at index 2 and is selected. With the
   * last tab selected, it falls back to addWorkspace.
   */
  public final void insertWorkspaceAfterCurrent(LCWorkspace workspace)
  {
    int selectedIndex = tabbedPane.getSelectedIndex();
    if (selectedIndex >= tabbedPane.getTabCount() - 1)
    {
      addWorkspace(workspace);
    }
    else
    {
      final LCWorkspace newWorkspace = workspace;
      selectedIndex++;
      // Insertion happens only when the target index lies inside the current list.
      if (selectedIndex >= 0 && selectedIndex < workspaces.size() )
      {
        if (!multiPage)
        {
          workspaces.clear();
        }
        workspaces.add( selectedIndex, newWorkspace );
        if (multiPage)
        {
          tabbedPane.addTab( newWorkspace.getName(), newWorkspace.getLayout().getPanel(), selectedIndex );
          tabbedPane.setSelectedIndex( selectedIndex );
        }

        if ( addButton != null )
        {
          addButton.setEnabled( canAddWorkspace() );
        }
      }
    }
  }

  /**
   * Builds a page with the default layout and a generated "page N" style name; it is not added to
   * the list, so the caller must add or insert it.
   */
  public final LCWorkspace createNewWorkspace()
  {
    if(!multiPage)
    {
      workspaces.clear();
    }
    final LCSessionProperties defaultSessionProperties = padContainer.getDefaultSessionProperties();
    LCPadLayout layout = new LCPadLayout(padContainer, defaultLayout, defaultSessionProperties);
    LCWorkspace workspace = monsoonFactory.createWorkspace(generateUniqueName((String)null), layout);
    return workspace;
  }

  /**
   * Same as createNewWorkspace, but uses the given layout description instead of the default.
   */
  public final LCWorkspace createWorkspaceWithLayout(final String layoutDesription)
  {
    if(!multiPage)
    {
      workspaces.clear();
    }

    final LCSessionProperties defaultSessionProperties = padContainer.getDefaultSessionProperties();
    LCPadLayout padLayout = new LCPadLayout(padContainer, layoutDesription, defaultSessionProperties);
    LCWorkspace workspace = monsoonFactory.createWorkspace(generateUniqueName((String)null), padLayout);
    return workspace;
  }

  /**
   * In single-page mode the name is the suggestion, or the localized first-page text. In
   * multi-page mode, a suggestion that no page has (ignoring case) is returned unchanged.
   * Otherwise a counter is added: "Report" becomes "Report (2)", then "(3)", and so on. With no
   * suggestion the counter starts at the tab count plus one, so 3 tabs give "page 4" in the
   * localized word, moving up until the name is free.
   */
  private String generateUniqueName( String suggestedName )
  {
    if (!multiPage)
    {
      return CommonUtils.stringOrDefault(suggestedName, languageManager.getText("comp.wrkspman.firstp"));
    }
    Set names = new HashSet();
    for ( Iterator i = workspaces.iterator(); i.hasNext(); )
    {
      names.add(((LCWorkspace)i.next()).getName().toLowerCase());
    }
    if (!CommonUtils.isEmpty( suggestedName ) )
    {
      if ( !names.contains(suggestedName.toLowerCase()))
      {
        return suggestedName;
      }
    }

    // A non-null but empty suggestion also starts at 1 and yields " (2)". loadWorkspace turns
    // empty names into null, so loaded pages take the "page N" form instead.
    int idx = suggestedName != null ? 1 : tabbedPane.getTabCount();
    String uniqueName;
    do
    {
      idx++;
      if ( suggestedName != null )
      {
        uniqueName = suggestedName + " (" + idx + ")";
      }
      else
      {
        uniqueName = languageManager.getCommonText( "page" ).concat( " " ) + idx;
      }
    }
    while ( names.contains( uniqueName.toLowerCase() ) );

    return uniqueName;
  }

  /**
   * The comparison ignores case, the same rule generateUniqueName uses.
   */
  public final boolean hasWorkspaceNamed( String name )
  {
    for ( Iterator iter = workspaces.iterator(); iter.hasNext(); )
    {
      LCWorkspace workspace = (LCWorkspace) iter.next();
      if ( workspace.getName().equalsIgnoreCase( name ) )
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Gives the page a unique name, using the saved name when it is free, and creates the page from
   * the given properties. It does not add the page to the list.
   */
  public final LCWorkspace loadWorkspace(LCSessionProperties sp)
  {
    String suggestedName = sp.getProperty("name");
    if (CommonUtils.isEmpty(suggestedName))
    {
      suggestedName = null;
    }
    String uniqueName = generateUniqueName(suggestedName);

    final LCWorkspace workspace = monsoonFactory.createWorkspace(uniqueName, sp);

    if (addButton != null)
    {
      addButton.setEnabled( canAddWorkspace() );
    }

    return workspace;
  }

  public Container getContainer()
  {
    return tabbedPane;
  }

  /**
   * Gathers the pads of every page, and of all pages in list order.
   */
  public final Set collectPads()
  {
    // LinkedHashSet keeps the pads in the order of the workspaces
    Set result = new LinkedHashSet();
    for (Iterator iterator = workspaces.iterator(); iterator.hasNext();)
    {
      final LCWorkspace workspace = (LCWorkspace) iterator.next();
      result.addAll(workspace.collectPads());
    }
    return result;
  }

  /**
   * Ready once a page is active, that is after the workspace was loaded.
   */
  public final boolean isReady()
  {
    // Returns false while the selected index is out of range, for example when no tab is selected
    // or the list is empty.
    return getActiveWorkspace() != null;
  }

  public boolean isMultiPage()
  {
    return multiPage;
  }

  /**
   * Returns the list itself, so changes made by callers change the manager's state.
   */
  public List getWorkspaces()
  {
    return workspaces;
  }

  /**
   * An index out of range gives null instead of an exception.
   */
  public LCWorkspace getWorkspace( int i )
  {
    LCWorkspace result = null;

    if ( ( i >= 0 ) && ( i < workspaces.size() ) )
    {
      result = (LCWorkspace) workspaces.get( i );
    }

    return result;
  }

  public LCWorkspace getActiveWorkspace()
  {
    // Single-page mode always uses index 0, whatever the pane reports.
    int idx = multiPage ? tabbedPane.getSelectedIndex() : 0;
    return getWorkspace(idx);
  }

  public LCPadLayout getActiveLayout()
  {
    LCWorkspace activeWorkspace = getActiveWorkspace();
    if (activeWorkspace != null)
    {
      return activeWorkspace.getLayout();
    }
    return null;
  }

  /**
   * Tabs are cleared first, then every page is disposed and the list emptied.
   */
  public final void closeAllWorkspaces()
  {
    if (tabbedPane != null)
    {
      tabbedPane.clearTabs();
    }

    for ( Iterator iter = workspaces.iterator(); iter.hasNext(); )
    {
      final LCWorkspace workspace = (LCWorkspace) iter.next();
      workspace.dispose();
    }

    workspaces.clear();
  }

  public String getDefaultLayout()
  {
    return defaultLayout;
  }

  public void setDefaultLayout( String defLayout )
  {
    this.defaultLayout = defLayout;
  }

  /**
   * Switching away from a page: its focused pad is remembered, and the page is hibernated unless
   * it is detached, since a detached page is still visible in its own window. Its tab then gets
   * its screenshot.
   */
  public final void selectWorkspace(int idx)
  {
    LCWorkspace workspace = getWorkspace(idx);
    if (workspace != currentWorkspace)
    {
      if (currentWorkspace != null)
      {
        LCPad focusedPad = padContainer.getFocusedPad();
        if (focusedPad != null && currentWorkspace.containsPad(focusedPad))
        {
          currentWorkspace.setPrevFocusedPad(focusedPad);
        }
        if (!currentWorkspace.isDetached())
        {
          currentWorkspace.hibernate();
        }
        final LCWorkspace oldWorkspace = currentWorkspace;
        int ind = 0;
        int oldWorkspaceIndex = -1;
        // Finds the old page's index by identity; if the page is no longer in the list, no
        // screenshot is stored.
        for (Iterator iterator = workspaces.iterator(); iterator.hasNext();)
        {
          final LCWorkspace ws = (LCWorkspace)iterator.next();
          if (ws == oldWorkspace)
          {
            oldWorkspaceIndex = ind;
            break;
          }
          ind++;
        }
        if (oldWorkspaceIndex >= 0)
        {
          tabbedPane.setScreenshotAt(oldWorkspaceIndex, currentWorkspace.getScreenShotImage());
        }
      }

      currentWorkspace = workspace;
      // Validation waits for the event queue and reads currentWorkspace when it runs, so if
      // another switch happens first, the latest page is the one validated.
      SwingUtilities.invokeLater( new Runnable()
      {
        public final void run()
        {
          LCPadLayout layout = currentWorkspace.getLayout();
          if ( layout != null )
          {
            Container container = layout.getPanel();
            if ( container != null )
            {
              container.validate();
            }
          }
        }
      } );
    }

    // The new page is resumed and onWorkspaceSelected is called even when the same page is
    // selected again.
    workspace.resume();
    onWorkspaceSelected( workspace );

    // Focus goes back to the remembered pad only if that pad still belongs to the page.
    LCPad prevFocusedPad = workspace.getPrevFocusedPad();
    if ( prevFocusedPad != null && workspace.containsPad(prevFocusedPad))
    {
      padContainer.changeFocusedPad( prevFocusedPad );
    }
  }

  /**
   * Keeps the list in the pane's order. Example: moving from 0 to 2 turns [A, B, C] into [B, C,
   * A].
   */
  public final void tabMoved(int from, int to)
  {
    LCWorkspace workspace = (LCWorkspace)workspaces.get(from);
    workspaces.remove(workspace);
    workspaces.add(to, workspace);
  }

  /**
   * Multi-page only. It hibernates the active page, builds a new page from the properties of the
   * page at selectedIndex under a unique name, inserts it at indexToInsert (-1 means at the end),
   * selects it and opens the rename dialog. Example: copying "A" from [A, B] with -1 adds "A (2)"
   * at index 2.
   */
  public final void tabClosed(int selectedIndex, int indexToInsert)
  {
    if (multiPage)
    {
      final LCWorkspace activeWorkspace = getActiveWorkspace();
      activeWorkspace.hibernate();
      final LCWorkspace oldWorkspace = (LCWorkspace)workspaces.get(selectedIndex);
      final String uniqueName = generateUniqueName(oldWorkspace.getName());

      LCWorkspace workspace = monsoonFactory.createWorkspace( uniqueName, oldWorkspace.getProperties() );
      if(indexToInsert == -1)
      {
        indexToInsert = workspaces.size();
      }
      workspaces.add(indexToInsert, workspace);
      tabbedPane.addTab(uniqueName, workspace.getLayout().getPanel(), indexToInsert);
      // Clears the selection before setting it, so the new index is set from a cleared state.
      tabbedPane.clearSelection();
      tabbedPane.setSelectedIndex(indexToInsert);

      renameActivePage();
    }
  }

  /**
   * Resumes the page at the pane's selected index, in both modes, and calls the selection hook for
   * it.
   */
  private void refreshCurrentWorkspace()
  {
    // resume current workspace
    LCWorkspace workspace = getWorkspace( tabbedPane.getSelectedIndex() );
    workspace.resume();
    onWorkspaceSelected( workspace );
  }

  /**
   * Writes "wrkspc.count", then "wrkspc.selected" in multi-page mode only, then each page's
   * properties under "wrkspcN.". Example: the second page's "layout" is stored as
   * "wrkspc1.layout", which loadWorkspaces reads back.
   */
  public final void saveWorkspaces(LCSessionProperties sp)
  {
    // save all workspace properties
    int workspaceCount = workspaces.size();

    sp.setInt( "wrkspc.count", workspaceCount );
    if( multiPage )
    {
      sp.setInt( "wrkspc.selected", tabbedPane.getSelectedIndex() );
    }

    for ( int i = 0; i < workspaceCount; ++i )
    {
      LCWorkspace workspace = getWorkspace( i );
      LCSessionProperties singleWorkspaceProps = workspace.getProperties();
      final String prefix = "wrkspc" + i + ".";
      sp.addAllWithPrefix( singleWorkspaceProps, prefix );
    }
  }

  public AdvancedTabbedPane getTabbedPane()
  {
    return tabbedPane;
  }

  /**
   * Updates the active page's screenshot before returning it; returns null when no page is active.
   */
  public final Image createImage()
  {
    LCWorkspace activeWorkspace = getActiveWorkspace();
    if (activeWorkspace != null)
    {
      activeWorkspace.updateScreenShot();
      return activeWorkspace.getScreenShotImage();
    }
    return null;
  }

  /**
   * Hook for subclasses, called after a page is resumed by selectWorkspace or
   * refreshCurrentWorkspace; it does nothing here.
   */
  protected void onWorkspaceSelected( LCWorkspace workspace )
  { }

  public final void refreshTabbedPane()
  {
    tabbedPane.updateScrollingLines();
  }

  /**
   * Prints only when an active page with a layout exists; otherwise an error dialog is shown.
   */
  public final void printActivePage()
  {
    LCWorkspace activeWorkspace = getActiveWorkspace();
    if (activeWorkspace != null && activeWorkspace.getLayout() != null)
    {
      activeWorkspace.print();
    }
    else
    {
      GuiUtil.showErrorDialog( GuiUtil.getMainComponent(), languageManager.getCommonText( "notopened" ) );
    }
  }

  /**
   * Does nothing unless orientation changes were enabled in the constructor.
   */
  public void setTabbedPaneOrientation(int orientation)
  {
    if (tabOrientationEnabled)
    {
      tabbedPane.setTabOrientation(orientation);
    }
  }

  public final boolean isTabOrientationEnabled()
  {
    return tabOrientationEnabled;
  }

  /**
   * Placeholder shown in a detached page's tab: a centred label and an attach button that calls
   * setWorkspaceAttached.
   */
  final class AttachPagePanel extends LCPanel
  {
    private AttachPagePanel(final LCWorkspace workspace)
    {
      setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
      // The button text is padded with two spaces on each side, and its preferred height is fixed
      // at 20 pixels.
      final CommonButton attachBtn = new CommonButton("  ".concat(languageManager.getText("common.attach")).concat("  "))
      {
        public final Dimension getPreferredSize()
        {
          Dimension superSize = super.getPreferredSize();
          return new Dimension(superSize.width, 20);
        }
      };
      // An alignment of 0.5 centres the label and the button across the vertical BoxLayout.
      attachBtn.setAlignmentX(0.5f);
      attachBtn.addActionListener(new ActionListener()
      {
        public final void actionPerformed(ActionEvent e)
        {
          setWorkspaceAttached( workspace, true );
        }
      });

      // Glue above and below the label and button keeps them vertically centred.
      add(Box.createVerticalGlue());

      final LCLabel label = new LCLabel(languageManager.getText("comp.wrkspman.detached"));
      label.setFont(new Font("Arial", Font.ITALIC, 11));
      label.setAlignmentX(0.5f);
      add(label);
      add(Box.createRigidArea(new Dimension(5, 5)));

      add(attachBtn);

      add(Box.createVerticalGlue());
    }

    /**
     * The empty-workspace drawing is painted over the normal background.
     */
    protected final void paintComponent(Graphics g)
    {
      super.paintComponent(g);
      GuiUtil.drawEmptyWorkspace( g, getWidth(), getHeight() );
    }
  }

  /**
   * Wraps the "+" button and adds a 1x2 spacer: above the button for orientation 0, below it for
   * orientation 1.
   */
  final class AdditionalButtonComponent extends JPanel implements AdvancedTabbedPane.TabOrientationComponent
  {
    private Component spacer;
    private int orientation;

    public AdditionalButtonComponent(Component buttonComponent, int orientation)
    {
      super(new BorderLayout( 0, 0 ));
      setOpaque(false);
      spacer = Box.createRigidArea(new Dimension(1,2));
      add(buttonComponent, BorderLayout.CENTER);
      // Starting at -1 makes the first setTabOrientation call differ from the stored value, so the
      // spacer is always placed once.
      this.orientation = -1;
      setTabOrientation(orientation);
    }

    public final void setTabOrientation(int to)
    {
      // Orientation values other than 0 and 1 are ignored and leave the current spacer position.
      if (to == 1 || to == 0 )
      {
        if (orientation != to)
        {
          orientation = to;
          // The spacer is removed before it is added again, so only one spacer is ever present.
          remove(spacer);
          add(spacer, to == 0 ? BorderLayout.NORTH : BorderLayout.SOUTH);
        }
      }
    }
  }

}
