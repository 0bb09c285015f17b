/*
 * Loads a message log file into a table and plays its entries through the session's API player.
 * Loading reads the file with an entry factory that binds each message to that player, then
 * installs the resulting model and names and renders its columns. The Step and Replay all buttons
 * hand control to that model. Until a log loads the buttons do nothing, and a failed load keeps
 * the previous model and table.
 */
package com.peltalor.tools.replay;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import com.peltalor.api.common.apiDingo.APIDingoPlayer;
import com.peltalor.api.common.apiDingo.DingoMessage;
import com.peltalor.api.japi.JSession;
import com.peltalor.generalgui.ui.context.SessionContext;
import com.peltalor.tools.TradingTools;
import com.peltalor.util.dingo.DingoLogEntry;
import com.peltalor.util.dingo.DingoTableModel;
import com.peltalor.util.dingo.MessageHeader;
import com.peltalor.util.dingo.MessageLogReader;
import com.peltalor.util.logging.LogFiles;

/**
 * Replays a message log of the session: the log's messages in a table, played one by one or all
 * (breakpoints stop a run) through the session's player, which writes each again to the japi log.
 */
public class ReplayWindow extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JTable table = new JTable();
    private final JTextField path = new JTextField(28);
    /**
     * Null until the first successful load, and replaced on each later one.
     */
    private DingoTableModel model;

    /** A logged message played through the session's API player. */
    static class APIDingoLogEntry extends DingoLogEntry {

        private final APIDingoPlayer player;

        APIDingoLogEntry(MessageHeader header, String text, APIDingoPlayer player) {
            super(header, text);
            this.player = player;
        }

        @Override
        public boolean play() {
            // Sends the entry's text as toString gives it, together with the header's tag, and
            // always returns true once play returns.
            player.play(new DingoMessage(toString(), getHeader().getTag()));
            return true;
        }

        @Override
        public Object getLogPlayer() {
            return "API";
        }
    }

    public ReplayWindow() {
        super(new BorderLayout(3, 3));
        // Pressing Enter in the path field loads the trimmed path.
        path.addActionListener(e -> load(new File(path.getText().trim())));
        JButton browse = new JButton("Open...");
        browse.addActionListener(e -> {
            // The chooser opens in the log directory, and cancelling loads nothing.
            JFileChooser chooser = new JFileChooser(LogFiles.getInstance().getLogDirectory());
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
                load(chooser.getSelectedFile());
        });
        JButton step = new JButton("Step");
        step.addActionListener(e -> {
            if (model != null)
                model.stepForward();
        });
        JButton all = new JButton("Replay all");
        all.addActionListener(e -> {
            if (model != null)
                model.replayAll();
        });
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(new JLabel("Log file"));
        top.add(path);
        top.add(browse);
        top.add(step);
        top.add(all);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(760, 260));
        add(top, BorderLayout.NORTH);
        add(scroll, BorderLayout.CENTER);
    }

    /** Shows the log's messages; a file that is no message log is told to the user. */
    boolean load(File file) {
        // The field shows the file even when the read fails, so the user can correct the path.
        path.setText(file.getPath());
        // The session must be a JSession. This cast runs before the try, so only the read itself
        // is caught below.
        APIDingoPlayer player = ((JSession) SessionContext.getInstance().getSession()).getDingoPlayer();
        try {
            model = MessageLogReader.read(file, (header, text) -> new APIDingoLogEntry(header, text, player));
        } catch (IOException | RuntimeException e) {
            TradingTools.showError(this, "Cannot read the message log " + file + ": " + e.getLocalizedMessage());
            // model is assigned only if read returns, so on failure the table keeps the previous
            // log.
            return false;
        }
        table.setModel(model);
        String[] names = { "", "Id", "Time", "Message", "Player", "Tag" };
        // Headers are named after setModel, which builds the columns anew from the model. The
        // model must give at least six columns.
        for (int i = 0; i < names.length; i++)
            table.getColumnModel().getColumn(i).setHeaderValue(names[i]);
        table.getColumnModel().getColumn(0).setCellRenderer(new javax.swing.table.DefaultTableCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void setValue(Object value) {
                DingoTableModel.BreakPointValue v = (DingoTableModel.BreakPointValue) value;
                // A breakpoint entry that was played successfully and is not current shows "B
                // played", and a null value shows blank.
                setText(v == null ? "" : (v.isBreakPoint ? "B " : "") + (v.isCurrent ? "> " : "") + (v.isPast ? (v.success ? "played" : "failed") : ""));
            }
        });
        table.getColumnModel().getColumn(3).setPreferredWidth(400);
        return true;
    }

    public static ReplayWindow open() {
        ReplayWindow w = new ReplayWindow();
        TradingTools.show("Message log replay", w);
        return w;
    }
}
