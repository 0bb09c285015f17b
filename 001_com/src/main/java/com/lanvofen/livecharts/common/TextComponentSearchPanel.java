/*
 * Adds text search to SearchPanel for a JTextComponent. It installs its own DefaultHighlighter on
 * the component. Every search entry point (updateSearch, findNext, findPrevious, and onAction when
 * a match exists) runs findMatch, which clears highlights, finds the next or previous match from a
 * start position, wraps around when nothing lies in that direction, highlights the match and puts
 * the caret at its end. matchStart and matchEnd carry the current match between calls, and
 * matchCount holds the total last counted with highlight-all turned on.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.util.Debug;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

public final class TextComponentSearchPanel extends SearchPanel {
  private JTextComponent textComponent;

  private boolean autoWrap = false;

  private int matchStart = 0;

  private int matchEnd = 0;

  private Highlighter highlighter;

  private Highlighter.HighlightPainter matchPainter;

  private Highlighter.HighlightPainter allMatchPainter;

  private int matchCount = 0;

  public TextComponentSearchPanel(JTextComponent textComponent) {
    this(textComponent, true);
  }

  public TextComponentSearchPanel(JTextComponent textComponent, boolean autoWrap) {
    super(autoWrap);

    this.textComponent = textComponent;
    highlighter = new DefaultHighlighter();
    // Replaces any highlighter the component already had, so only this panel's highlights are
    // shown.
    textComponent.setHighlighter(highlighter);
    // Builds the two painters. matchStart and matchEnd are both 0 here, so no search runs yet.
    onAction();
  }

  /**
   * Reloads both highlight colors from properties and, when a match exists, searches again from
   * its start so the new colors are applied.
   */
  public final void onAction() {
    matchPainter = new DefaultHighlighter.DefaultHighlightPainter(LCProperties.getInstance()
        .getColor("UI_HIGHLIGHT_BG"));
    allMatchPainter = new DefaultHighlighter.DefaultHighlightPainter(LCProperties.getInstance()
        .getColor("UI_HIGHLIGHT_ALL_BG"));

    if (matchStart < matchEnd) {
      findMatch(matchStart, true);
    }
  }

  private void findMatch(int position, boolean down) {
    
    highlighter.removeAllHighlights();
    // If the caret is no longer at the end of the last match, the search starts from the caret
    // instead. With a match at 10..15 and the caret at 15, the position passed in is kept; if the
    // user clicked at 40, the search starts at 40.
    if (matchEnd != textComponent.getCaretPosition())
      position = textComponent.getCaretPosition();

    String originalSearchText = getSearchText();
    int matchLength = originalSearchText.length();
    // Empty search text clears the match and counts as success, not failure.
    if (matchLength == 0) {
      matchEnd = matchStart;
      textComponent.setCaretPosition(matchEnd);
      setSearchFail(false);
      return;
    }

    String searchText = originalSearchText;
    String searchIn = "";

    if (textComponent instanceof JEditorPane) {

      // Styled content: obtain its plain text from the document model
      int caretPosition = textComponent.getCaretPosition();
      try {
        
        // The caret is restored afterwards. If reading the text fails, searchIn stays "" and
        // nothing matches.
        searchIn = textComponent.getDocument().getText(0, textComponent.getDocument().getLength());
      } catch (Exception x) {
        Debug.logUnwrapped(x);
      }
      
      textComponent.setCaretPosition(caretPosition);
    } else {
      searchIn = textComponent.getText();
    }

    // Case-insensitive search uppercases both texts. matchLength was taken from the original
    // search text.
    if (!isMatchCase()) { 
      searchText = searchText.toUpperCase();
      searchIn = searchIn.toUpperCase();
    }

    int index = -1;

    // Position 0, or a position at or past the end, goes straight to a whole-text search. Backward
    // search starts at position - 1 so the match beginning at matchStart is not found again. With
    // a match at 20, findPrevious looks at index 19 and before.
    if (position > 0 && position < searchIn.length()) {
      index = (down) ? searchIn.indexOf(searchText, position) : searchIn.lastIndexOf(searchText,
          position - 1);
    }

    // Wrap-around: with nothing after the position, take the first occurrence; with nothing before
    // it, take the last.
    if (index < 0) {
      index = (down) ? searchIn.indexOf(searchText) : searchIn.lastIndexOf(searchText);
    }

    if (index >= 0) {
      try {
        matchStart = index;
        matchEnd = index + matchLength;
        highlighter.addHighlight(index, matchEnd, matchPainter);
        textComponent.setCaretPosition(matchEnd);
        
        
        // matchCount is only recalculated in highlight-all mode; otherwise it keeps its earlier
        // value.
        if (isHightlightAll()) {
          matchCount = 0;
          int pos = 0;
          // Scans without overlap by moving pos past each hit, so "AA" in "AAAA" counts 2. The
          // current match is counted but keeps its own painter.
          while ((pos = searchIn.indexOf(searchText, pos)) != -1) {
            
            try {
              if (pos != matchStart)
                highlighter.addHighlight(pos, pos + matchLength, allMatchPainter);

              pos += matchLength;
              matchCount++;
            } catch (BadLocationException x) {
              // Skips past a hit that could not be highlighted so the loop still ends.
              pos += matchLength;
              Debug.logUnwrapped(x);
            }
          }
        }
        setSearchFail(false);
      } catch (BadLocationException e) {
        setSearchFail(true);
        Debug.logUnwrapped(e);
      }
    } else {
      setSearchFail(true);
    }
  }

  @Override
  public final void updateSearch() {
    findMatch(matchStart, true);
  }

  @Override
  protected final void findNext() {
    findMatch(matchEnd, true);
  }

  @Override
  protected final void findPrevious() {
    findMatch(matchStart, false);
  }

  @Override
  protected final int getNumberOfMatches() {
    return matchCount;
  }

  @Override
  protected final void onHidden() {
    // Clears highlights only; matchStart and matchEnd are kept for the next search.
    highlighter.removeAllHighlights();
  }
}
