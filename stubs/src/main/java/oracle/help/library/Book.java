// Stand-in for oracle.help.library.Book of Oracle Help for Java (served by no registry): a set of help topics; only the help set below is one.
package oracle.help.library;

public interface Book {
}
