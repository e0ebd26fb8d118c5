/*
 * Keeps the lines of one sale, a running total and the card the sale is tied to. addItems merges
 * lines by product id, changeQty replaces a line's quantity, and addCard either adds the default
 * card-sell product for a new card or removes it for an existing one. A line with cardIncluded
 * true always has qty 1 and is swapped, not stacked.
 */
package dcs.mPOS.class_folder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

public class ShoppingCart implements Serializable {

    private Product _defaultCardSellProduct;
    private Boolean _cardIsNew = false;
    private Boolean _cardRequired;
    private String _cardNumber = "";
    private ArrayList<Product> _cart = new ArrayList<Product>();
    /**
     * A running sum of price times qty, changed at each step and never recomputed; getItems
     * returns the live list, so edits made through it skip this sum.
     */
    private Double _total;

    private boolean _cardAlreadyIncluded;

    /**
     * Rejects a null cardSell because addCard, removeCardSell and swapCardIncludeProducts read its
     * id.
     */
    public ShoppingCart(Product cardSell, boolean cardRequired) throws Exception {

        if (cardSell == null)
            throw new Exception("error_cardSell_missing");

        this._defaultCardSellProduct = cardSell;
        this._cardRequired = cardRequired;
        this._total = 0.0;
        this.setCardNumber("");
    }

    public boolean setCardNumber(String value){

        this._cardNumber = value;
        return true;
    }



    public ArrayList<Product> getItems(){

        return this._cart;
    }

    public boolean getIsCardNew(){

        return this._cardIsNew;
    }

    public boolean isCardCart(){

        return this._cardRequired;
    }

    public String getCardNumber(){

        return this._cardNumber;
    }

    public String removeCard(){

        this._cardNumber = "";

        return "";
    }

    /**
     * Returns 1 only when an existing card is refused because cartAlreadyIncludeCard is true,
     * which includes any non-empty card number; otherwise it returns 0. For a new card, the
     * default card-sell product is added at qty 1 only if no card is in the cart yet.
     */
    public int addCard(String cardNumber, Boolean newCard){

        if (newCard) {

            this._cardIsNew = true;

            if(!this.getItems().contains(this._defaultCardSellProduct) && !this.cartAlreadyIncludeCard()){

                this.setCardNumber(cardNumber);
                this.addItems(this._defaultCardSellProduct, 1.0, cardNumber);

                return 0;
            }

            else{
                this.setCardNumber(cardNumber);
                return 0;
            }
        }
        else {
            if (this.cartAlreadyIncludeCard())
                return 1;
            else {
                this._cardIsNew = false;
                this.setCardNumber(cardNumber);
                // Acts only if that line's cardIncluded is false, since removeCardSell goes
                // through changeQty.
                this.removeCardSell();
                return 0;
            }
        }
    }

    /**
     * Example: with id 5 at qty 2 and price 3.0, adding 1.0 gives qty 3 and adds 3.0 to the total;
     * adding -3.0 then makes qty 0, takes 9.0 off and removes the line. A new item is stored as
     * the same object with its qty overwritten.
     */
    public Boolean addItems(Product item, Double qty, String cardNumber){

        boolean found = false;

        if(!item.cardIncluded) {
            for (int i = 0; i < this._cart.size(); i++) {

                Product _p = this._cart.get(i);
                if (Objects.equals(_p.id, item.id)) {
                    _p.qty += qty;
                    this._total += (_p.price * qty);
                    if (cardNumber != null && !cardNumber.isEmpty())
                        this.setCardNumber(cardNumber);
                    found = true;
                    checkForZeroQty(_p);
                }
            }

        }

        if(!found){

            // The result then comes from the swap and can be false.
            if(this.cartAlreadyIncludeCard() && item.cardIncluded)
                return this.swapCardIncludeProducts(item, cardNumber);

            else{

                if(item.cardIncluded) {
                    item.qty = 1.0;
                    if (cardNumber != null && !cardNumber.isEmpty())
                        this.setCardNumber(cardNumber);
                }
                else
                    item.qty = qty;

                this._cart.add(item);
                this._total += (item.price * item.qty);
            }

            checkForZeroQty(item);
        }

        return true;
    }

    /**
     * Takes the line and its amount out, then re-adds it, so a qty of 0 or less simply deletes it.
     * Example: qty 3 at 2.0 takes 6.0 off, and a new qty of 5 adds 10.0 back.
     */
    public void changeQty(Product item, Double qty){

        if(!item.cardIncluded && this._cart.contains(item)){

            this._cart.remove(item);

            this._total -= (item.price * item.qty);

            if(qty > 0.0)
                this.addItems(item, qty, null);

            this._cardAlreadyIncluded = (item.cardIncluded);
        }
    }

    /**
     * Uses exact double equality, so only a qty of precisely 0.0 removes the line.
     */
    private void checkForZeroQty(Product item){

        if(item.qty == 0.0)
            this._cart.remove(item);
    }

    /**
     * Returns false and adds nothing when there is no default card-sell line, and changes nothing
     * if productIn is that product. Example: with a card line at 5.0 and a total of 12.0, swapping
     * in a product at 20.0 gives 12.0 - 5.0 + 20.0 = 27.0.
     */
    private Boolean swapCardIncludeProducts(Product productIn, String cardNumber){

        Product includedCardProduct = null;

        for(Product prod : _cart){

            if (Objects.equals(prod.id, _defaultCardSellProduct.id)){
                includedCardProduct = prod;
                break;
            }
        }

        if(includedCardProduct == null)
            return false;

        if(Objects.equals(includedCardProduct.id, productIn.id))
            return true;

        this._cart.remove(includedCardProduct);
        this._total = this._total - (includedCardProduct.price * includedCardProduct.qty);

        productIn.qty = 1.0;
        this._cart.add(productIn);
        this._total+= (productIn.price * productIn.qty);

        if(cardNumber != null && !cardNumber.isEmpty())
            this.setCardNumber(cardNumber);

        this._cardAlreadyIncluded = productIn.cardIncluded;

        return true;
    }

    /**
     * The break is needed: continuing the for-each after changeQty removed an element would throw
     * ConcurrentModificationException.
     */
    public void removeCardSell(){

        for(Product prod : _cart){

            if(Objects.equals(_defaultCardSellProduct.id, prod.id)){
                this.changeQty(prod, 0.0);
                break;
            }
        }
    }

    public Double getTotal(){

        return this._total;
    }

    /**
     * Leaves _cardIsNew and _cardAlreadyIncluded unchanged.
     */
    public void EmptyCart()
    {
        this._cart.clear();
        this._total = 0.0;
        this.setCardNumber("");
    }

    public Integer Count()
    {
        return this._cart.size();
    }

    public Product GetItemByIndex(Integer index)
    {
        return this._cart.get(index);
    }

    /**
     * Returns true once any card number is set, even when no card product is in the list.
     */
    public Boolean cartAlreadyIncludeCard(){

        if(!this._cardNumber.isEmpty())
            return true;

        for(Product prod : _cart){

            if(!prod.cardRequired)
                continue;
            return true;
        }

        return false;
    }

    public Boolean cardSellAlreadyIncludeCard(){

        for(Product prod : _cart){

            if(Objects.equals(prod.id, this._defaultCardSellProduct.id))
                return true;
        }

        return false;
    }
}
