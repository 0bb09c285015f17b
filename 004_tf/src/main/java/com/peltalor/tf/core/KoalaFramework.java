/*
 * Builds the main test editor: stored koala full names in a list on the left, the current
 * KoalaComponent on the right, a toolbar above and a progress bar below. The list mirrors
 * datasource_.availableKoalaFullNames and is rebuilt by synchFilelist. Selecting an entry makes
 * valueChanged load it and place it on the right through setRightComponent, which disposes the
 * component it replaces. All toolbar buttons route to actionPerformed, which creates, saves,
 * deletes, refreshes or runs the component on the right, and the name field holds the id part of
 * its full name. A test runs on its own thread while every control is disabled, and results return
 * to the event thread through invokeLater.
 */
package com.peltalor.tf.core;

import com.peltalor.tf.swingstuff.Gui;
import com.peltalor.tf.swingstuff.MessageBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * TestFramework implementation
 */
public class KoalaFramework extends JComponent implements ListSelectionListener, ActionListener {

    private static final long serialVersionUID = -1L;

    /**
     * Icon paths are resolved relative to this class's package.
     */
    private final JButton btnNew=new JButton(new ImageIcon(KoalaFramework.class.getResource("resources/new-test.gif")));
    private final JButton btnDelete=new JButton(new ImageIcon(KoalaFramework.class.getResource("resources/delete-test.gif")));
    private final JButton btnSave=new JButton(new ImageIcon(KoalaFramework.class.getResource("resources/save-test.gif")));
    private final JButton btnTest=new JButton(new ImageIcon(KoalaFramework.class.getResource("resources/run-test.gif")));
    private final JButton btnRefresh=new JButton(new ImageIcon(KoalaFramework.class.getResource("resources/refresh-tests.gif")));
    private final JTextField txtTestName_ = new JTextField();
    private final JProgressBar bar_ = new JProgressBar();
    /**
     * Placeholder shown when nothing is selected or a load fails; the save handler recognises it
     * by identity, and its test returns a message other than SUCCESS, so running it reports an
     * error.
     */
    private final KoalaComponent EMPTY_PANEL = new KoalaComponent<String>() {
        private static final long serialVersionUID = 1L;

        public void set(String data) {}
        public String get() {return null;}
        @Override
        public String test() { return "No Test Selected."; }
    };
    private final JPanel testContainer_ = new JPanel(new BorderLayout());
    private final JList list = new JList();
    private final KoalaDataSource datasource_;
    /**
     * Index handled by the last valueChanged, with -1 meaning no selection; events reporting the
     * same index are ignored, so reselecting the current row does not reload the test.
     */
    private int lastIndex_ = -1;


    public KoalaFramework(KoalaDataSource datasource) {

        datasource_ = datasource;

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The name field becomes editable only once a test is selected or created.
        txtTestName_.setEditable(false);

        btnNew.setToolTipText("New Test");
        btnDelete.setToolTipText("Delete Test");
        btnSave.setToolTipText("Save Test");
        btnTest.setToolTipText("Run Test");
        btnRefresh.setToolTipText("Refresh");

        JToolBar tb = new JToolBar();
        tb.setFloatable(false);
        tb.add(btnNew);
        tb.add(btnSave);
        tb.addSeparator();
        tb.add(btnTest);
        tb.addSeparator();
        tb.add(btnRefresh);
        tb.addSeparator();
        tb.add(btnDelete);

        Gui g1 = new Gui();
        g1.set(tb,   10,10,-10,20);
        g1.set("Test Cases:",  10,40,100,18);
        g1.set(new JScrollPane(list), 10,60,-10,-10);

        Gui g2 = new Gui();
        g2.set("Test Case:",   10,10,80,18);
        g2.set(txtTestName_,   70,10,-10,18);
        g2.set(new JSeparator(),10,32,-10,5);
        g2.set(testContainer_,  10,40,-10,-10);

        Gui g3 = new Gui();
        g3.set(bar_, 10,8,40,6);
        g3.panel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.lightGray));
        g3.panel.setPreferredSize(new Dimension(0,18));
        testContainer_.setBorder(BorderFactory.createLineBorder(Color.lightGray));

        setLayout(new BorderLayout());
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, g1.panel, g2.panel );
        split.setBorder(null);
        g1.panel.setPreferredSize(new Dimension(200,0));
        add( split, BorderLayout.CENTER );
        add( g3.panel, BorderLayout.SOUTH);
        // The container is still empty here, so this first call has nothing to dispose.
        setRightComponent(EMPTY_PANEL);
        list.addListSelectionListener(this);
        btnSave.addActionListener( this );
        btnDelete.addActionListener( this );
        btnNew.addActionListener( this );
        btnTest.addActionListener( this );
        btnRefresh.addActionListener( this );
        synchFilelist();
    }

    /**
     * listen to events and process the events accordingly.
     */
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();

        if( src ==  btnTest ){
            // Captured before the thread starts, so the run uses the component shown at click time
            // even if the selection changes later.
            final KoalaComponent testKC = getRightComponent();
            new Thread("TEST-RUNNER"){
                {
                    // Instance initializer of the anonymous Thread: it runs during construction on
                    // the event thread, so the controls are disabled before start and before any
                    // result can re-enable them.
                    setTestIsRunning(true);
                }

                public void run(){

                    try {
                        final String s = testKC.test();
                        // A null result makes equals throw NullPointerException, which the catch
                        // below reports as a failure with an exception.
                        if(s.equals(KoalaComponent.SUCCESS)){
                            // UI changes and message boxes are posted back to the event thread
                            // instead of running on this worker thread.
                            SwingUtilities.invokeLater( new Runnable() {
                                public void run() {
                                    setTestIsRunning(false);
                                    MessageBox.info(KoalaFramework.this, "Success" );
                                }
                            } );

                        } else {
                            SwingUtilities.invokeLater( new Runnable() {
                                public void run() {
                                    setTestIsRunning(false);
                                    MessageBox.error(KoalaFramework.this, s);
                                }
                            } );
                        }

                    } catch (final Exception xe) {
                        SwingUtilities.invokeLater( new Runnable() {
                            public void run() {
                                setTestIsRunning(false);
                                MessageBox.error(KoalaFramework.this, "Test Failed with an exception", xe );
                            }
                        } );

                    }
                }

                private void setTestIsRunning(boolean flag) {
                    bar_.setIndeterminate(flag);
                    btnDelete.setEnabled(!flag);
                    btnNew.setEnabled(!flag);
                    btnTest.setEnabled(!flag);
                    btnRefresh.setEnabled(!flag);
                    btnSave.setEnabled(!flag);
                    list.setEnabled(!flag);
                }
            } .start();
        }

        if ( src == btnSave) {
            if(getRightComponent() == EMPTY_PANEL){
                MessageBox.error(this, "No Test Selected.");
                return;
            }

            // The id comes from the name field and the type from the component's class, so saving
            // under a changed name writes a new file and leaves the old one in place.
            String koalaId = txtTestName_.getText();
            if(koalaId.length() == 0){
                MessageBox.error(this, "Test needs to have a name.");
                return;
            }

            if(!datasource_.isValidKoalaId(koalaId)){
                MessageBox.error(this, "Invalid Test Name.");
                return;
            }

            KoalaComponent kc = getRightComponent();
            String koalaFullName = datasource_.toKoalaFullName(
                    datasource_.toKoalaType(kc),
                    koalaId);

            // Checked before saving, because afterwards the file exists; only a new file needs the
            // list rebuilt.
            boolean isNewFile = !Arrays.asList(datasource_.availableKoalaFullNames()).contains(koalaFullName);

            try {
                datasource_.save(kc, koalaFullName);
            } catch(RuntimeException re) {
                MessageBox.error(this, "Unable to save the test", re);
                return;
            }

            if( isNewFile ) {
                synchFilelist();
            }

            // Selecting the saved name fires valueChanged; when its index differs from lastIndex_,
            // the test is reloaded from the data source and replaces the edited component.
            list.setSelectedValue(koalaFullName, true);
            MessageBox.info(this,"Done");

        }

        if ( src == btnDelete ) {
            String filename = (String)list.getSelectedValue();
            if(filename == null){
                MessageBox.error(this,"No Test Selected.");
                return;
            }

            String q = MessageBox.question(this,"Are you sure you want to delete\n"+ "the selected Test ?");
            // Only the answer no cancels; any other answer goes on to delete.
            if( q.equals("no") ) { return; }

            boolean hasDeleted = datasource_.delete(filename);
            if( !hasDeleted ){
                MessageBox.error(this,"Unable to delete the file.");
                return;
            }

            // Rebuilding the model clears the selection, so valueChanged puts the placeholder in
            // place of the deleted test.
            synchFilelist();
        }

        if ( src == btnNew ) {
            String q = MessageBox.userInput(this, "Test Class:", datasource_.availableKoalaTypes());
            // A null answer ends the action with nothing changed.
            if(q == null ) { return; }

            KoalaComponent tc;
            try {
                tc = datasource_.create(q);
            } catch(RuntimeException re) {
                MessageBox.error(this, "Unable to instantiate the KoalaComponent", re);
                return;
            }
            // Clearing the selection fires valueChanged, which may install the placeholder and
            // lock the name field; the lines after it must come later to override that for the new
            // component.
            list.clearSelection();
            txtTestName_.setEditable(true);
            txtTestName_.setText("");
            setRightComponent(tc);
        }

        if ( src == btnRefresh ){
            synchFilelist();
        }

    }

    /**
     * Called when the list selection changes; loads the selected test, or
     * resets the swing components when there is no selected element.  
     */
    public void valueChanged(ListSelectionEvent e) {

        // Skips the intermediate events of a drag or a multi-step change and acts only on the
        // final one.
        if(e.getValueIsAdjusting()){
            return;
        }

        if(lastIndex_ == list.getSelectedIndex()){
            return;
        }
        lastIndex_ = list.getSelectedIndex();
        String filename = (String)list.getSelectedValue();
        if(filename == null){
            txtTestName_.setEditable(false);
            txtTestName_.setText("");
            setRightComponent(EMPTY_PANEL);
        } else {
            txtTestName_.setEditable(true);
            // The field shows only the id; save adds the type back from the component's class.
            txtTestName_.setText(datasource_.extractKoalaId(filename));
            KoalaComponent kc;
            try {
                kc = datasource_.load(filename);
            } catch(RuntimeException re) {
                MessageBox.error(KoalaFramework.this, "Exception in loading" , re);
                // lastIndex_ is already updated, so the failed row stays selected while the
                // placeholder is shown instead of the previous test.
                setRightComponent(EMPTY_PANEL);
                return;
            }
            setRightComponent(kc);
        }
    }

    private void synchFilelist() {
        String[] filenames = datasource_.availableKoalaFullNames();
        // Takes the model from a throwaway JList built on the array; JList.setModel clears the
        // current selection, which can fire valueChanged.
        list.setModel(new JList(filenames).getModel());
    }

    private void setRightComponent(KoalaComponent component) {
        // Read before removeAll, because afterwards the container no longer holds it; it is null
        // only on the first call.
        KoalaComponent disposeKC = getRightComponent();
        testContainer_.removeAll();
        if(disposeKC != null)
            disposeKC.dispose();
        // The container uses BorderLayout, so add without constraints places the component in the
        // centre, where it fills the editor area.
        testContainer_.add(component);
        // revalidate and repaint are needed because the child changed after the panel was laid
        // out.
        testContainer_.revalidate();
        testContainer_.repaint();

    }

    private KoalaComponent getRightComponent(){
        // The cast relies on the container holding only KoalaComponents, which setRightComponent
        // keeps true by always adding exactly one.
        return (testContainer_.getComponentCount() == 0) ? null : (KoalaComponent)testContainer_.getComponent(0);
    }
}
