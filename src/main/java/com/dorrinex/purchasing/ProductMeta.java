/*
 * Copies a billing ProductDetails into immutable public fields for Unity, with the price taken
 * from whichever offer the product has.
 */
package com.dorrinex.purchasing;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

/**
 * What Unity reads of one product.
 */
public class ProductMeta {

    public final String productId;

    public final String productType;

    public final String title;

    public final String description;

    /**
     * The one-time offer's formatted price, or the first pricing phase of a subscription's first
     * offer; empty when the product has neither.
     */
    public final String price;

    public ProductMeta(ProductDetails productDetails) {
        this.productId = productDetails.getProductId();
        this.productType = productDetails.getProductType();
        this.title = productDetails.getTitle();
        this.description = productDetails.getDescription();
        this.price = priceOf(productDetails);
    }

    /**
     * A one-time offer comes first; otherwise the first subscription offer's first pricing phase
     * gives the price. For a subscription whose only phase is formatted $4.99, the price is $4.99.
     * A product with neither kind of offer, or with an empty phase list, gets an empty string.
     */
    private static String priceOf(ProductDetails productDetails) {
        ProductDetails.OneTimePurchaseOfferDetails oneTimeOffer = productDetails.getOneTimePurchaseOfferDetails();
        if (oneTimeOffer != null) {
            return oneTimeOffer.getFormattedPrice();
        }
        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        if (offers != null && !offers.isEmpty()) {
            List<ProductDetails.PricingPhase> phases = offers.get(0).getPricingPhases().getPricingPhaseList();
            if (!phases.isEmpty()) {
                return phases.get(0).getFormattedPrice();
            }
        }
        return "";
    }
}
