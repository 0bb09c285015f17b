// Stand-in for oracle.help.CSHManager of Oracle Help for Java (served by no registry): context help; maps components to topic ids and shows the topic of a component or its nearest registered parent.
package oracle.help;

import java.awt.Component;
import java.util.Map;
import java.util.WeakHashMap;

import oracle.help.library.Book;

public class CSHManager {
    private final Help help;
    private final Map<Component, String> topics = new WeakHashMap<Component, String>();
    private Book defaultBook;

    public CSHManager(Help help) {
        this.help = help;
    }

    public void setDefaultBook(Book book) {
        this.defaultBook = book;
    }

    public void addBook(Book book, boolean merge) {
        if (defaultBook == null) {
            defaultBook = book;
        }
    }

    public void addComponent(Component component, String topicId, boolean recursive, boolean autoDisplay) {
        topics.put(component, topicId);
    }

    public void removeComponent(Component component) {
        topics.remove(component);
    }

    public void showHelpForComponent(Component component) throws Exception {
        for (Component c = component; c != null; c = c.getParent()) {
            String topic = topics.get(c);
            if (topic != null) {
                help.showTopic(defaultBook, topic);
                return;
            }
        }
        throw new Exception("no help topic for " + component);
    }
}
