package com.valdedex.emitter;

import java.io.Serializable;
import java.util.Map;

/**
 * Class for @emitTransaction to capture product information
 */
public class R1EmitterLineItem implements Serializable {

    /**
     * Product Id.
     */
    public String productId;
    /**
     * Product name
     */
    public String productName;
    /**
     * Product quantity
     */
    public int quantity;
    /**
     * Product's quantity's unit of measure
     */
    public String unitOfMeasure;
    /**
     * MSR price
     */
    public float msrPrice;
    /**
     * Price paid
     */
    public float pricePaid;
    /**
     * Currency ISO Code.
     */
    public String currency;
    /**
     * Category of item
     */
    public String itemCategory;
    /**
     * Other product info
     */
    public Map<String, Object> otherInfo;

    /**
     * Empty constructor
     */
    public R1EmitterLineItem() {
    }


    /**
     * Returns data for add to cart event.
     *
     * @param productId   product Id for match with conversion script.
     * @param productName product name
     */
    public R1EmitterLineItem createItem(String productId, String productName) {
        // Returns a new item with only id and name; quantity and prices stay zero, and this
        // instance is unchanged.
        R1EmitterLineItem lineItem = new R1EmitterLineItem();
        lineItem.productId = productId;
        lineItem.productName = productName;
        return lineItem;
    }

    /**
     * Returns data for purchase event.
     *
     * @param productId     product Id for match with conversion script.
     * @param productName   product name
     * @param quantity      product quantity
     * @param unitOfMeasure unit of measure
     * @param msrPrice      msr price
     * @param pricePaid     price paid
     */
    public R1EmitterLineItem createItem(String productId, String productName, int quantity, String unitOfMeasure, float msrPrice, float pricePaid, Map<String, Object> otherInfo) {
        // Currency and item category are not set here and stay null; this instance is left
        // unchanged.
        R1EmitterLineItem lineItem = new R1EmitterLineItem();
        lineItem.productId = productId;
        lineItem.productName = productName;
        lineItem.quantity = quantity;
        lineItem.unitOfMeasure = unitOfMeasure;
        lineItem.msrPrice = msrPrice;
        lineItem.pricePaid = pricePaid;
        // The caller's map is shared, not copied, so later changes to it show in the item.
        lineItem.otherInfo = otherInfo;
        return lineItem;
    }

}
