/* Stand-in for the IGAWorks SDK (tracking is not rebuilt): called members only, each logging what it tracks. */
package com.igaworks.commerce;

public class IgawCommerceProductModel {

    private final String mDescription;

    private IgawCommerceProductModel(String description) {
        mDescription = description;
    }

    public static IgawCommerceProductModel create(String productId, String productName, Double price, Double discount,
                                                  Integer quantity, IgawCommerce.Currency currency,
                                                  IgawCommerceProductCategoryModel category,
                                                  IgawCommerceProductAttrModel attributes) {
        // Keeps only a summary for logging, dropping the discount, category and attributes.
        return new IgawCommerceProductModel(productId + " " + productName + " " + price + " " + currency + " x" + quantity);
    }

    @Override
    public String toString() {
        return mDescription;
    }
}
