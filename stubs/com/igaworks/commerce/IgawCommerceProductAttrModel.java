/* Stand-in for the IGAWorks SDK (tracking is not rebuilt): called members only, each logging what it tracks. */
package com.igaworks.commerce;

import java.util.Map;

public class IgawCommerceProductAttrModel {

    public IgawCommerceProductAttrModel(Map<String, String> attributes) {
    }
}
