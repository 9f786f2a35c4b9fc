/*
 * Result of an import: the number of articles imported and rows skipped, the problems found, and
 * the resulting stock take.
 */
package bg.market.inventory.dto;

import java.util.List;

public record StockTakeImportResponse(
        int importedArticles,
        int skippedRows,
        List<String> problems,
        StockTakeResponse stockTake
) {}
