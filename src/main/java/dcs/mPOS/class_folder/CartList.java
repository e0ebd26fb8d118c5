package dcs.mPOS.class_folder;

import java.io.Serializable;
import java.util.ArrayList;

/** 
 *   All the item list.
 */
public class CartList implements Serializable {
	
	/**
	 * activeCart and nonCardCartIndex are positions in this list, and -1 means none. Removing a
	 * cart shifts later positions, so removal must recompute both.
	 */
	private ArrayList<ShoppingCart> carts;
	private Product _sellCardProduct;
	private int activeCart;
	private int nonCardCartIndex;
	
	
	/**
	 * Instantiates a new CartList.
	 *  
	 *  @param  SellCardProduct the CardProduct that will be used to sell cards in this CartList 
	 */
	public CartList(Product SellCardProduct)
	{
		carts = new ArrayList<ShoppingCart>();
		_sellCardProduct = SellCardProduct;
		// No cart exists yet. getActive creates one on first request.
		activeCart=-1;
		nonCardCartIndex = -1;
	}
	
	
	/**
	 * Crate a new Cart and add it to the CartList.
	 * A newly created card cart becomes the active one, 
	 * a newly created non card cart becomes the non card cart.
	 *  
	 *  @param withCreditCard true for a card cart, false for the non card cart
	 *  
	 *  @return index of the new crated cart, -1 if it could not be created
	 */
	public int newCart(boolean withCreditCard)
	{
		int index = -1;
		ShoppingCart newCart = null;
		// Without a sell card product no cart is created and -1 is returned.
		if(_sellCardProduct != null)
		{
			if(!withCreditCard)
			{
				try{
				newCart = new ShoppingCart(_sellCardProduct,false);
				carts.add(newCart);
				}catch(Exception ex)
				{
					//The cart could not be created
					return -1;
				}
				index = carts.indexOf(newCart);
				// The newest non card cart becomes the recorded one; an older one stays in the
				// list.
				nonCardCartIndex = index;
			}
			else
			{
				try{
					newCart = new ShoppingCart(_sellCardProduct.cloneProduct(),true);
					carts.add(newCart);
					}catch(Exception ex)
					{
						//The cart could not be created
						return -1;
					}
					index = carts.indexOf(newCart);
					//Set new cart as Active
					activeCart = index;
			}
			
			
		}
		return index;
	}
	
	
	/**
	 * Add a new card to the Shopping List.
	 * Create a new instance of ShoppingCart with a single product to load into one card. 
	 *  
	 *  @param cardNumber The Card Number as entered by the operator
	 *  
	 *  @return 
	 *  0 - Card was successfully added to Shopping List
	 *  1 - ERROR - Not a valid card number
	 *  2 - ERROR - SellCard Product not defined
	 *  4 - Card already on Cart
	 *  5 - ERROR - The cart refused the card (cart returned 1)
	 *  6 - ERROR - The card could not be added
	 *  
	 */
	public int addCard(String cardNumber, boolean bNewCard)
	{
		// "-1" marks an invalid card number.
		if("-1".equals(cardNumber))
			return 1;
		if(_sellCardProduct == null)
			return 2;
		
		//Check if card already on cart
		if(cardAlreadyOnCart(cardNumber))
		{
			//Switch focus to the cart that already has this card active on it
			setActive(findCartbyCarNumber(cardNumber));
			// focus already moved to the existing cart, so nothing is added.
			return 4;
		}
			
		//Add the card		
		//Create a Shopping Cart
		int cartIndex = newCart(true);
		
		//Call ShoppingCart Add Card
		int theReturn = getActive(true).addCard(cardNumber, bNewCard);
		
		// On any refusal the just created cart is removed, which also repairs both indices.
		switch(theReturn)
		{
		case 0:
			return 0;
		case 1:
			//remove the cart we just created
			removeCartIndex(cartIndex);
			return 5;
		default:
			//remove the cart we just created
			removeCartIndex(cartIndex);
			return 6;
		}
	}	
	
	
	/**
	 * Get the total for the all the Carts in the CartList
	 *  
	 *  @return Double amount of Total 
	 */
	public Double getTotal()
	{
		// Sums in cart order; with no carts the result is 0.0.
		Double amount = 0.0;
		for(int i=0;i<carts.size();i++)
		{
			amount += carts.get(i).getTotal();
		}
		return amount;
	}
	
	
	/**
	 * Counts entries in each cart's item list, not quantities within an entry.
	 */
	public int getTotalItems()
	{
		int items = 0;
		for(int i = 0;i<carts.size();i++)
		{
			items+=carts.get(i).getItems().size();
		}
		return items;
	}
	
	
	public int getTotalCarts()
	{
		return carts.size();
	}
	
	/**
	 * Same check as isEmpty. True when there are no carts, or only carts without items.
	 */
	public boolean isCartListEmpty()
	{
		//Get all card listed on this ShoppingList
		for(int x = 0;x<carts.size();x++)
		{
			if(carts.get(x).getItems().size()>0)
				return false;
		}
		return true;
	}
	
	/**
	 * Check all the Carts on the CartList and return true if all are empty, false otherwise
	 *  
	 *  @return boolean true if empty, otherwise false. 
	 */
	public boolean isEmpty()
	{
		//Get all card listed on this ShoppingList
		for(int x = 0;x<carts.size();x++)
		{
			if(carts.get(x).getItems().size()>0)
				return false;
		}
		return true;
	}	
	
	
	/**
	 * Removes all Shopping carts from the Shopping List 
	 * and reset its  status variables so its ready for new additions 
	 *
	 */
	public void emptyCarts()
	{
		// Size is taken once because removing from the end shrinks the list on each pass.
		int qty = carts.size();
		for(int i = 0; i<qty; i++)
		{
			carts.remove(carts.size()-1);
		}
		activeCart = -1;
		nonCardCartIndex = -1;
	}
	
	
	/**
	 * Removes the cart that resides in the Cart List at the given index position 
	 *  
	 *  @param index Array index where we are going to remove this cart 
	 */
	public void removeCartIndex(int index)
	{
		// ArrayList.remove throws for an index out of range, and then the indices are left
		// untouched.
		carts.remove(index);
		activeCart = index < activeCart ? activeCart - 1 : index == activeCart ? -1 : activeCart;
		updateNonCardCartIndex();
		updateActiveIndex();
	}	
	
	
	/**
	 * Get a reference to the Product Object from the Cart List 
	 *  
	 *  @param cartIndex ShoppingCart index position in the List of Shopping Carts
	 *  @param productIndex ShoppingCart Product index position in the Shopping Cart
	 *  @return Product referenced as Object from the Cart list 
	 */
	public Product getProduct(int cartIndex,int productIndex)
	{
		// Neither index is checked, and the item is cast to Product.
		return (Product) carts.get(cartIndex).getItems().get(productIndex);
	}	
	
	
	/**
	 * Get a reference to the ShoppingCart Object from the Cart List 
	 *  
	 *  @param index ShoppingCart index position in the List of Shopping Carts
	 *  @return ShoppingCart referenced from the Cart list 
	 */
	public ShoppingCart getCart (int index)
	{
		return carts.get(index);
	}	
	
	
	/**
	 * Get an Array of the ShoppingCart Objects
	 *  
	 *  @return All ShoppingCart Objects on the CartList 
	 */
	public ArrayList<ShoppingCart> getAllCarts ()
	{
		// Returns the live list. Changes made through it skip the index upkeep.
		return carts;
	}		
	
	
	/**
	 * Returns a reference to the active card cart or to the non card cart,
	 * creating the cart when there is none 
	 *  
	 *  @param withCard true for the active card cart, false for the non card cart
	 *  
	 */
	public ShoppingCart getActive (boolean withCard)
	{
		
		// With no active card cart, a new one is created and becomes active.
		if(withCard)
		{
			if(activeCart == -1)
				return carts.get(newCart (true));
			else
				return carts.get(activeCart);
		}
		else
		{
			if(nonCardCartIndex == -1)
				nonCardCartIndex = newCart(false);
			
			return carts.get(nonCardCartIndex);
		}
		
	}

	
	/**
	 * Returns a reference to the active cart index position in the main Cart List (any cart regardless if card is associated) 
	 *  
	 *  @return int active cart index. -1 is returned if cart does not exist
	 *  
	 */
	public int getActiveCartIndex() {
		
			return activeCart;
		
	}
	
	
	/**
	 * Sets the active cart index attribute 
	 *  
	 *  @param index Cart List index position of the active cart
	 */
	public void setActive(int index)
	{
		// No range check. Passing -1 clears the active cart.
		activeCart = index;
	}
	
	/**
	 * Get active non card cart index
	 *  
	 *  @return int non card active cart index
	 */
	public int getNonCardCartIndex()
	{
		return nonCardCartIndex;
	}	
	
	
	/**
	 * Returns true if the given card number already exists on any of the carts
	 *  
	 *  @return boolean True if exists, otherwise false
	 */
	public boolean cardAlreadyOnCart(String cardNumber)
	{
		for(int x =0;x<carts.size();x++)
		{
			// Linear scan; the first matching cart decides.
			if(carts.get(x).getCardNumber().equals(cardNumber))
				return true;
		}
		return false;
	}
	
	
	/**
	 * Returns index of the Cart containing the given card number. returns -1 if it does not exists.
	 *  
	 *  @return int index of cart. -1 if no existance.
	 */
	public int findCartbyCarNumber(String cardNumber)
	{
		for(int x =0;x<carts.size();x++)
		{
			if(carts.get(x).getCardNumber().equals(cardNumber))
				return x;
		}
		return -1;
	}
	
	
	/**
	 * Returns true if the active cart has a Card associated to it
	 *  
	 *  @return true if the active cart has a Card associated to it, false otherwise
	 */
	public boolean isCardOnActiveCart()
	{
		try
		{
			// An index of -1 or out of range ends in the catch and reports false.
			return carts.get(getActiveCartIndex()).isCardCart();
		}catch(Exception e)
		{
			return false;
		}
	}	
	
	
	/**
	 * Updates the non card cart index to the first shooping cart that's not a card cart
	 */
	private void updateNonCardCartIndex()
	{
		//NOTE: if cart does not exists -1 is set
		for(int i = 0;i<carts.size();i++)
		{
			// The first non card cart wins, e.g. carts [card, non card, non card] give 1.
			if(carts.get(i).isCardCart() == false)
			{
				nonCardCartIndex = i;
				return;
			}
		}
		
		//If this point was reached, then there were no non card carts
		nonCardCartIndex = -1;
		return;
	}	
	
	
	/**
	 * Updates the active cart index when it no longer points to an existing cart. 
	 */
	private void updateActiveIndex()
	{
		try
		{
			// Probe only. Just an index outside the list, -1 included, is replaced.
			carts.get(activeCart);
		}catch(Exception ex)
		{
			if(carts.size() == 0)
			{
				activeCart = -1;
			}
			else
			{
				for(int i=0;i<carts.size();i++)
				{
					// Picks the first cart that is not the non card cart. Two carts with the non
					// card cart at 0 give 1; a lone non card cart gives -1.
					if(i!= nonCardCartIndex)
					{	
						activeCart = i;
						return;
					}
				}
				activeCart = -1;
			}
		}
	}
	
}
