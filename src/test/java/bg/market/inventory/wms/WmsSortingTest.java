/*
 * Drives the pallet sorting endpoints through the shared flow of WmsSortingFlow. Each test makes a
 * store, stocks 100 BREAD, allocates 10 of it, then sorts pallet lines against that allocation.
 * The first test follows one pallet through creation, a full fill, approval, the day's sorting
 * summary and its PDF label. The second checks what sorting refuses: going over the allocation,
 * sorting the same case twice, and adding lines after approval. It also shows how an approval
 * reports a shortfall.
 */
package bg.market.inventory.wms;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

class WmsSortingTest extends WmsSortingFlow {

    /** Job 46: a pallet is made once, filled up to the allocation, approved, summed up and labelled. */
    @Test
    void palletIsSortedApprovedAndLabelled() {
        UUID store = store("S1");
        stock(BREAD, 100);
        allocated(store, BREAD, 10);
        UUID pallet = UUID.randomUUID();
        Map<String, Object> body = Map.of("id", pallet, "storeId", store, "date", date);
        // The same body with the same id is posted twice: 201 creates the pallet, and 200 returns
        // the existing one instead of making a second pallet.
        assertThat(call("WAREHOUSE", HttpMethod.POST, WMS + "/pallets", body).getStatusCode().value()).isEqualTo(201);
        assertThat(call("WAREHOUSE", HttpMethod.POST, WMS + "/pallets", body).getStatusCode().value()).isEqualTo(200);
        assertThat(line(pallet, BREAD, 10).getStatusCode().value()).isEqualTo(201);

        JsonNode approved = post("WAREHOUSE", WMS + "/pallets/" + pallet + "/approve", null);
        // Sorting exactly the 10 allocated lets approval mark the pallet READY with no
        // differences.
        assertThat(approved.at("/pallet/status").asText()).isEqualTo("READY");
        assertThat(approved.get("differences")).isEmpty();
        assertThat(get("WAREHOUSE", WMS + "/pallets/" + pallet).get("number").asInt()).isEqualTo(1);
        JsonNode sorting = get("WAREHOUSE", WMS + "/sorting?date=" + date).at("/stores/0");
        assertThat(sorting.get("storeCode").asText()).isEqualTo("S1");
        assertThat(sorting.at("/articles/0/sorted").decimalValue()).isEqualByComparingTo("10");
        // left is allocated minus sorted: 10 − 10 = 0.
        assertThat(sorting.at("/articles/0/left").decimalValue()).isEqualByComparingTo("0");
        ResponseEntity<byte[]> label = download("WAREHOUSE", WMS + "/pallets/" + pallet + "/label.pdf");
        // A PDF file starts with the bytes %PDF, so the first four bytes show that a PDF came
        // back.
        assertThat(new String(label.getBody(), 0, 4)).isEqualTo("%PDF");
    }

    /** Sorting stops at the allocation, a case (SSCC) is sorted once until taken back, an approved pallet takes no lines. */
    @Test
    void sortingRulesRefuseOverAllocationDoubleCasesAndClosedPallets() {
        UUID store = store("S1");
        stock(BREAD, 100);
        allocated(store, BREAD, 10);
        UUID pallet = pallet(store);
        ok(line(pallet, BREAD, 7));
        // 7 already sorted plus 4 makes 11, over the 10 allocated; the message names the 3 still
        // open.
        ResponseEntity<String> over = line(pallet, BREAD, 4);
        assertThat(over.getStatusCode().value()).isEqualTo(409);
        assertThat(over.getBody()).contains("Над разпределеното - остават 3.");

        Map<String, Object> cased = Map.of("id", UUID.randomUUID(), "articleId", BREAD, "quantity", 1, "sscc", "C-1");
        ok(call("WAREHOUSE", HttpMethod.POST, WMS + "/pallets/" + pallet + "/lines", cased));
        ResponseEntity<String> again = call("WAREHOUSE", HttpMethod.POST, WMS + "/pallets/" + pallet + "/lines",
                Map.of("id", UUID.randomUUID(), "articleId", BREAD, "quantity", 1, "sscc", "C-1"));
        // The same SSCC is refused even though the line has a new id, so the check is on the case,
        // not on the line.
        assertThat(again.getStatusCode().value()).isEqualTo(409);
        assertThat(again.getBody()).contains("Кашонът вече е сортиран.");
        // A quantity of −1 with the same SSCC takes the case back (sorted 8 → 7), which frees C-1
        // to be sorted again just below.
        ok(call("WAREHOUSE", HttpMethod.POST, WMS + "/pallets/" + pallet + "/lines",
                Map.of("id", UUID.randomUUID(), "articleId", BREAD, "quantity", -1, "sscc", "C-1")));
        ok(call("WAREHOUSE", HttpMethod.POST, WMS + "/pallets/" + pallet + "/lines",
                Map.of("id", UUID.randomUUID(), "articleId", BREAD, "quantity", 1, "sscc", "C-1")));

        JsonNode approved = post("WAREHOUSE", WMS + "/pallets/" + pallet + "/approve", null);
        // Sorted ends at 7 + 1 = 8 of 10, so approval lists a difference with 2 left.
        assertThat(approved.at("/differences/0/left").decimalValue()).isEqualByComparingTo("2");
        // Once approved, the pallet refuses even a line that still fits the allocation.
        assertThat(line(pallet, BREAD, 1).getStatusCode().value()).isEqualTo(409);
    }
}
