/*
 * Names the article to keep and the one merged into it; Result maps keys to counts moved.
 */
package bg.market.inventory.dto;

import jakarta.validation.constraints.NotNull;

import java.util.Map;
import java.util.UUID;

public record ArticleMergeRequest(@NotNull UUID keepId, @NotNull UUID mergedId) {

    public record Result(Map<String, Integer> moved) {}
}
