/* Stand-in for the IGAWorks SDK (tracking is not rebuilt): called members only, each logging what it tracks. */
package com.igaworks.commerce;

public class IgawCommerceProductCategoryModel {

    public static IgawCommerceProductCategoryModel create(String category) {
        return new IgawCommerceProductCategoryModel();
    }
}
