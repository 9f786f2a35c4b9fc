/*
 * Builds a transfer note PDF in memory from one transfer response and returns its bytes. A4 pages
 * hold a title with the number, the from/to locations, a creator, sender and order line, an
 * optional note, a seven-column table of lines, totals and signature blanks. The font is loaded
 * from the configured path on every call. The static helpers turn nulls into "-" or empty text and
 * print decimals with a comma. Any failure comes back as an IllegalStateException.
 */
package bg.market.inventory.pdf;

import bg.market.inventory.dto.TransferDtos;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Стокова разписка за вътрешно прехвърляне — OpenPDF, шрифтът се зарежда от
 * конфигурирания път.
 */
@Component
public class TransferNotePdfGenerator {

    /**
     * Path to the TTF font used for all text, taken from inventory.pdf.font-path or the default in
     * the constructor annotation.
     */
    private final String configuredFontPath;

    public TransferNotePdfGenerator(
            @Value("${inventory.pdf.font-path:C:/Windows/Fonts/arial.ttf}") String configuredFontPath) {
        this.configuredFontPath = configuredFontPath;
    }

    public byte[] generate(TransferDtos.TransferResponse t) {
        try {
            // Loaded inside the try block, so a missing or unreadable font file ends in the
            // IllegalStateException thrown from the catch below.
            BaseFont bf = PdfFonts.loadUnicodeFont(configuredFontPath);
            Font titleF = new Font(bf, 14, Font.BOLD);
            Font headerF = new Font(bf, 8, Font.BOLD);
            Font normalF = new Font(bf, 9, Font.NORMAL);
            Font smallF = new Font(bf, 7, Font.NORMAL);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A4 page with 30pt left and right margins and 36pt top and bottom margins.
            Document doc = new Document(PageSize.A4, 30, 30, 36, 36);
            // The writer must be bound to the document before open(); the bytes in out are only
            // complete after close().
            PdfWriter.getInstance(doc, out);
            doc.open();

            doc.add(new Paragraph("СТОКОВА РАЗПИСКА ЗА ВЪТРЕШНО ПРЕХВЪРЛЯНЕ № " + t.number(), titleF));
            doc.add(new Paragraph(
                    "От: " + t.fromLocationName() + "      До: " + t.toLocationName(), normalF));
            // The sent part and the order number are appended only when they are non-null, so a
            // draft prints just the creator and creation time.
            doc.add(new Paragraph(
                    "Съставена от: " + dash(t.createdBy()) + "   на   " + when(t.createdAt())
                            + (t.sentAt() == null ? ""
                                    : "      Изпратена: " + when(t.sentAt()) + " (" + dash(t.sentBy()) + ")")
                            + (t.internalOrderNumber() == null ? "" : "      По заявка: " + t.internalOrderNumber()),
                    normalF));
            // Whitespace-only notes are skipped like null ones.
            if (t.note() != null && !t.note().isBlank()) {
                doc.add(new Paragraph("Бележка: " + t.note(), smallF));
            }
            doc.add(new Paragraph(" "));

            PdfPTable table = new PdfPTable(7);
            table.setWidthPercentage(100);
            // Seven relative widths for the seven columns; they sum to 9.8, so the article column
            // gets about 37% of the page width.
            table.setWidths(new float[] {0.5f, 3.6f, 0.7f, 1.1f, 1.2f, 1.3f, 1.4f});

            // PdfPTable fills cells row by row, so the header order here and the seven addCell
            // calls per line below must stay in step.
            for (String h : new String[] {"№", "Артикул", "Мярка", "Изпратено", "Получено", "Ед. цена", "Стойност"}) {
                PdfPCell c = new PdfPCell(new Phrase(h, headerF));
                c.setBackgroundColor(new Color(230, 230, 230));
                c.setPadding(4);
                table.addCell(c);
            }

            int n = 1;
            // Only non-null line costs are added; a line without a cost shows empty cells and adds
            // nothing to the total.
            BigDecimal total = BigDecimal.ZERO;
            for (TransferDtos.TransferLineResponse l : t.lines()) {
                addCell(table, String.valueOf(n++), normalF, Element.ALIGN_LEFT);
                addCell(table, l.articleName(), normalF, Element.ALIGN_LEFT);
                addCell(table, dash(l.unitLabel()), normalF, Element.ALIGN_LEFT);
                addCell(table, plain(l.quantity()), normalF, Element.ALIGN_RIGHT);
                addCell(table, l.receivedQuantity() == null ? "" : plain(l.receivedQuantity()), normalF,
                        Element.ALIGN_RIGHT);
                addCell(table, l.unitCost() == null ? "" : money(l.unitCost()), normalF, Element.ALIGN_RIGHT);
                addCell(table, l.lineCost() == null ? "" : money(l.lineCost()), normalF, Element.ALIGN_RIGHT);
                if (l.lineCost() != null) {
                    total = total.add(l.lineCost());
                }
            }
            doc.add(table);

            doc.add(new Paragraph(" "));
            // The value part appears only when totalCost() is non-null and non-zero, but the
            // number printed is the sum of line costs gathered above.
            doc.add(new Paragraph("Общо редове: " + t.lines().size()
                    + "      Общо количество: " + plain(t.totalQuantity())
                    + (t.totalCost() == null || t.totalCost().signum() == 0
                            ? "" : "      Обща стойност (доставни цени): " + money(total) + " €"), normalF));

            doc.add(new Paragraph(" "));
            doc.add(new Paragraph(
                    "Предал: ______________________            Приел: ______________________", normalF));
            doc.add(new Paragraph("Дата и час на получаване: ______________", smallF));

            // Closing writes out the final PDF structure; reading out before this gives incomplete
            // bytes.
            doc.close();
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException("Стоковата разписка не може да се направи: " + e.getMessage(),
                    e);
        }
    }

    /**
     * Null text becomes an empty cell, so the row still gets its full seven cells.
     */
    private static void addCell(PdfPTable table, String text, Font font, int align) {
        PdfPCell c = new PdfPCell(new Phrase(text == null ? "" : text, font));
        c.setPadding(4);
        c.setHorizontalAlignment(align);
        table.addCell(c);
    }

    /**
     * Null instants print as "-".
     */
    private static String when(Instant at) {
        return at == null ? "-" : DATE_TIME_FORMAT.format(at);
    }

    private static String dash(String s) {
        return (s == null || s.isBlank()) ? "-" : s;
    }

    /**
     * Trailing zeros are dropped and a comma is used, so 2.500 prints as "2,5" and 10.00 as "10";
     * null gives empty text.
     */
    private static String plain(BigDecimal q) {
        return q == null ? "" : q.stripTrailingZeros().toPlainString().replace('.', ',');
    }

    /**
     * Rounds half-up to two decimals with a comma, so 3.455 prints as "3,46" and 5 as "5,00".
     */
    private static String money(BigDecimal v) {
        return v == null ? "" : v.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }

    /**
     * The fixed zone is required because an Instant has no calendar fields of its own to format.
     */
    private static final DateTimeFormatter DATE_TIME_FORMAT =
            DateTimeFormatter.ofPattern("d.M.yyyy HH:mm").withZone(ZoneId.of("Europe/Sofia"));
}
