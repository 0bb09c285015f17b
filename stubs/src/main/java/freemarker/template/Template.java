// Stand-in for the FreeMarker 1.x ("classic") template API, which no registry serves (FreeMarker 2.3
// on Maven Central has another API). Only the members that the callers use; it renders the parts
// of the classic syntax the templates use: ${expression}, <list items as item>...</list> and
// <if a>...<elseif b>...<else>...</if>.
package freemarker.template;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A compiled template. Expressions: names, a.b, a["b"], a[0], f(x, y), "text", 'text', numbers, ( ), !,
 * ==, !=, &&, || and + (text joining). A value counts as true in if when it is present and not
 * empty.
 */
public class Template {
    private List<Object> nodes = new ArrayList<Object>();
    private TemplateCache templateCache;

    /** An empty template: it renders nothing. */
    public Template() {
    }

    /** Reads and compiles the template text (UTF-8); a syntax error throws an IOException. */
    public Template(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            bytes.write(buf, 0, n);
        }
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        Parser parser = new Parser(text);
        nodes = parser.parseBlock(null);
    }

    /**
     * The cache is stored but never read in this stub; in classic FreeMarker it is where templates
     * named by <include> are looked up.
     */
    public void setTemplateCache(TemplateCache cache) {
        this.templateCache = cache;
    }

    /** Renders against the model; a model error is written in place as an HTML comment. */
    public void process(TemplateModelRoot model, PrintWriter out) {
        Map<String, Object> locals = new HashMap<String, Object>();
        try {
            render(nodes, model, locals, out);
        } catch (TemplateModelException ex) {
            out.print("<!-- " + ex.getMessage() + " -->");
        }
        out.flush();
    }

    // ---- rendering

    private static final class ListNode {
        Expr list;
        String var;
        List<Object> body;
    }

    private static final class IfNode {
        List<Expr> conditions = new ArrayList<Expr>();
        List<List<Object>> bodies = new ArrayList<List<Object>>();
        List<Object> elseBody;
    }

    private static void render(List<Object> nodes, TemplateHashModel root, Map<String, Object> locals,
            PrintWriter out) throws TemplateModelException {
        for (Object node : nodes) {
            if (node instanceof String) {
                out.print((String) node);
            } else if (node instanceof Expr) {
                out.print(asString(((Expr) node).eval(root, locals)));
            } else if (node instanceof ListNode) {
                ListNode ln = (ListNode) node;
                Object value = ln.list.eval(root, locals);
                if (value instanceof TemplateListModel) {
                    TemplateListModel list = (TemplateListModel) value;
                    Object saved = locals.get(ln.var);
                    boolean had = locals.containsKey(ln.var);
                    list.rewind();
                    while (list.hasNext()) {
                        locals.put(ln.var, list.next());
                        render(ln.body, root, locals, out);
                    }
                    if (had) {
                        locals.put(ln.var, saved);
                    } else {
                        locals.remove(ln.var);
                    }
                }
            } else {
                IfNode in = (IfNode) node;
                List<Object> chosen = in.elseBody;
                for (int i = 0; i < in.conditions.size(); i++) {
                    if (isTrue(in.conditions.get(i).eval(root, locals))) {
                        chosen = in.bodies.get(i);
                        break;
                    }
                }
                if (chosen != null) {
                    render(chosen, root, locals, out);
                }
            }
        }
    }

    static String asString(Object value) throws TemplateModelException {
        if (value instanceof TemplateScalarModel) {
            String s = ((TemplateScalarModel) value).getAsString();
            return s == null ? "" : s;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return "";
    }

    static boolean isTrue(Object value) throws TemplateModelException {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return ((String) value).length() > 0;
        }
        if (value instanceof TemplateModel) {
            return !((TemplateModel) value).isEmpty();
        }
        return value != null;
    }

    // ---- expressions

    private interface Expr {
        Object eval(TemplateHashModel root, Map<String, Object> locals) throws TemplateModelException;
    }

    private static final class ExprParser {
        private final String s;
        private int pos;

        ExprParser(String s) {
            this.s = s;
        }

        Expr parseAll() throws IOException {
            Expr e = or();
            skip();
            if (pos < s.length()) {
                throw new IOException("Unexpected '" + s.substring(pos) + "' in expression: " + s);
            }
            return e;
        }

        private void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        private boolean eat(String token) {
            skip();
            if (s.startsWith(token, pos)) {
                pos += token.length();
                return true;
            }
            return false;
        }

        private Expr or() throws IOException {
            Expr left = and();
            while (eat("||")) {
                final Expr a = left;
                final Expr b = and();
                left = (root, locals) -> isTrue(a.eval(root, locals)) || isTrue(b.eval(root, locals));
            }
            return left;
        }

        private Expr and() throws IOException {
            Expr left = equality();
            while (eat("&&")) {
                final Expr a = left;
                final Expr b = equality();
                left = (root, locals) -> isTrue(a.eval(root, locals)) && isTrue(b.eval(root, locals));
            }
            return left;
        }

        private Expr equality() throws IOException {
            final Expr a = concat();
            if (eat("==")) {
                final Expr b = concat();
                return (root, locals) -> asString(a.eval(root, locals)).equals(asString(b.eval(root, locals)));
            }
            if (eat("!=")) {
                final Expr b = concat();
                return (root, locals) -> !asString(a.eval(root, locals)).equals(asString(b.eval(root, locals)));
            }
            return a;
        }

        private Expr concat() throws IOException {
            Expr left = unary();
            while (eat("+")) {
                final Expr a = left;
                final Expr b = unary();
                left = (root, locals) -> asString(a.eval(root, locals)) + asString(b.eval(root, locals));
            }
            return left;
        }

        private Expr unary() throws IOException {
            skip();
            if (pos < s.length() && s.charAt(pos) == '!' && !s.startsWith("!=", pos)) {
                pos++;
                final Expr a = unary();
                return (root, locals) -> !isTrue(a.eval(root, locals));
            }
            return postfix();
        }

        private Expr postfix() throws IOException {
            Expr e = primary();
            while (true) {
                if (eat(".")) {
                    final Expr target = e;
                    final String name = identifier();
                    e = (root, locals) -> lookup(target.eval(root, locals), name);
                } else if (eat("[")) {
                    final Expr target = e;
                    final Expr key = or();
                    if (!eat("]")) {
                        throw new IOException("Missing ] in expression: " + s);
                    }
                    e = (root, locals) -> lookup(target.eval(root, locals), key.eval(root, locals));
                } else if (eat("(")) {
                    final Expr target = e;
                    final List<Expr> args = new ArrayList<Expr>();
                    if (!eat(")")) {
                        do {
                            args.add(or());
                        } while (eat(","));
                        if (!eat(")")) {
                            throw new IOException("Missing ) in expression: " + s);
                        }
                    }
                    e = (root, locals) -> call(target.eval(root, locals), args, root, locals);
                } else {
                    return e;
                }
            }
        }

        private Expr primary() throws IOException {
            skip();
            if (pos >= s.length()) {
                throw new IOException("Incomplete expression: " + s);
            }
            char c = s.charAt(pos);
            if (c == '(') {
                pos++;
                Expr e = or();
                if (!eat(")")) {
                    throw new IOException("Missing ) in expression: " + s);
                }
                return e;
            }
            if (c == '"' || c == '\'') {
                int end = s.indexOf(c, pos + 1);
                if (end < 0) {
                    throw new IOException("Unclosed string in expression: " + s);
                }
                final String literal = s.substring(pos + 1, end);
                pos = end + 1;
                return (root, locals) -> literal;
            }
            if (Character.isDigit(c)) {
                int start = pos;
                while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                    pos++;
                }
                final String digits = s.substring(start, pos);
                final Number number = digits.indexOf('.') >= 0 ? (Number) Double.valueOf(digits)
                        : (Number) Integer.valueOf(digits);
                return (root, locals) -> number;
            }
            final String name = identifier();
            return (root, locals) -> locals.containsKey(name) ? locals.get(name) : root.get(name);
        }

        private String identifier() throws IOException {
            skip();
            int start = pos;
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_')) {
                pos++;
            }
            if (start == pos) {
                throw new IOException("Name expected in expression: " + s);
            }
            return s.substring(start, pos);
        }
    }

    static Object call(Object target, List<Expr> args, TemplateHashModel root, Map<String, Object> locals)
            throws TemplateModelException {
        if (!(target instanceof TemplateMethodModel)) {
            throw new TemplateModelException("Not a function");
        }
        List<String> values = new ArrayList<String>();
        for (Expr arg : args) {
            values.add(asString(arg.eval(root, locals)));
        }
        return ((TemplateMethodModel) target).exec(values);
    }

    static Object lookup(Object target, Object key) throws TemplateModelException {
        if (key instanceof Number && target instanceof TemplateListModel) {
            try {
                return ((TemplateListModel) target).get(((Number) key).intValue());
            } catch (IndexOutOfBoundsException ex) {
                return null; // like any other missing value
            }
        }
        if (target instanceof TemplateHashModel) {
            return ((TemplateHashModel) target).get(asString(key));
        }
        return null;
    }

    // ---- template text

    private static final class Parser {
        private final String text;
        private int pos;
        /** The tag that ended the last block: "/list", "/if", "elseif" or "else". */
        private String endTag;
        private String endArgs;

        Parser(String text) {
            this.text = text;
        }

        /** Reads nodes until one of the end tags of the enclosing directive (or the end when null). */
        List<Object> parseBlock(String directive) throws IOException {
            List<Object> nodes = new ArrayList<Object>();
            StringBuilder plain = new StringBuilder();
            while (pos < text.length()) {
                if (text.startsWith("${", pos)) {
                    int end = closing(pos + 2, '}');
                    flush(plain, nodes);
                    nodes.add(new ExprParser(text.substring(pos + 2, end)).parseAll());
                    pos = end + 1;
                    continue;
                }
                // Only list, if, elseif, else and their end tags count as directives here, so
                // other classic directives such as <assign> or <include> pass through as plain
                // text, where real FreeMarker would run them.
                String tag = text.charAt(pos) == '<' ? tagAt(pos + 1) : null;
                if (tag == null) {
                    plain.append(text.charAt(pos++));
                    continue;
                }
                int start = pos + 1 + (text.charAt(pos + 1) == '#' ? 1 : 0) + tag.length();
                int end = closing(start, '>');
                String args = text.substring(start, end).trim();
                pos = end + 1;
                flush(plain, nodes);
                if (tag.equals("list")) {
                    nodes.add(parseList(args));
                } else if (tag.equals("if")) {
                    nodes.add(parseIf(args));
                } else {
                    boolean fits = "list".equals(directive) ? tag.equals("/list")
                            : "if".equals(directive) && !tag.equals("/list");
                    if (!fits) {
                        throw new IOException("Unexpected <" + tag + "> at " + pos);
                    }
                    endTag = tag;
                    endArgs = args;
                    return nodes;
                }
            }
            if (directive != null) {
                throw new IOException("Missing </" + directive + ">");
            }
            flush(plain, nodes);
            return nodes;
        }

        private ListNode parseList(String args) throws IOException {
            int as = args.lastIndexOf(" as ");
            if (as < 0) {
                throw new IOException("<list> needs 'items as name': " + args);
            }
            ListNode node = new ListNode();
            node.list = new ExprParser(args.substring(0, as)).parseAll();
            node.var = args.substring(as + 4).trim();
            node.body = parseBlock("list");
            return node;
        }

        private IfNode parseIf(String args) throws IOException {
            IfNode node = new IfNode();
            String condition = args;
            while (true) {
                node.conditions.add(new ExprParser(condition).parseAll());
                node.bodies.add(parseBlock("if"));
                if (endTag.equals("elseif")) {
                    condition = endArgs;
                    continue;
                }
                if (endTag.equals("else")) {
                    node.elseBody = parseBlock("if");
                    if (!endTag.equals("/if")) {
                        throw new IOException("<" + endTag + "> after <else>");
                    }
                }
                return node;
            }
        }

        /** The directive name of a tag starting at i (after '<'), or null for any other markup. */
        private String tagAt(int i) {
            if (i < text.length() && text.charAt(i) == '#') {
                i++;
            }
            String[] names = { "list", "if", "elseif", "else", "/list", "/if" };
            for (String name : names) {
                int after = i + name.length();
                if (text.startsWith(name, i) && after < text.length()
                        && (Character.isWhitespace(text.charAt(after)) || text.charAt(after) == '>')) {
                    return name;
                }
            }
            return null;
        }

        /** Index of the closing character, skipping quoted strings. */
        private int closing(int from, char close) throws IOException {
            char quote = 0;
            for (int i = from; i < text.length(); i++) {
                char c = text.charAt(i);
                if (quote != 0) {
                    if (c == quote) {
                        quote = 0;
                    }
                } else if (c == '"' || c == '\'') {
                    quote = c;
                } else if (c == close) {
                    return i;
                }
            }
            throw new IOException("Missing '" + close + "' after position " + from);
        }

        private static void flush(StringBuilder plain, List<Object> nodes) {
            if (plain.length() > 0) {
                nodes.add(plain.toString());
                plain.setLength(0);
            }
        }
    }
}
