package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.tuple.RecordDataSource;
import com.lanvofen.jmaf.tuple.SessionRecordDataSource;
import com.lanvofen.livecharts.expressionshortcuts.ExpressionShortcutsManager;

import java.util.HashSet;
import java.util.Set;

/**
 * This conversion creates a RecordDataSourceFieldPair from an identifier.
 * The underlying RecordDataSource may come from an expression shortcut.
 */
public class ConvertIdentifierToRecordDataSourceFieldPair extends IdentifierImplicitConversion {
	
	/**
	 * Construct an instance of ConvertIdentifierToRecordDataSourceFieldPair which will use
	 * the specified Session.
	 */
	public ConvertIdentifierToRecordDataSourceFieldPair(Session session, boolean shortcutsEnabled) {
		// Each top-level converter starts with an empty set of visited shortcut names.
		this(session, shortcutsEnabled, new HashSet());
	}
	/**
	 * The visited set is stored as given, not copied. It is passed to the shortcut manager on
	 * every lookup for this conversion chain.
	 */
	public ConvertIdentifierToRecordDataSourceFieldPair(Session session, boolean shortcutsEnabled, Set visitedNames) {
		m_Session = session;
		m_VisitedNames = visitedNames;		
        m_ShortcutsEnabled = shortcutsEnabled;            
	}
    
    public Class getReturnType() {
        return RecordDataSourceFieldPair.class;
    }
        
    public final Object convert(Object source) {
        String name = source.toString();
        ExpressionShortcutsManager esm = ExpressionShortcutsManager.getInstance();            
        RecordDataSource rds;
        if (m_ShortcutsEnabled && esm.containsName(name, m_VisitedNames)) {
            String expression = esm.lookupExpression(name, m_VisitedNames);
            
            // Copy instead of adding to m_VisitedNames, so the name is marked only for this
            // expansion's nested interpreter and not for later conversions made by this converter.
            Set visitedNames = new HashSet(m_VisitedNames);
            visitedNames.add(name);
            RecordDataSourceExpressionInterpreter ldsi = createInterpreter(visitedNames);
            StringLexer lexer = new StringLexer(expression);
            // compile the shortcut expression into a RecordDataSource.
            RecordDataSource dataSource = (RecordDataSource)ldsi.evaluateAs(lexer, RecordDataSource.class);
            // The compiled shortcut takes on the shortcut's own name.
            rds = new RenamedRecordDataSource(name, dataSource);
        } else {
            rds = toRawDataSource(source);
        }        
    	// A null field means no field was named; the pair stands for the whole source.
    	return new RecordDataSourceFieldPair(rds, null);
    }
    
    /**
     * Creates the interpreter used to evaluate shortcut expressions. Subclasses
     * may override this to change the conversions present in the interpreter.
     */
    protected RecordDataSourceExpressionInterpreter createInterpreter(Set visitedNames) {
    	RecordDataSourceExpressionInterpreter ldsi = new RecordDataSourceExpressionInterpreter();
        // Nested converters share this session and flag but get the extended visited set, so
        // shortcuts inside a shortcut expand too.
        ldsi.addImplicitConverter(new ConvertIdentifierToRecordDataSource(m_Session, m_ShortcutsEnabled, visitedNames));
        ldsi.addImplicitConverter(new ConvertIdentifierToRecordDataSourceFieldPair(m_Session, m_ShortcutsEnabled, visitedNames));
        ldsi.addImplicitConverter(new ConvertDoubleToRecordDataSource());
    	return ldsi;
    }
    
    /**
     * Convert the source object directly to a raw DataSource
     */
    protected RecordDataSource toRawDataSource(Object source) {
        return new SessionRecordDataSource(new RawSymbolName(source.toString()), m_Session);
    }
    
    protected Session m_Session;
    private Set m_VisitedNames;
    protected boolean m_ShortcutsEnabled;
    
}
