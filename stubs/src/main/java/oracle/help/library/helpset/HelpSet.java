// Stand-in for oracle.help.library.helpset.HelpSet of Oracle Help for Java (served by no registry): a help set read from a URL; the stand-in only checks that the URL can be read.
package oracle.help.library.helpset;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import oracle.help.library.Book;

public class HelpSet implements Book {
    private final URL url;

    public HelpSet(URL url) throws IOException {
        if (url == null) {
            throw new IOException("no help set URL");
        }
        try (InputStream in = url.openStream()) {
            in.read();
        }
        this.url = url;
    }

    @Override
    public String toString() {
        return url.toString();
    }
}
