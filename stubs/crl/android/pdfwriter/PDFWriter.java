/*
 * Stand-in for the pdfwriter library's PDFWriter (not served by any registry): writes a minimal
 * PDF 1.4 document of text pages in the standard Type1 fonts.
 */
package crl.android.pdfwriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PDFWriter {
    private final int width;
    private final int height;
    private final List<StringBuilder> pages = new ArrayList<>();
    private final List<String> fonts = new ArrayList<>();
    private String currentFont = null;

    public PDFWriter(int width, int height) {
        this.width = width;
        this.height = height;
        newPage();
    }

    public void newPage() {
        pages.add(new StringBuilder());
    }

    private StringBuilder page() {
        return pages.get(pages.size() - 1);
    }

    /**
     * Fonts are page resources named /F1, /F2, ... in the order they are first set.
     */
    public void setFont(String subType, String baseFont, String encoding) {
        String font = "<< /Type /Font /Subtype /" + subType + " /BaseFont /" + baseFont
                + " /Encoding /" + encoding + " >>";
        if (!fonts.contains(font)) {
            fonts.add(font);
        }
        currentFont = "/F" + (fonts.indexOf(font) + 1);
    }

    public void setColor(float r, float g, float b) {
        page().append(String.format(Locale.US, "%.3f %.3f %.3f rg\n", r, g, b));
    }

    public void addText(int x, int y, int size, String text) {
        if (currentFont == null) {
            setFont("Type1", "Helvetica", "WinAnsiEncoding");
        }
        page().append("BT ").append(currentFont).append(' ').append(size).append(" Tf ")
                .append(x).append(' ').append(y).append(" Td (").append(escape(text)).append(") Tj ET\n");
    }

    private static String escape(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : (text == null ? "" : text).toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') {
                out.append('\\').append(c);
            } else if (c > 255 || c < 32) {
                out.append('?');
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Objects: 1 catalog, 2 page tree, then the fonts, then a page and its content per page.
     */
    public String asString() {
        List<String> objects = new ArrayList<>();
        int firstFont = 3;
        int firstPage = firstFont + fonts.size();
        StringBuilder kids = new StringBuilder();
        StringBuilder fontRefs = new StringBuilder();
        for (int i = 0; i < fonts.size(); i++) {
            fontRefs.append("/F").append(i + 1).append(' ').append(firstFont + i).append(" 0 R ");
        }
        for (int i = 0; i < pages.size(); i++) {
            kids.append(firstPage + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        objects.addAll(fonts);
        for (int i = 0; i < pages.size(); i++) {
            String content = pages.get(i).toString();
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "] /Resources << /Font << "
                    + fontRefs + ">> >> /Contents " + (firstPage + 2 * i + 1) + " 0 R >>");
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "endstream");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString();
    }
}
