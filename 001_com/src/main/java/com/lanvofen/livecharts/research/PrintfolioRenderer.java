/*
 * Prints the research panes of a panel as one print job, with each pane rendered as an HTML
 * document by its own DocumentRenderer. The print method maps each global page index to a pane and
 * to a page within that pane's document. It does this through per-pane contexts, built lazily,
 * that record where each document started and ended. With continuous printing on, a document that
 * ends partway down a page is followed on that page by the next one. printDocument runs the dialog
 * and the job on a separate thread.
 */
package com.lanvofen.livecharts.research;

import com.lanvofen.livecharts.html.DocumentRenderer;
import com.lanvofen.livecharts.print.border.BorderAroundPrintable;
import com.lanvofen.livecharts.print.border.BorderPrintInfo;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.List;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.text.html.HTMLDocument;

public class PrintfolioRenderer implements Printable {
    private static final Logger logger = Logger.getLogger(PrintfolioRenderer.class);
    private PrintfolioPanel panel;
    private boolean showDetails;
    private int paneCount = 0;
    private int minWidth;
    /**
     * Holds one ResearchRendererContext per pane, in pane order, so a list index equals a pane
     * index; getContext appends entries on demand.
     */
    private List contexts = new ArrayList();
    protected BorderPrintInfo borderPrintInfo;
    private boolean continuousPrinting = true;

    /**
     * startPage is the global page of the document's first page, so pageIndex minus startPage is
     * the page inside the document. endPage stays Integer.MAX_VALUE until the document is known to
     * have ended.
     */
    final class ResearchRendererContext {
        DocumentRenderer renderer;
        int startPage;
        int endPage;

        private ResearchRendererContext() {
        }
    }

    public PrintfolioRenderer(PrintfolioPanel panel, boolean showDetails) {
        this.panel = panel;
        this.showDetails = showDetails;
        paneCount = panel.getResearchPaneCount();
        // All documents are laid out at one width: at least 640, widened to the largest minimum
        // width of any pane.
        minWidth = 640;
        for (int i = 0; i < paneCount; i++) {
            minWidth = Math.max(minWidth, panel.getResearchPane(i).getMinimumSize().width);
        }
    }

    /**
     * Builds any missing contexts from the current list size up to index, all stamped with this
     * startPage. An existing context keeps its first startPage.
     */
    private ResearchRendererContext getContext(int startPage, int index) throws PrinterException {
        for (int i = contexts.size(); i <= index; i++) {
            ResearchRendererContext ctx = new ResearchRendererContext();
            ctx.renderer = createRenderer(i);
            ctx.startPage = startPage;
            ctx.endPage = Integer.MAX_VALUE;
            contexts.add(ctx);
        }
        return (ResearchRendererContext) contexts.get(index);
    }

    private DocumentRenderer createRenderer(int index) throws PrinterException {
        try {
            ResearchViewerPane pane = panel.getResearchPane(index);
            HTMLDocument doc = pane.createDocument(showDetails);
            Font font = pane.getFormatFont();
            String theme = pane.themeFor(showDetails);
            return new DocumentRenderer(doc, font, minWidth, theme);
        } catch (Exception e) {
            logger.error("Error while printing printfolio.", e);
            throw new PrinterException(e.getMessage());
        }
    }

    private int printPage(ResearchRendererContext ctx, Graphics g, PageFormat pageFormat, int pageIndex) {
        return printPageAt(ctx, 0, g, pageFormat, pageIndex);
    }

    private int printPageAt(ResearchRendererContext ctx, final double yOffset, Graphics g, PageFormat pageFormat, final int pageIndex) {
        PageFormat pf = pageFormat;
        if (yOffset > 0) {
            // shift the imageable area down so this document continues below the previous one
            pf = new PageFormat() {
                @Override
                public final double getImageableX() {
                    return pageFormat.getImageableX();
                }

                @Override
                public final double getImageableY() {
                    return pageFormat.getImageableY() + yOffset;
                }

                @Override
                public final double getImageableWidth() {
                    return pageFormat.getImageableWidth();
                }

                @Override
                public final double getImageableHeight() {
                    // The height shrinks by the offset so the bottom stays put: imageable Y 36 and
                    // height 720 with offset 300 give Y 336 and height 420.
                    return pageFormat.getImageableHeight() - yOffset;
                }
            };
        }
        // Drawing on a copy keeps any transform or clip the renderer sets out of g, which print
        // may reuse for a further pane on this page.
        Graphics g2 = g.create();
        int ret = ctx.renderer.print(g2, pf, pageIndex - ctx.startPage);
        g2.dispose();
        if (ret == Printable.NO_SUCH_PAGE) {
            ctx.endPage = pageIndex - 1;
        }

        return ret;
    }

    public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
        logger.trace("print: pageIndex = " + pageIndex);
        int index;
        ResearchRendererContext ctx = null;

        // Finds the first pane whose document has not ended before this page; a new context's
        // endPage of Integer.MAX_VALUE always stops the search.
        for (index = 0; index < paneCount; index++) {
            ctx = getContext(pageIndex, index);
            if (ctx.endPage >= pageIndex)
                break;
        }

        if (index >= paneCount)
            return Printable.NO_SUCH_PAGE;

        ctx = getContext(pageIndex, index);
        logger.trace("researchIndex = " + index + "   ctx.startPage = " + ctx.startPage);
        int ret = printPage(ctx, g, pageFormat, pageIndex);

        if (ret == Printable.NO_SUCH_PAGE && index < paneCount - 1) {
            index++;
            ctx = getContext(pageIndex, index);
            logger.trace("researchIndex = " + index + "   ctx.startPage = " + ctx.startPage);
            ret = printPage(ctx, g, pageFormat, pageIndex);
        }

        if (continuousPrinting && ret == Printable.PAGE_EXISTS) {
            double startY = 0;
            int scaledDoneY = 0;

            // Converts layout units to page points: an imageable width of 480 with minWidth 640
            // gives 0.75, so a maxY of 400 covers 300 points.
            final double scale = pageFormat.getImageableWidth() / minWidth;
            final double imHeight = pageFormat.getImageableHeight();
            logger.trace("scale = " + scale + "   imHeight = " + imHeight);
            // scaledDoneY starts at 0, the value of Printable.PAGE_EXISTS, so the loop runs while
            // each pane just drawn finished on this page and another pane remains.
            while (scaledDoneY == Printable.PAGE_EXISTS && ctx.renderer.isPageFinished() && index < paneCount - 1) {
                logger.trace("Page Finished - researchIndex: " + index + "  pageIndex: " + pageIndex + "  maxY: " + ctx.renderer.getPageMaxY());
                startY += (ctx.renderer.getPageMaxY() * scale);
                logger.trace("startY = " + startY);
                // Past 78% of the height, the next pane starts on the following page instead; with
                // imHeight 700, a startY of 560 gives 0.8 and stops.
                if (startY / imHeight > 0.78)
                    return ret;

                // Marks this pane as ending here so the next print call skips it, then adds a 6%
                // gap; with imHeight 700 and startY 300, the next pane starts at 342.
                ctx.endPage = pageIndex;
                startY += imHeight * 0.06;
                index++;
                ctx = getContext(pageIndex, index);
                scaledDoneY = printPageAt(ctx, startY, g, pageFormat, pageIndex);


            }
        }

        return ret;
    }

    public BorderPrintInfo getBorderPrintInfo() {
        return borderPrintInfo;
    }

    public void setBorderPrintInfo(BorderPrintInfo borderPrintInfo) {
        this.borderPrintInfo = borderPrintInfo;
    }

    /**
     * Returns at once. A set borderPrintInfo takes precedence over the title, and a non-empty
     * title alone gets a border with that title as its header. A cancelled dialog prints nothing,
     * and a PrinterException is only logged.
     */
    public final void printDocument(final String title) {
        new Thread() {
            @Override
            public final void run() {
                PrinterJob job = PrinterJob.getPrinterJob();
                PrintRequestAttributeSet printAttributes = PrintUtils.createJobAttributes(title);
                boolean doPrint = job.printDialog(printAttributes);
                if (doPrint) {
                    Printable printingObject;
                    if (borderPrintInfo != null) {
                        printingObject = new BorderAroundPrintable(PrintfolioRenderer.this, borderPrintInfo);
                    } else if (!CommonUtils.isEmpty((Object) title)) {
                        printingObject =
                                new BorderAroundPrintable(
                                        PrintfolioRenderer.this,
                                        new BorderPrintInfo().setHeaderTitle(title));
                    } else {
                        printingObject = PrintfolioRenderer.this;
                    }
                    job.setPrintable(printingObject);
                    try {
                        job.print(printAttributes);
                    } catch (PrinterException pe) {
                        logger.error("Error Printing Document");
                    }
                }
            }
        }.start();
    }

    public boolean isContinuousPrinting() {
        return continuousPrinting;
    }

    public void setContinuousPrinting(boolean continuousPrinting) {
        this.continuousPrinting = continuousPrinting;
    }

}
