/*
 * Value holder for an optional product id, compared against any ProductData through its getter.
 * Two instances are equal when both ids are null or the ids are equal, and hashCode XORs the id's
 * hash with 1000003, so a null id hashes to 1000003 and an id of 5 hashes to 1000006.
 */
package app.event.model;

final class ProductDataRecord extends ProductData {
    private final Integer productId;

    ProductDataRecord(Integer productId) {
        this.productId = productId;
    }

    @Override
    public Integer getProductId() {
        return this.productId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof ProductData) {
            Integer num = this.productId;
            Integer otherProductId = ((ProductData) obj).getProductId();
            if (num != null) {
                return num.equals(otherProductId);
            }
            if (otherProductId == null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        Integer num = this.productId;
        return (num == null ? 0 : num.hashCode()) ^ 1000003;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ProductData{productId=");
        sb.append(this.productId);
        sb.append("}");
        return sb.toString();
    }
}
