/*
 * Builds a portrait A4 counting sheet from a stock take's lines, for counters to fill in by hand.
 * The lines are sorted by group, then by name. A full-width group row is inserted whenever the
 * group changes, and numbering runs on across groups. The count and note columns are left empty,
 * with taller cells to leave room for writing. The sheet ends with an item total, a signature line
 * and a timestamped footer.
 */
package bg.market.inventory.pdf;

import bg.market.inventory.domain.StockTake;
import bg.market.inventory.domain.StockTakeCode;
import bg.market.inventory.domain.StockTakeLine;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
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
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Генерира PDF бланка за преброяване - списък на стоките от инвентаризация, готов за печат
 * и ръчно попълване от броячите. Сортирано по група, после по наименование.
 */
@Component
public class StockTakeSheetPdfGenerator {

    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("d.M.yyyy HH:mm")
            .withZone(ZoneId.of("Europe/Sofia"));

    private final String configuredFontPath;

    /**
     * Reads the same font-path property as the report generator, with the same default.
     */
    public StockTakeSheetPdfGenerator(@Value("${inventory.pdf.font-path:C:/Windows/Fonts/arial.ttf}") String configuredFontPath) {
        this.configuredFontPath = configuredFontPath;
    }

    public byte[] generate(StockTake stockTake) {
        try {
            BaseFont baseFont = PdfFonts.loadUnicodeFont(configuredFontPath);
            Font titleFont = new Font(baseFont, 14, Font.BOLD);
            Font headerFont = new Font(baseFont, 8, Font.BOLD);
            Font normalFont = new Font(baseFont, 9, Font.NORMAL);
            Font smallFont = new Font(baseFont, 7, Font.NORMAL);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Portrait A4 with 30-point side margins and 36-point top and bottom margins.
            Document document = new Document(PageSize.A4, 30, 30, 36, 36);
            PdfWriter.getInstance(document, out);
            document.open();

            document.add(new Paragraph("БЛАНКА ЗА БРОЕНЕ" + (stockTake.getNotes() == null ? "" : " - " + stockTake.getNotes()), titleFont));
            // The document number comes from StockTakeCode, and a blank result prints "-".
            document.add(new Paragraph("№: " + nullToDash(StockTakeCode.of(stockTake)), normalFont));
            // The start time is formatted directly, with no null check, so the stock take must
            // have a start time.
            document.add(new Paragraph("Започната от: " + nullToDash(stockTake.getStartedBy())
                    + "   на   " + DATE_TIME_FORMAT.format(stockTake.getStartedAt())
                    + (stockTake.getOrderNumber() == null ? "" : "      Заповед №: " + stockTake.getOrderNumber()), normalFont));
            document.add(new Paragraph("Брояч: ______________________      Зона / рафт: ______________________", normalFont));
            document.add(new Paragraph(" "));

            // Groups are compared case-sensitively and names case-insensitively. Null values sort
            // as empty strings, so items without a group come first.
            List<StockTakeLine> lines = stockTake.getLines().stream()
                    .sorted(Comparator.<StockTakeLine, String>comparing(l -> l.getGroupName() == null ? "" : l.getGroupName())
                            .thenComparing(l -> l.getArticleName() == null ? "" : l.getArticleName(), String.CASE_INSENSITIVE_ORDER))
                    .toList();

            // Seven columns. The widths array and the colspan of the group rows both depend on
            // this count.
            PdfPTable table = new PdfPTable(7);
            table.setWidthPercentage(100);
            table.setWidths(new float[]{0.5f, 3.2f, 0.8f, 1.6f, 0.6f, 1.3f, 1.8f});
            // Marks the first row as a header so it repeats at the top of every page.
            table.setHeaderRows(1);

            addHeaderCell(table, "№", headerFont);
            addHeaderCell(table, "Наименование на стоката", headerFont);
            addHeaderCell(table, "Код", headerFont);
            addHeaderCell(table, "Баркод", headerFont);
            addHeaderCell(table, "МЕ", headerFont);
            addHeaderCell(table, "Преброено", headerFont);
            addHeaderCell(table, "Забележка", headerFont);

            String currentGroup = null;
            int rowNumber = 1;
            for (StockTakeLine line : lines) {
                // Null and blank group names share one label, so they fall under a single group
                // heading.
                String group = (line.getGroupName() != null && !line.getGroupName().isBlank()) ? line.getGroupName() : "(без група)";
                // Relies on the earlier sort to keep each group's lines together. Unsorted input
                // would print the same heading more than once.
                if (!group.equals(currentGroup)) {
                    currentGroup = group;
                    PdfPCell groupCell = new PdfPCell(new Phrase(group, headerFont));
                    groupCell.setColspan(7);
                    groupCell.setBackgroundColor(new Color(245, 245, 245));
                    groupCell.setPadding(4);
                    table.addCell(groupCell);
                }
                addCell(table, String.valueOf(rowNumber++), normalFont);
                addCell(table, nullToDash(line.getArticleName()), normalFont);
                addCell(table, line.getPluCode() != null ? line.getPluCode().toString() : "-", normalFont);
                addCell(table, nullToDash(line.getBarcode()), smallFont);
                // The unit comes from the weighted flag, unlike the report, which reads a stored
                // unit string.
                addCell(table, line.isWeighted() ? "кг." : "бр.", normalFont);
                // The counted quantity and note cells are left blank for handwriting.
                addCell(table, "", normalFont);
                addCell(table, "", normalFont);
            }
            document.add(table);

            document.add(new Paragraph(" "));
            // Counts item lines only, not the inserted group rows.
            document.add(new Paragraph("Общо артикули: " + lines.size(), normalFont));
            document.add(new Paragraph(" "));
            document.add(new Paragraph("Преброил: ______________________      подпис: ______________________", normalFont));
            document.add(new Paragraph(" "));
            Paragraph footer = new Paragraph("Изготвено от CTRL36   " + DATE_TIME_FORMAT.format(Instant.now()), smallFont);
            document.add(footer);

            // Closing flushes the PDF into the stream before its bytes are taken.
            document.close();
            return out.toByteArray();
        } catch (DocumentException e) {
            throw new IllegalStateException("Неуспешно генериране на бланката за броене: " + e.getMessage(), e);
        }
    }

    private void addHeaderCell(PdfPTable table, String text, Font font) {
        PdfPCell cell = new PdfPCell(new Phrase(text, font));
        cell.setBackgroundColor(new Color(230, 230, 230));
        cell.setPadding(4);
        table.addCell(cell);
    }

    private void addCell(PdfPTable table, String text, Font font) {
        PdfPCell cell = new PdfPCell(new Phrase(text, font));
        // По-висок ред, за да може да се впише количество на ръка.
        cell.setPadding(5);
        // The minimum height keeps even empty rows tall enough to write in.
        cell.setMinimumHeight(18);
        table.addCell(cell);
    }

    private String nullToDash(String value) {
        // Whitespace-only values also print as "-".
        return (value == null || value.isBlank()) ? "-" : value;
    }
}
