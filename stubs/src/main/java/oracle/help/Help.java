// Stand-in for oracle.help.Help of Oracle Help for Java (served by no registry): the help window; the stand-in shows the topic id and help set in a small frame.
package oracle.help;

import java.awt.Image;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import oracle.help.library.Book;

public class Help {
    private Image iconImage;
    private JFrame frame;

    public Help(boolean combineBooks, boolean showNavigator, boolean showToolbar) {
    }

    public void setIconImage(Image image) {
        this.iconImage = image;
    }

    public void showTopic(Book book, String topicId) {
        if (frame == null) {
            frame = new JFrame("Help");
            frame.setIconImage(iconImage);
            frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        }
        frame.getContentPane().removeAll();
        frame.getContentPane().add(new JLabel("Help topic " + topicId + " of " + book, SwingConstants.CENTER));
        frame.setSize(400, 120);
        frame.setVisible(true);
    }
}
