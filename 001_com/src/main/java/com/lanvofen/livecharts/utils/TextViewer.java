package com.lanvofen.livecharts.utils;

import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.LCTextArea;
import com.lanvofen.livecharts.common.TextComponentSearchPanel;
import com.lanvofen.livecharts.dialogs.CommonFrame;
import com.lanvofen.livecharts.resources.ResourceManager;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * This class provides a frame for viewing text.
 */
public class TextViewer extends CommonFrame
{
    /**
     * The main text area.
     */
    protected LCTextArea textArea;
    
    /**
     * This supports the panel at the south of the window.
     */
    protected JPanel toolPanel;
    
    /**
     * Default constructor that initializes the instance.
     */
    public TextViewer()
    {
        super();
        init();
    }

    /**
     * Constructor that initializes with a <code>String</code> title.
     */
    public TextViewer( String title )
    {
        super( title );
        init();
    }
    
    /**
     * Constructor that initializes with a <code>String</code> title and 
     * a String containing the text to display.
     */
    public TextViewer( String title, String text )
    {
        super( title );
        init();
        
        // The text area exists only after init() has run, so the text can only be set after it.
        textArea.setText( text );
    }
    
    /**
     * Performs all common initialization operations.
     */
    private void init()
    {
        setSize( 640, 480 );
        setLayout( new BorderLayout() );
        setStateIconInfo( ResourceManager.pageStateIcon );

        textArea = new LCTextArea();
        textArea.setHoverColorEnabled( false );
        // The 2-pixel left inset keeps the text off the scroll pane's left edge.
        textArea.setBorder( new EmptyBorder( 0, 2, 0, 0 ) );
        add( new LCScrollPane( textArea ), BorderLayout.CENTER );
        
        toolPanel = new LCPanel();
        add( toolPanel, BorderLayout.SOUTH );
        toolPanel.setLayout( new BorderLayout() );
        
        // This empty panel fills the centre, so the search panel keeps its preferred width on the
        // left.
        LCPanel placePanel = new LCPanel();
        toolPanel.add( placePanel, BorderLayout.CENTER );
        
        // The search panel is bound to the text area, so the text area must be created first.
        TextComponentSearchPanel searchPanel =
                new TextComponentSearchPanel( textArea, false );
        toolPanel.add( searchPanel, BorderLayout.WEST );

        Font font = new Font( "Courier New", Font.PLAIN, 12 );
        textArea.setFont( font );
        textArea.setWrapStyleWord( true );
        textArea.setLineWrap( true );
        
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );
    }

    /**
     * Forwards request to cancel operations.
     */
    @Override
    protected final void onConfirm()
    {
        // Confirming is handled exactly like cancelling.
        onCancel();
    }
}
