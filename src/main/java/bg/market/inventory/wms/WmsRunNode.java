package bg.market.inventory.wms;

import bg.market.replication.NodeIdentity;

import org.springframework.stereotype.Component;

/**
 * Проверява дали курсът се води на този възел.
 */
@Component
public class WmsRunNode {

    // Продължения на съобщението за конфликт.

    static final String LOAD = "товари се оттам";

    static final String WORK = "работи се оттам";

    private final NodeIdentity node;

    public WmsRunNode(NodeIdentity node) {
        this.node = node;
    }

    /**
     * Хвърля {@link WmsConflictException}, ако курсът се води на друг възел.
     */
    public void requireOwn(WmsRun run, String whatThen) {
        String owner = run.getNodeId();
        if (owner != null && !owner.isBlank() && !owner.equals(node.nodeId())) {
            throw new WmsConflictException(
                    "Курсът се води на " + owner + ", " + whatThen + ".");
        }
    }
}
