/*
 * Row data for comment rows, which carry no market data: the numeric value is 0, precision and
 * type are -2, subscribe, unsubscribe and refresh do nothing, and the row is neither sortable nor
 * treated as a symbol. The id encodes the kind: a leading "##" gives a fixed comment, while a
 * single "#" or no prefix gives an expandable header. Expanded state comes from the attached
 * portfolio position. When it reports collapsed positions, the title and tooltip list the hidden
 * symbols.
 */
package com.lanvofen.livecharts.newquotes;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.IPortfolioPosition;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.util.common.CommonUtils;

import java.util.List;

public final class CommentRowDataProvider extends QuotesRowDataProvider {
    private String id;
    private String displayText;
    private boolean expandable = false;

    public CommentRowDataProvider(String inId) {
        setId(inId);
    }

    @Override
    public boolean isTreatedAsSymbol() {
        return false;
    }

    @Override
    protected double getNumericValue(ActiveField inField) {
        return 0.0;
    }

    @Override
    public int getFieldPrecision(ActiveField inField) {
        return -2;
    }

    @Override
    public int getFieldType(ActiveField inField) {
        return -2;
    }

    @Override
    public Object getFieldValue(ActiveField inField, QuoteTableProperties inQTP) {
        // Only the symbol field yields a value, the raw id; every other field is null.
        if (inField == StandardActiveFields.symbol) {
            return id;
        }
        return null;
    }

    @Override
    public boolean isHibernated() {
        return false;
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    @Override
    public void subscribe() {
    }

    @Override
    public void unsubscribe() {
    }

    @Override
    public void refresh() {
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    public boolean isExpanded() {
        // An expandable row with no position, or whose position reports no collapsed list, counts
        // as expanded.
        return expandable && (portfolioPosition == null || portfolioPosition.getCollapsedPositions() == null);
    }

    public boolean isExpandable() {
        return expandable;
    }

    @Override
    public String getTitle(QuoteTableProperties inQTP) {
        String ret = displayText;
        if (displayText != null && expandable && !isExpanded()) {
            // E.g. id "#Tech" collapsed over 4 symbols gives the title "Tech [4]".
            ret += " [" + portfolioPosition.getNumberOfCollapsedSymbols() + "]";
        }
        return ret;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String inId) {
        id = inId;
        // E.g. "#Tech" gives expandable with text "Tech", "##Note" gives non-expandable "Note",
        // and "Plain" gives expandable "Plain". A null id is expandable with null text.
        if (id != null && id.startsWith("#")) {
            expandable = !id.startsWith("##");
            displayText = id.substring(expandable ? 1 : 2);
        } else {
            expandable = true;
            displayText = id;
        }
        // Keeps the attached position's id in step with this row's id.
        if (portfolioPosition != null) {
            portfolioPosition.setId(inId);
        }
    }

    @Override
    public void setPortfolioPosition(IPortfolioPosition inPortfolioPosition) {
        portfolioPosition = inPortfolioPosition;
    }

    private String getPositionsInStatusText() {
        String ret = null;
        if (isExpanded()) {
            return null;
        }
        // Reached only when not expanded, which requires a non-null position with a non-null
        // collapsed list.
        final List children = portfolioPosition.getCollapsedPositions();
        final int numSymbols = portfolioPosition.getNumberOfCollapsedSymbols();
        if (children.size() != 0 && numSymbols != 0) {
            int numberOfSyms = 0;
            final StringBuilder sb = new StringBuilder();
            for (Object obj : children) {
                IPortfolioPosition position = (IPortfolioPosition) obj;
                if (position == null) {
                    continue;
                }
                String id = position.getId();
                // Nested comment children appear in italics, cut to 15 characters plus "...".
                if (id.startsWith("##")) {
                    id = id.substring(2);
                    if (id.length() > 15) {
                        id = id.substring(0, 15) + "...";
                    }
                    id = "<i>" + id + "</i>";
                }
                sb.append(",").append(id);
                // At most five names are listed; if numSymbols is larger, e.g. 7, ",..." is
                // appended. substring(1) then drops the leading comma.
                if (++numberOfSyms == 5) {
                    break;
                }
            }
            // Nothing was appended, e.g. every child was null, so there is no list to show.
            if (sb.length() <= 1) {
                return null;
            }
            if (numberOfSyms < numSymbols) {
                sb.append(",...");
            }
            ret = sb.substring(1);
        }
        return ret;
    }

    @Override
    public String getStatusText() {
        String ret;
        final StringBuffer sb = new StringBuffer("<i>");
        // Display text is split by CommonUtils.wrapText at width 100 and joined with <br> inside
        // italics. The collapsed-position list follows on its own line only for expandable rows
        // where it is non-empty.
        final String[] lines = CommonUtils.wrapText(displayText, 100);
        for (int loop = 0; loop < lines.length; loop++) {
            sb.append(loop > 0 ? "<br>" : "").append(lines[loop]);
        }
        sb.append("</i>");
        if (expandable && !CommonUtils.isEmpty((Object) (ret = getPositionsInStatusText()))) {
            sb.append("<br>").append(ret);
        }
        ret = sb.toString();
        return ret;
    }
}
