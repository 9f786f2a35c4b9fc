/*
 * Exposes one POST endpoint that merges two articles. The validated body names the article to keep
 * and the article to merge, and the service's result is wrapped in the request's Result record for
 * the response.
 */
package bg.market.inventory.controller;

import bg.market.inventory.dto.ArticleMergeRequest;
import bg.market.inventory.service.ArticleMergeService;

import jakarta.validation.Valid;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/inventory/article-merges")
public class ArticleMergeController {

    private final ArticleMergeService merges;

    public ArticleMergeController(ArticleMergeService merges) {
        this.merges = merges;
    }

    @PostMapping
    public ArticleMergeRequest.Result merge(@Valid @RequestBody ArticleMergeRequest req) {
        // keepId goes first and mergedId second; swapping them would reverse which article the
        // service keeps.
        return new ArticleMergeRequest.Result(merges.merge(req.keepId(), req.mergedId()));
    }
}
