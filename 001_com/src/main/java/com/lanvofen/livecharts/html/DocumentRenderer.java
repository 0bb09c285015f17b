/*
 * Prints a Swing editor pane's HTML or plain-text document page by page. The printer job calls
 * print once per page. It lays out the pane at the print width, clips to the printable area minus
 * any header and footer, and walks the view tree through paintView, paintChildViewsChecked and
 * paintTableView. Only views inside the current page's vertical band are painted. Paging state is
 * shared across calls: pageOffset grows by the previous pageHeight when a new page number arrives,
 * and paintView can lower pageHeight so that a view cut by the page bottom moves to the next page.
 * printDocument loads the document and then runs the dialog and job on its own thread.
 */
package com.lanvofen.livecharts.html;

import com.lanvofen.livecharts.print.border.BorderAroundPrintable;
import com.lanvofen.livecharts.print.border.BorderPrintInfo;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.JEditorPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;
import javax.swing.text.View;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

public class DocumentRenderer implements Printable {

    private static final Logger logger = Logger.getLogger(DocumentRenderer.class);

    /**
     * -1 means no page has been started yet, so the first call, with page 0, starts a new page.
     */
    protected int currentPage = -1;
    private JEditorPane editorPane;
    /**
     * Usable height of the current page. paintView may lower it, which also sets where the next
     * page begins.
     */
    protected int pageHeight = 0;
    /**
     * Document y shown at the top of the current page: the sum of the heights of all earlier
     * pages.
     */
    protected int pageOffset = 0;
    private boolean scaleWidthToFit = true;
    private Font font;
    /**
     * A value of zero or less lays out at the printable width with no scaling, because the
     * landscape and scale branches in print need a positive width.
     */
    private int printWidth = Integer.MIN_VALUE;
    private Color backgroundColor = Color.WHITE;
    protected BorderPrintInfo borderPrintInfo;
    private String headerText;
    private String footerText;
    private int headerFooterSpace = 5;
    private Rectangle clipRectangle;
    /**
     * Set for the current page only when the body's last child is painted and ends above the clip
     * bottom, meaning the document ends on this page.
     */
    private boolean pageFinished = false;
    /**
     * Lowest bottom edge of any leaf view painted on the current page. It is reset when a new page
     * starts.
     */
    private double pageMaxY = 0;

    public DocumentRenderer() {
    }

    public DocumentRenderer(HTMLDocument document, Font font, int printWidth, String theme) {
        loadDocument(document, theme);
        setFont(font);
        this.printWidth = printWidth;
    }

    public Document getDocument() {
        if (editorPane != null) {
            return editorPane.getDocument();
        } else {
            return null;
        }
    }

    public boolean getScaleWidthToFit() {
        return scaleWidthToFit;
    }


    /**
     * This method draws the view into the graphics object
     * provided. It is called once for every page to be printed.
     *
     * @param graphics   the graphics to render to
     * @param format     the page format to render into
     * @param pageNumber which page to draw
     * @return status for the draw operation request
     * @see java.awt.print.Printable
     */
    public int print(Graphics graphics, PageFormat format, int pageNumber) {
        double scale = 1.0;
        Graphics2D g2 = (Graphics2D) graphics;
        g2.setFont(editorPane.getFont());
        int width = printWidth;
        // In landscape the width is stretched by the width-to-height ratio of the printable area
        // so text reflows; for example, 500 with a 720x540 area gives 666.
        if (width > 0 && format.getOrientation() != PageFormat.PORTRAIT) {
            width = (int) (format.getImageableWidth() * printWidth / format.getImageableHeight());
        }
        // For example, a width of 800 on a 540-wide area gives a scale of 0.675; the clip below is
        // divided by the scale so it still covers the device area.
        if (scaleWidthToFit && width > format.getImageableWidth()) {
            scale = format.getImageableWidth() / width;
            g2.scale(scale, scale);
        }

        // The unbounded height lays out the whole document as one tall strip, which pages then
        // slice by offset.
        editorPane.setSize(Math.max(width + 2, (int) format.getImageableWidth()), Integer.MAX_VALUE);
        editorPane.validate();

        View rootView = editorPane.getUI().getRootView(editorPane);

        g2.setClip(
                (int) (format.getImageableX() / scale),
                (int) (format.getImageableY() / scale),
                (int) (format.getImageableWidth() / scale),
                (int) (format.getImageableHeight() / scale));
        // After translating, the clip starts at 0,0, so header, footer and page coordinates are
        // relative to the printable area's top left.
        g2.translate(g2.getClipBounds().getX(), g2.getClipBounds().getY());

        //Draw header
        if (headerText != null || footerText != null) {
            Rectangle rectangle = new Rectangle(g2.getClipBounds());
            FontMetrics fontMetrics = g2.getFontMetrics(editorPane.getFont());
            int fontHeight = fontMetrics.getHeight();
            int yHeader = fontMetrics.getLeading() + fontMetrics.getAscent();
            g2.setFont(editorPane.getFont());
            g2.setColor(Color.BLACK);
            if (headerText != null) {
                g2.drawString(headerText, 0, yHeader);
                // The header takes one font height plus the spacing from the top of the clip
                // available to the body.
                rectangle.y = fontHeight + headerFooterSpace;
                rectangle.height -= rectangle.y;
            }
            //Draw footer
            if (footerText != null) {
                // The footer baseline is placed so its descent ends one pixel above the clip
                // bottom.
                g2.drawString(footerText, 0, (int) g2.getClipBounds().getHeight() - fontMetrics.getDescent() - 1);
                rectangle.height -= fontHeight + headerFooterSpace;
            }
            g2.setClip(rectangle);
        }


        // Only a higher page number advances the paging state, so a repeated call for the same
        // page redraws the same band. For example, if page 0's height was lowered from 700 to 650,
        // page 1 starts at document y 650.
        if (pageNumber > currentPage) {
            clipRectangle = g2.getClipBounds();
            currentPage = pageNumber;
            pageOffset += pageHeight;
            pageHeight = clipRectangle.height;
            pageMaxY = 0;
        }
        pageFinished = false;
        // Placing the root at y = -pageOffset shifts the document up, so the current page's band
        // lands inside the clip.
        Rectangle rectangle = new Rectangle(0, -pageOffset, (int) editorPane.getMinimumSize().getWidth(), (int) editorPane.getPreferredSize().getHeight());
        boolean painted = paintView(g2, rectangle, rootView);
        // Once no view is painted inside the band, NO_SUCH_PAGE ends the print job.
        return painted ? PAGE_EXISTS : NO_SUCH_PAGE;
    }

    /**
     * The document and font are set on the calling thread, before the print thread starts.
     */
    public final void printDocument(HTMLDocument document, Font font, int printWidth, String theme, final String title) {
        loadDocument(document, theme);
        setFont(font);
        this.printWidth = printWidth;
        Thread printThread = new Thread() {
            @Override
            public final void run() {
                PrinterJob printJob = PrinterJob.getPrinterJob();
                PrintRequestAttributeSet attributeSet = PrintUtils.createJobAttributes(title);
                if (printJob.printDialog(attributeSet)) {
                    Printable printable;
                    // An explicit borderPrintInfo takes priority; otherwise a non-empty title
                    // becomes the header of a bordered printable; otherwise the renderer prints
                    // unwrapped.
                    if (borderPrintInfo != null) {
                        printable = new BorderAroundPrintable(DocumentRenderer.this, borderPrintInfo);
                    } else if (!CommonUtils.isEmpty(title)) {
                        BorderPrintInfo borderPrintInfo = new BorderPrintInfo().setHeaderTitle(title);
                        printable = new BorderAroundPrintable(DocumentRenderer.this, borderPrintInfo);
                    } else {
                        printable = DocumentRenderer.this;
                    }

                    printJob.setPrintable(printable);
                    // Each run starts from the starting paging values, so page 0 is set up anew.
                    pageOffset = 0;
                    pageHeight = 0;
                    currentPage = -1;
                    try {
                        printJob.print(attributeSet);
                    } catch (PrinterException pe) {
                        // After a failed job the paging state is reset so the next run starts
                        // again from page 0.
                        pageOffset = 0;
                        pageHeight = 0;
                        currentPage = -1;
                        logger.error("Error Printing Document");
                    }
                }
            }
        };
        printThread.start();
    }

    private void setFont(Font font) {
        this.font = font;
        // The font is applied only once a pane exists, so the constructors load the document
        // before calling this.
        if (this.font != null && editorPane != null) {
            editorPane.setFont(this.font);
        }
    }

    /**
     * Recursively searches every descendant for a td element. It returns on the first match and
     * gives false for a view with no children.
     */
    private boolean containsTable(View view) {
        for (int i = 0; i < view.getViewCount(); i++) {
            View child = view.getView(i);
            if (child.getElement().getName().equals("td")) {
                return true;
            } else {
                if (containsTable(child)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true when this view or any descendant was painted on the current page. Container
     * views recurse; leaf views, and td cells with no nested cell, are painted only if they lie
     * inside the page band.
     */
    private boolean paintView(Graphics2D graphics, Shape allocation, View view) {
        boolean result = false;
        String viewName = view.getElement().getName();
        boolean isBody = viewName.equals("body");
        boolean isTable = viewName.equals("td");
        // The body's CSS background color is kept for the fill below the adjusted page bottom.
        if (isBody) {
            StyleSheet styleSheet = ((HTMLDocument) editorPane.getDocument()).getStyleSheet();
            AttributeSet attributeSet = styleSheet.getViewAttributes(view);
            //Extract background color from style
            Object color = attributeSet.getAttribute(CSS.Attribute.BACKGROUND_COLOR);
            if (color != null) {
                backgroundColor = CommonUtils.parseColor(color.toString());
            }
        }

        // A td cell that contains other cells is walked as a container, and its inner cells are
        // painted separately.
        if (view.getViewCount() > 0 && (!isTable || containsTable(view))) {
            if (isBody) {
                StyleSheet styleSheet = ((HTMLDocument) editorPane.getDocument()).getStyleSheet();
                AttributeSet attributeSet = styleSheet.getViewAttributes(view);
                StyleSheet.BoxPainter painter = styleSheet.getBoxPainter(attributeSet);
                painter.paint(graphics, clipRectangle.x, clipRectangle.y, clipRectangle.width, clipRectangle.height, view);

                result = paintChildViewsChecked(graphics, allocation, view, true);
                // If pageHeight was lowered, the strip below it is filled with the background
                // color; for example, a clip at 0 with height 700 and a pageHeight of 650 fills
                // from y 651 with height 49.
                if (result && pageHeight < clipRectangle.y + clipRectangle.height) {
                    graphics.setColor(backgroundColor);
                    int height = clipRectangle.y + clipRectangle.height - pageHeight - 1;
                    graphics.fillRect(clipRectangle.x, pageHeight + 1, clipRectangle.width, height);
                }
            } else if (isTable) {
                result = paintTableView(graphics, allocation, view);
            } else {
                result = paintChildViews(graphics, allocation, view);
            }
        } else if (allocation.getBounds().getMaxY() >= clipRectangle.getY()) {
            // A view taller than the page can never fit on one page, so every page it crosses
            // paints its visible slice.
            if (allocation.getBounds().getHeight() > clipRectangle.getHeight() && allocation.intersects(clipRectangle)) {
                result = true;
                if (isTable) {
                    paintTableView(graphics, allocation, view);
                } else {
                    view.paint(graphics, allocation);
                }
            } else if (allocation.getBounds().getMaxY() >= clipRectangle.getY()) {
                // A view that fits entirely above the clip bottom is painted.
                if (allocation.getBounds().getMaxY() <= clipRectangle.getMaxY()) {
                    if (isTable) {
                        result = paintTableView(graphics, allocation, view);
                    } else {
                        Rectangle allocationBounds = allocation.getBounds();

                        // Views with zero width or height are not counted as painted.
                        if (result = (allocationBounds.width > 0 && allocationBounds.height > 0)) {
                            view.paint(graphics, allocation);
                            if (pageMaxY < allocationBounds.getMaxY()) {
                                pageMaxY = allocationBounds.getMaxY();
                            }
                        }
                    }
                } else if (allocation.getBounds().getY() < pageHeight) {
                    //adjust the pageHeight so as not to get a partially drawn view drawn
                    //on the next page.
                    pageHeight = allocation.getBounds().y - 1;
                }
            }
        }
        return result;
    }

    /**
     * Paints the cell's CSS box, cut short at the clip bottom, then its children under the normal
     * rules; for example, a cell at y 650 with height 100 and a clip bottom of 700 gets a box 50
     * high.
     */
    private boolean paintTableView(Graphics2D graphics, Shape allocation, View view) {
        Rectangle rectangle = (Rectangle) allocation;
        StyleSheet styleSheet = ((HTMLDocument) editorPane.getDocument()).getStyleSheet();
        AttributeSet attributeSet = styleSheet.getViewAttributes(view);
        StyleSheet.BoxPainter painter = styleSheet.getBoxPainter(attributeSet);
        int height = rectangle.height;
        if (rectangle.y + rectangle.height > clipRectangle.y + clipRectangle.height) {
            height = clipRectangle.y + clipRectangle.height - rectangle.y;
        }
        painter.paint(graphics, rectangle.x, rectangle.y, rectangle.width, height, view);
        return paintChildViews(graphics, allocation, view);
    }

    private boolean paintChildViews(Graphics2D graphics, Shape allocation, View view) {
        return paintChildViewsChecked(graphics, allocation, view, false);
    }

    /**
     * Every child is visited, because paintView runs before the OR. With checkForPageEnd set,
     * which happens only for the body, the last child decides pageFinished.
     */
    private boolean paintChildViewsChecked(Graphics2D graphics, Shape allocation, View view, boolean checkForPageEnd) {
        boolean result = false;
        int n = view.getViewCount();
        for (int i = 0; i < n; i++) {
            Shape shape = view.getChildAllocation(i, allocation);
            if (shape != null) {
                boolean childResult = paintView(graphics, shape, view.getView(i));
                result = result || childResult;
                if (checkForPageEnd && childResult && i == n - 1) {
                    int shapeMaxY = (int) shape.getBounds().getMaxY();
                    // The bottom must be at least 0, so a last child on an earlier page does not
                    // finish the current one.
                    if (0 <= shapeMaxY && shapeMaxY < clipRectangle.getMaxY()) {
                        pageFinished = true;
                        logger.trace("pageMaxY = " + pageMaxY + "  clipRectangle.maxY = " + clipRectangle.getMaxY());
                    }
                }
            }
        }
        return result;
    }

    protected void setContentType(String type) {
        editorPane.setContentType(type);
    }

    /**
     * Each load creates a new pane with a synchronous-loading HTML kit for the given theme.
     */
    private void loadDocument(HTMLDocument document, String theme) {
        editorPane = new JEditorPane();
        editorPane.setEditorKit(new HtmlViewerEditorKit(true, theme));

        setContentTypeAndDocument("text/html", document);
    }

    /**
     * Prints the given editor's document with the same content type. HTML content gets the
     * print-theme kit.
     */
    public void setDocument(JEditorPane currentEditor) {
        editorPane = new JEditorPane();
        if (currentEditor.getContentType().equals("text/html")) {
            editorPane.setEditorKit(new HtmlViewerEditorKit(true, "print"));
        }
        setContentTypeAndDocument(currentEditor.getContentType(), currentEditor.getDocument());
    }

    public void setDocument(PlainDocument currentEditor) {
        editorPane = new JEditorPane();
        setContentTypeAndDocument("text/plain", currentEditor);
    }

    private void setContentTypeAndDocument(String contentType, Document document) {
        // The content type is set before the document, because setting it can install a new editor
        // kit with a default document, which setDocument then replaces.
        setContentType(contentType);
        editorPane.setDocument(document);
    }

    public void setScaleWidthToFit(boolean scaleWidthToFit) {
        this.scaleWidthToFit = scaleWidthToFit;
    }

    public BorderPrintInfo getBorderPrintInfo() {
        return borderPrintInfo;
    }

    public void setBorderPrintInfo(BorderPrintInfo borderPrintInfo) {
        this.borderPrintInfo = borderPrintInfo;
    }

    public String getHeaderText() {
        return headerText;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public String getFooterText() {
        return footerText;
    }

    public void setFooterText(String footerText) {
        this.footerText = footerText;
    }

    public int getHeaderFooterSpace() {
        return headerFooterSpace;
    }

    public void setHeaderFooterSpace(int headerFooterSpace) {
        this.headerFooterSpace = headerFooterSpace;
    }

    /**
     * Reflects the most recent print call.
     */
    public boolean isPageFinished() {
        return pageFinished;
    }

    /**
     * The value applies to the page most recently printed.
     */
    public double getPageMaxY() {
        return pageMaxY;
    }

}
