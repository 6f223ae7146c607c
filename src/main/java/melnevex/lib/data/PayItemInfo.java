/*
 * A read-only cart line: the purchase code, the number of issues and the product type, all set
 * once in the constructor.
 */
package melnevex.lib.data;

/** One cart line sent to the payment service: the purchase code, how many issues, and the product type. */
public class PayItemInfo {
    private String purchaseCode;
    private int issueCount;
    private String productType;

    public PayItemInfo(String purchaseCode, int issueCount, String productType) {
        this.purchaseCode = purchaseCode;
        this.issueCount = issueCount;
        this.productType = productType;
    }

    public String getPurchaseCode() {
        return purchaseCode;
    }

    public int getIssueCount() {
        return issueCount;
    }

    public String getProductType() {
        return productType;
    }
}
