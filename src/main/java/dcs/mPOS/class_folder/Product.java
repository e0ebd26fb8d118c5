/*
 * Describes one sellable item and, once it sits in a cart, its line state: price, taxBase, a
 * running qty, card flags, modifiers and an optional external payment. cloneProduct gives a
 * partial copy, so cart code can change qty without touching the catalog object.
 */
package dcs.mPOS.class_folder;

import dcs.mPOS.thirdPartyPayment.IThirdPartyPayment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class Product implements Serializable, Cloneable {
    /**
     * Fixed, so serialized products stay readable across builds as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    public Integer id;
    public String name;
    public Double taxBase;
    public Boolean needsQuantity;
    public String thumbUrl;
    public Double price;
    public Double qty;
    public Boolean override;
    public Boolean fOverride;
    /**
     * Both flags are boxed, and ShoppingCart unboxes them, so a null here throws
     * NullPointerException there.
     */
    public Boolean cardRequired;
    public Boolean cardIncluded;
    public Boolean isDefaultCardSellProduct;
    public Boolean isKitchenProduct;
    public Boolean requireModifiers;
    public String cardNumber;
    public ArrayList<Modifiers> modifiers;
    public Integer securityActionId;
    public Date addedToCardDate;
    public IThirdPartyPayment externalPayment;

    public Product() {
    }

    /**
     * Leaves isDefaultCardSellProduct, cardNumber, modifiers, addedToCardDate and externalPayment
     * null.
     */
    public Product(Integer id, String name, Double taxBase, Boolean needsQuantity, String thumbUrl, Double price, Double qty,
                   Boolean override, Boolean fOverride, Boolean cardRequired, Boolean cardIncluded, Boolean isKitchenProduct, Boolean requireModifiers, Integer securityActionId) {
        this.id = id;
        this.name = name;
        this.taxBase = taxBase;
        this.needsQuantity = needsQuantity;
        this.thumbUrl = thumbUrl;
        this.price = price;
        this.qty = qty;
        this.override = override;
        this.fOverride = fOverride;
        this.cardRequired = cardRequired;
        this.cardIncluded = cardIncluded;
        this.isKitchenProduct = isKitchenProduct;
        this.requireModifiers = requireModifiers;
        this.securityActionId = securityActionId;
    }

    /**
     * Copies ten fields by reference and leaves override, fOverride, thumbUrl, requireModifiers,
     * modifiers, cardNumber, securityActionId, addedToCardDate and externalPayment null, so a
     * clone loses those settings.
     */
    public Product cloneProduct() {
        Product _p = new Product();
        _p.id = this.id;
        _p.price = this.price;
        _p.qty = this.qty;
        _p.cardRequired = this.cardRequired;
        _p.cardIncluded = this.cardIncluded;
        _p.isKitchenProduct = this.isKitchenProduct;
        _p.name = this.name;
        _p.taxBase = this.taxBase;
        _p.needsQuantity = this.needsQuantity;
        _p.isDefaultCardSellProduct = this.isDefaultCardSellProduct;

        return _p;
    }
}
