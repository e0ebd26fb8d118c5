/*
 * Turns JSON text received by the point-of-sale app into its model objects: products and product
 * pages, pay modes, counters, functions, games and their prices, card, cashier, customer, totals,
 * roaming, authorization, game-play and voucher results, plus a receipt logo image. The
 * constructor parses the text once into either jsonArray or jsonObject, chosen by its flag, and
 * leaves the other field null. Each converter reads only one of those two fields and first throws
 * if it is null, so the caller must build the instance with the flag that matches the converter it
 * will call. Conversion failures are rethrown as a plain Exception whose message carries the whole
 * source JSON and the cause's message. Product parsing is shared through parseProduct and game
 * prices through getPriceList, and getBase64logo also writes the decoded image into the static
 * PosConfig.IMG_TICKET.
 */
package dcs.mPOS.utils;

import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import dcs.mPOS.class_folder.Card;
import dcs.mPOS.class_folder.CardHistoryRow;
import dcs.mPOS.class_folder.Cashier;
import dcs.mPOS.class_folder.Customer;
import dcs.mPOS.class_folder.Function;
import dcs.mPOS.class_folder.Game;
import dcs.mPOS.class_folder.GamePlayResponse;
import dcs.mPOS.class_folder.GamePrice;
import dcs.mPOS.class_folder.HyperPassport;
import dcs.mPOS.class_folder.PayModeList;
import dcs.mPOS.class_folder.Paymode;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.class_folder.Product;
import dcs.mPOS.class_folder.ProductDiscount;
import dcs.mPOS.class_folder.ProductsPage;
import dcs.mPOS.class_folder.ProductsPagesSet;
import dcs.mPOS.class_folder.Refund_Voucher;
import dcs.mPOS.class_folder.RoamingDetail;
import dcs.mPOS.class_folder.RoamingResponse;
import dcs.mPOS.class_folder.TPIAuthResponse;
import dcs.mPOS.class_folder.TransactionTotals;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConvertFromJSon {
	
	/**
	 * Holds the parsed array only when the constructor was called with isArray true; it stays null
	 * otherwise, which the list converters test before doing anything.
	 */
	private JSONArray jsonArray;
	/**
	 * Holds the parsed object only when the constructor was called with isArray false; the
	 * single-object converters throw when it is null.
	 */
	private JSONObject jsonObject;
	
	/**
	 * @param jsonString
	 * @param isArray, set if the jsonsring param must be parsed as JSONArray or as JSONObject 
	 * @throws Exception
	 */
	public ConvertFromJSon(String jsonString, Boolean isArray) throws Exception {
		// isArray is a boxed Boolean, so passing null throws a NullPointerException on unboxing
		// before any parsing is tried. A parse failure is rethrown with the raw input string and
		// the org.json message appended.
		if(isArray) //Is JSONArray
			try { jsonArray = new JSONArray(jsonString); }
			catch (Exception e) { throw new Exception("Could Not Parse String to JSon Array: " + jsonString + "Exception: "+e.getMessage()); }	
		else //Is JSONObject
			try { jsonObject = new JSONObject(jsonString); } 
			catch (Exception e) { throw new Exception("Could Not Parse String to JSon: " + jsonString + "Exception: "+e.getMessage()); }		
	}
	
	/**
	 * Converts this.jsonArray to an ArrayList<Product>
	 * @return ArrayList<Product>
	 * @throws Exception
	 */
	public ArrayList<Product> toProductList() throws Exception {
		// Fails at once when the instance was built for a JSON object rather than an array.
		if(this.jsonArray == null)
			throw new Exception("JSonArray is not set.");
		try {		
		
			// The list is built fully before it is returned; one bad element aborts the whole
			// call, so a caller never gets a partial list.
			ArrayList<Product> listPorducts = new ArrayList<Product>();
			JSONObject jsObj;
			Product prod;		
			int length = this.jsonArray.length();
			
			for (int i = 0; i < length; i++) {
				
				jsObj = this.jsonArray.getJSONObject(i);
				prod = new Product();			
				
				// Numeric fields are read with getString and then parsed. Android's org.json
				// coerces a JSON number to its text, so both 12 and "12" work, while "12.5" makes
				// Integer.parseInt throw and fails the whole list.
				prod.id = Integer.parseInt(jsObj.getString("id"));
				prod.name = jsObj.getString("name");
				prod.needsQuantity = jsObj.getBoolean("needsQuantity");
				prod.price = Double.parseDouble(jsObj.getString("price"));
				
				prod.taxBase = Double.parseDouble(jsObj.getString("taxBase"));
				// The JSON key authenticationRequired is stored in the override field.
				prod.override = jsObj.getBoolean("authenticationRequired");
				prod.cardRequired = jsObj.getBoolean("cardRequired");
				prod.cardIncluded = jsObj.getBoolean("cardIncluded");
				
				// securityActionId is required and read directly as an int, unlike id and price,
				// which go through string parsing.
				prod.securityActionId = jsObj.getInt("securityActionId");
				
				// qty and thumbUrl are optional; when absent, the Product keeps whatever value its
				// own constructor gave those fields.
				if(jsObj.has("qty"))
					prod.qty = Double.parseDouble(jsObj.getString("qty"));					
				
				if(jsObj.has("thumbUrl"))
					prod.thumbUrl = jsObj.getString("thumbUrl");
				
				// The two optional flags are set to false explicitly when missing, so their value
				// never depends on the Product defaults.
				if(jsObj.has("isKitchenProduct"))
					prod.isKitchenProduct = jsObj.getBoolean("isKitchenProduct");
				else
					prod.isKitchenProduct = false;
				
				if(jsObj.has("isDefaultCardSellProduct"))
					prod.isDefaultCardSellProduct = jsObj.getBoolean("isDefaultCardSellProduct");
				else
					prod.isDefaultCardSellProduct = false;
				
				listPorducts.add(prod);
			}		
			return listPorducts;
		} catch (Exception e) {
			// The error is logged and then rethrown with the full array text, which can be long
			// for a large product list.
			Log.e("@string/app_name", "Error: "+e.getMessage());
			throw new Exception("ERROR: Could not parse JSonArray to ArrayList<Product>. JSonArray: " + this.jsonArray.toString() + "Exception: "+e.getMessage());			
		}
	}
	
	/**
	 * Converts this.jsonObject to a ProductsPagesSet
	 * @return ProductsPagesSet
	 * @throws Exception
	 */
	public ProductsPagesSet toProductsPagesSet() throws Exception {
		// This converter needs an instance built with isArray false, because it reads the object
		// field.
		if(this.jsonObject == null)
			throw new Exception("JSonArray is not set.");
		try {		
			ProductsPagesSet pageSet = new ProductsPagesSet();
			pageSet.pages = new ArrayList<ProductsPage>();		
			
			// Both top-level keys are checked up front, so a missing one produces a message naming
			// the key instead of a generic org.json error.
			if(!this.jsonObject.has("defaultCardProduct")) throw new Exception("defaultCardProduct is Missing");
			if(!this.jsonObject.has("productPages")) throw new Exception("productPages is Missing");
			
			//Get CardSell Product	
			pageSet.cardSell = parseProduct(this.jsonObject.getJSONObject("defaultCardProduct"));	
				
			//Get ProductPages
			JSONArray jsonPages = this.jsonObject.getJSONArray("productPages");
			int length = jsonPages.length();
			JSONObject jsObj;
			
			// Pages are added in the order they appear in the array; displayOrder is stored on
			// each page but not used to sort here.
			for (int i = 0; i < length; i++) {
				
				//Get Product Page
				jsObj = jsonPages.getJSONObject(i);
				ProductsPage page = new ProductsPage();
				
				//Validate Fields
				if(!jsObj.has("displayOrder")) throw new Exception("displayOrder is Missing");
				if(!jsObj.has("pageName")) throw new Exception("pageName is Missing");
				if(!jsObj.has("productList")) throw new Exception("productList is Missing");
				
				page.displayOrder = jsObj.getInt("displayOrder");
				page.name = jsObj.getString("pageName");
				page.products = new ArrayList<Product>();
				
				//Get Page Products
				JSONArray products = jsObj.getJSONArray("productList");
				int products_length = products.length();
				
				//Loop for pages products
				for (int x = 0; x < products_length; x++)					
					page.products.add(parseProduct((JSONObject) products.getJSONObject(x)));
				
				pageSet.pages.add(page);
			}		
			return pageSet;
		} catch (Exception e) {
			Log.e("@string/app_name", "Error: "+e.getMessage());
			throw new Exception("ERROR: Could not parse JSonObject to ProductsPagesSet. JSonArray: " + this.jsonObject.toString() + "Exception: "+e.getMessage());			
		}
	}
	
	/**
	 * Returns a Product item
	 * @param jsonProduct
	 * @return Product
	 * @throws Exception
	 */
	private Product parseProduct(JSONObject jsonProduct) throws Exception {
		// Maps the same keys, with the same required, optional and default rules, as the loop body
		// of toProductList, so both read the same product shape.
		Product prod = new Product();
		try {
				prod.id = Integer.parseInt(jsonProduct.getString("id"));
				prod.name = jsonProduct.getString("name");
				prod.needsQuantity = jsonProduct.getBoolean("needsQuantity");
				prod.price = Double.parseDouble(jsonProduct.getString("price"));
				
				prod.taxBase = Double.parseDouble(jsonProduct.getString("taxBase"));
				prod.override = jsonProduct.getBoolean("authenticationRequired");
				prod.cardRequired = jsonProduct.getBoolean("cardRequired");
				prod.cardIncluded = jsonProduct.getBoolean("cardIncluded");
				
				prod.securityActionId = jsonProduct.getInt("securityActionId");
				
				if(jsonProduct.has("qty"))
					prod.qty = Double.parseDouble(jsonProduct.getString("qty"));					
				
				if(jsonProduct.has("thumbUrl"))
					prod.thumbUrl = jsonProduct.getString("thumbUrl");
				
				if(jsonProduct.has("isKitchenProduct"))
					prod.isKitchenProduct = jsonProduct.getBoolean("isKitchenProduct");
				else
					prod.isKitchenProduct = false;
				
				if(jsonProduct.has("isDefaultCardSellProduct"))
					prod.isDefaultCardSellProduct = jsonProduct.getBoolean("isDefaultCardSellProduct");
				else
					prod.isDefaultCardSellProduct = false;
				
				return prod;
		} catch (Exception ex) {
			throw new Exception("Error Parsing Json Product. Json: "+ jsonProduct +" Ex: "+ ex.getMessage());
		}
	}
	
	/**
	 * Converts this.jsonArray to an ArrayList<Paymode>
	 * @return ArrayList<Paymode>
	 * @throws Exception
	 */
	public ArrayList<Paymode> toPaymodeList() throws Exception {
		// Each pay mode needs id, name and type; mask is optional and left at the Paymode default
		// when absent.
		if(this.jsonArray == null)
			throw new Exception("JSonArray is not set.");
		try {
			ArrayList<Paymode> listPaymodes = new ArrayList<Paymode>();
			JSONObject jsObj;
			Paymode pm;		
			int length = this.jsonArray.length();
			
			for (int i = 0; i < length; i++) {
				jsObj = this.jsonArray.getJSONObject(i);
				pm = new Paymode();			
				// id and type go through getString and Integer.parseInt, so they must be whole
				// numbers either as JSON numbers or as numeric text.
				pm.id = Integer.parseInt(jsObj.getString("id"));
				pm.name = jsObj.getString("name");
				pm.type = Integer.parseInt(jsObj.getString("type"));
				
				if(jsObj.has("mask"))
					pm.mask = jsObj.getString("mask");
				
				listPaymodes.add(pm);
			}		
			
			Log.d("@string/app_name", "Paymodes Loaded. "+listPaymodes.size()+" Buttons.");
			return listPaymodes;
		} catch (Exception e) {
			throw new Exception("ERROR: Could not parse JSonArray to ArrayList<Paymode>. JSonArray" + this.jsonArray.toString() + "Exception: "+e.getMessage());
		}
	}
	
	/**
	 * Converts this.jsonArray to an ArrayList<Function>
	 * @return ArrayList<Function>
	 * @throws Exception
	 */
	public ArrayList<Function> toFunctionsList() throws Exception {
		// Function entries use their own key names: functionName, functionId and
		// authenticationRequired, which is stored in overrideRequired.
		if(this.jsonArray == null)
			throw new Exception("JSonArray is not set.");
		try {			
			ArrayList<Function> listFunctions = new ArrayList<Function>();
			JSONObject jsObj;
			Function func;		
			int length = this.jsonArray.length();
			
			for (int i = 0; i < length; i++) {
				jsObj = this.jsonArray.getJSONObject(i);
				func = new Function();
				func.name = jsObj.getString("functionName");				
				func.overrideRequired = jsObj.getBoolean("authenticationRequired");
				func.id = Integer.parseInt(jsObj.getString("functionId"));
				// securityActionId is parsed from its text form here, whereas the product
				// converters read it with getInt.
				func.securityActionId = Integer.parseInt(jsObj.getString("securityActionId"));
				// A missing thumbUrl gives an empty string rather than null, so callers can use
				// thumbImg without a null check.
				if(jsObj.has("thumbUrl")) func.thumbImg = jsObj.getString("thumbUrl"); 
				else func.thumbImg = "";
				listFunctions.add(func);
			}		
			
			Log.d("@string/app_name", "Functions Loaded. "+listFunctions.size()+" Functions.");
			return listFunctions;
		} catch (Exception e) {
			throw new Exception("ERROR: Could not parse JSonArray to ArrayList<Function>. JSonArray" + this.jsonArray.toString() + "Exception: "+e.getMessage());
		}
	}
	
	/**
	 * Builds card history rows from the array; all five fields are required and copied as text
	 * with no parsing, so dates, counters and amounts keep the server's formatting.
	 */
	public ArrayList<CardHistoryRow> toCardHistoryRowsList() throws Exception {
		if(this.jsonArray == null) throw new Exception("JSonArray is not set.");
		
		try {
			ArrayList<CardHistoryRow> cardHistoryRows = new ArrayList<CardHistoryRow>();
			JSONObject jsObj;
			CardHistoryRow row;
			Integer lenght = this.jsonArray.length();
			
			for(int i = 0; i < lenght; i++) {
				
				jsObj = this.jsonArray.getJSONObject(i);
				row = new CardHistoryRow();
				
				row.dateTime = jsObj.getString("dateTime");
				row.entity = jsObj.getString("entity");
				row.description = jsObj.getString("description");
				row.counter = jsObj.getString("counter");
				row.amount = jsObj.getString("amount");
				
				cardHistoryRows.add(row);
			}		
			
			return cardHistoryRows;
		} catch (Exception ex) {
			throw new Exception("ERROR: Could not parse JSonArray to ArrayList<CardHistoryRow>. JSonArray: " + this.jsonArray.toString() + "Exception: "+ex.getMessage());
		}
	}
	
	/**
	 * Converts this.jsonArray to an ArrayList<PayModeList>
	 * @return ArrayList<PayModeList>
	 * @throws Exception
	 */
	public ArrayList<PayModeList> toCountersList() throws Exception {
		// Builds PayModeList entries and accepts two key schemes for the same data: a pay-mode
		// shape using id and name, and a currency shape using currencyId and currencyName.
		if(this.jsonArray == null)
			throw new Exception("JSonArray is not set.");
		try {
			ArrayList<PayModeList> listPaymodes = new ArrayList<PayModeList>();
			JSONObject jsObj;
			PayModeList pm;		
			int length = this.jsonArray.length();
			
			for (int i = 0; i < length; i++) {
				jsObj = this.jsonArray.getJSONObject(i);
				pm = new PayModeList();			
				
				// id takes precedence over currencyId when both are present; when neither is
				// present the element, and therefore the whole list, fails.
				if(jsObj.has("id"))
					pm.id = Integer.parseInt(jsObj.getString("id"));
				else if(jsObj.has("currencyId")) 
					pm.id = Integer.parseInt(jsObj.getString("currencyId"));
				else
					throw new Exception("Paymode Id Not Found");
							
				// name falls back to currencyName and then to an empty string, so it is never left
				// unset.
				if(jsObj.has("name"))
					pm.name = jsObj.getString("name");
				else if(jsObj.has("currencyName")) 
					pm.name = jsObj.getString("currencyName");
				else 
					pm.name = "";
							
				// amount is required; getDouble accepts either a JSON number or numeric text.
				pm.amount = jsObj.getDouble("amount");
				
				// type, mask and reason are optional and keep the PayModeList defaults when
				// absent.
				if(jsObj.has("type"))
					pm.type = Integer.parseInt(jsObj.getString("type"));
				
				if(jsObj.has("mask"))
					pm.mask = jsObj.getString("mask");
				
				if(jsObj.has("reason"))
					pm.reason = jsObj.getString("reason");
				
				listPaymodes.add(pm);
			}		
			
			Log.d("@string/app_name", "Paymodes Loaded. " + listPaymodes.size() + " Buttons.");
			return listPaymodes;
		} catch (Exception e) {
			throw new Exception("ERROR: Could not parse JSonArray to ArrayList<PayModeList>. JSonArray" + this.jsonArray.toString() + "Exception: "+e.getMessage());
		}
	}
	
	/**
	 * Converts this.jsonArray to an ArrayList<Game>
	 * @return ArrayList<Game>
	 * @throws Exception
	 */
	public ArrayList<Game> toGamesList() throws Exception {
		// Game list entries use capitalized keys NodeID, Description and DefaultPrice, which
		// differ from the keys parseGame reads for a single game.
		if(this.jsonArray == null)
			throw new Exception("JSonArray is not set.");
		try {
			ArrayList<Game> listGames = new ArrayList<Game>();		
			JSONObject jsObj;
			Game game;		
			int length = this.jsonArray.length();
			
			for (int i = 0; i < length; i++) {
				
				jsObj = this.jsonArray.getJSONObject(i);
				
				game = new Game();
				game.nodeId = Integer.parseInt(jsObj.getString("NodeID"));		
				game.name = jsObj.getString("Description");
				game.price = jsObj.getDouble("DefaultPrice");
				listGames.add(game);
			}
			return listGames;
		} catch (Exception e) {
			throw new Exception("ERROR: Could not parse JSonArray to ArrayList<Game>. JSonArray" + this.jsonArray.toString() + "Exception: "+e.getMessage());
		}
	}
	
	public ArrayList<RoamingDetail> toRoamingDetailList() throws Exception {
		if(this.jsonArray == null) throw new Exception("JSonArray is not set.");
		
		try {
			
			ArrayList<RoamingDetail> roamingDetails = new ArrayList<RoamingDetail>();
			JSONObject jsObj;
			RoamingDetail row;
			Integer lenght = this.jsonArray.length();
			
			for(int i = 0; i < lenght; i++) {
				
				jsObj = this.jsonArray.getJSONObject(i);
				
				// All four values are required and are passed straight to the RoamingDetail
				// constructor; searchResult and searchTime must be integers.
				row = new RoamingDetail(jsObj.getString("storeID"), jsObj.getString("storeName"), jsObj.getInt("searchResult"), jsObj.getInt("searchTime"));				
				
				roamingDetails.add(row);
			}		
			
			return roamingDetails;
		} catch (Exception ex) {
			throw new Exception("ERROR: Could not parse JSonArray to ArrayList<RoamingDetail>. JSonArray: " + this.jsonArray.toString() + "Exception: "+ex.getMessage());
		}
	}
	
	/**
	 * Each discount needs description, id and amount; description is stored as name and amount is
	 * parsed from its text form.
	 */
	public ArrayList<ProductDiscount> toDiscountsList() throws Exception {
		if(this.jsonArray == null) throw new Exception("JSonArray is not set.");
		try {
			
			ArrayList<ProductDiscount> discounts = new ArrayList<ProductDiscount>();
			JSONObject jsObj;
			ProductDiscount discount;
			Integer lenght = this.jsonArray.length();
			
			for(int i = 0; i < lenght; i++) {
				
				jsObj = this.jsonArray.getJSONObject(i);
				discount = new ProductDiscount();
				discount.name = jsObj.getString("description");
				discount.id = jsObj.getInt("id");
				discount.amountToDiscount = Double.parseDouble(jsObj.getString("amount"));
				discounts.add(discount);
			}		
			return discounts;
		} catch (Exception ex) {
			throw new Exception("ERROR: Could not parse JSonArray to ArrayList<ProductDiscount>. JSonArray: " + this.jsonArray.toString() + "Exception: "+ex.getMessage());
		}
	}
	
	/**
	 * Reads the roaming search status. Statuses 1, 3 and 5 only set keepWaiting and skip every
	 * result field; any other status reads the optional result fields.
	 */
	public RoamingResponse toRoamingStatus() throws Exception {
		if(this.jsonObject == null) throw new Exception("JSonObject is not set.");
		
		RoamingResponse response = new RoamingResponse();
		
		try {
			
			response.cardNumber = jsonObject.getString("cardNumber");
			response.status = jsonObject.getInt("status");
			response.trnId = jsonObject.getInt("id");
			
			// Example: {"cardNumber":"A1","status":3,"id":7} gives keepWaiting true with no result
			// fields read, while status 2 gives keepWaiting false and goes on to read them.
			if(response.status == 1 || response.status == 3 || response.status == 5) {
				
				response.keepWaiting = true;
			} else {
				
				response.keepWaiting = false;
				
				// Each numeric result field is skipped when absent or when its text is "null"; a
				// JSON null coerces to that text, so the target field keeps its default instead of
				// causing a parse error.
				if(jsonObject.has("result") && !jsonObject.getString("result").equals("null"))
					response.result = jsonObject.getInt("result");
				
				if(jsonObject.has("fountAt"))
					response.fountAt = jsonObject.getString("fountAt");
				
				if(jsonObject.has("duration") && !jsonObject.getString("duration").equals("null"))
					response.duration = jsonObject.getInt("duration");
				
				if(jsonObject.has("credits") && !jsonObject.getString("credits").equals("null"))
					response.credits = Double.parseDouble(jsonObject.getString("credits"));
				
				if(jsonObject.has("bonus") && !jsonObject.getString("bonus").equals("null"))
					response.bonus = Double.parseDouble(jsonObject.getString("bonus"));
				
				if(jsonObject.has("courtesy") && !jsonObject.getString("courtesy").equals("null"))
					response.courtesy = Double.parseDouble(jsonObject.getString("courtesy"));
				
				if(jsonObject.has("tickets") && !jsonObject.getString("tickets").equals("null"))
					response.tickets = Double.parseDouble(jsonObject.getString("tickets"));
			}
		} catch(Exception ex) {
			throw new Exception("ERROR: Could not parse JSonObject to RoamingResponse. JSonObject" + this.jsonObject.toString() + "Exception: "+ex.getMessage());
		}
		
		// The response is returned only after the try block completes, so a caller either gets a
		// filled response or an exception.
		return response;
	}
	
	/**
	 * Converts this.jsonObject to Card
	 * @return Card
	 * @throws Exception
	 */
	public Card toCard() throws Exception {
		// Converts a card balance object; cardNro and the four balance amounts are required and
		// parsed from their text forms.
		if(this.jsonObject == null) throw new Exception("JSonObject is not set.");
		
		Card mCard = new Card();
		
		try {
			// status defaults to "I" when the key is missing or holds an empty string.
			if(jsonObject.has("status") && !jsonObject.getString("status").isEmpty())
				mCard.status = jsonObject.getString("status");
			else
				mCard.status = "I";
			
			mCard.cardNro =  jsonObject.getString("cardNro");
			mCard.credits = Double.parseDouble(jsonObject.getString("credits"));
			mCard.bonus  = Double.parseDouble(jsonObject.getString("bonus"));
			mCard.courtesy = Double.parseDouble(jsonObject.getString("courtesy")); 
			mCard.tickets = Double.parseDouble( jsonObject.getString("tickets"));
			
			// minutes is optional and defaults to 0.0.
			if(jsonObject.has("minutes"))
				mCard.minutes = Double.parseDouble(jsonObject.getString("minutes")); 
			else
				mCard.minutes = 0.0;
			
			// A promote amount of zero is turned into null, so null means there is no amount to
			// promote whether the key was absent or "0"; for example "5.5" stays 5.5 and "0"
			// becomes null.
			if(jsonObject.has("playAmountToPromote")) {	
				mCard.playAmountToPromote = Double.parseDouble(jsonObject.getString("playAmountToPromote"));
				
				if(mCard.playAmountToPromote == 0.0) mCard.playAmountToPromote = null;
				
			} else
				mCard.playAmountToPromote = null;
			
			// passports is always a list, left empty when the key is absent, so callers can
			// iterate it without a null check.
			mCard.passports = new ArrayList<HyperPassport>();
			
			if(jsonObject.has("passports")) {
				JSONArray hpList = jsonObject.getJSONArray("passports");
				int length = hpList.length();
				
				JSONObject jsObj;
				HyperPassport hp;
				
				for(int i = 0; i < length; i++) {
					
					jsObj = hpList.getJSONObject(i);
					hp = new HyperPassport();
					hp.name = jsObj.getString("name");
					// Each passport needs name and qty, and qty must be a whole number.
					hp.qty = Integer.parseInt(jsObj.getString("qty"));
					
					mCard.passports.add(hp);
				}
			}			
			return mCard;
		} catch (Exception e) {
			throw new Exception("ERROR: Could not parse JSonObject to Card. JSonObject" + this.jsonObject.toString() + "Exception: "+e.getMessage());
		}
	}
	
	/**
	 * Converts this.jsonObject to Cashier
	 * @return Cashier
	 * @throws Exception
	 */
	public Cashier toCashier() throws Exception {
		if(this.jsonObject == null) throw new Exception("JSonObject is not set.");		
		Cashier cashier = new Cashier();
		
		try {
			// All five cashier fields are required; fName and lName are stored in firstName and
			// lastName, and id is parsed from text.
			cashier.cardNro =  jsonObject.getString("cardNro");
			cashier.firstName = jsonObject.getString("fName");
			cashier.lastName = jsonObject.getString("lName");
			cashier.loginName = jsonObject.getString("loginName");
			cashier.id = Integer.parseInt(jsonObject.getString("id"));
			return cashier;
		} catch (Exception e) {
			throw new Exception("ERROR: Could not parse JSonObject to Cashier. JSonObject" + this.jsonObject.toString() + "Exception: "+e.getMessage());
		}
	}
	
	/**
	 * Reads statusCode from the top level and the authorization details from the nested body
	 * object.
	 */
	public TPIAuthResponse toTPIAuthResponse() throws Exception {
		if(this.jsonObject == null) throw new Exception("JSonObject is not set.");
		
		TPIAuthResponse tpiAuth = new TPIAuthResponse();
		
		try {
			
			tpiAuth.statusCode = jsonObject.getInt("statusCode");
			
			JSONObject body = jsonObject.getJSONObject("body");
			
			tpiAuth.authorized = body.getBoolean("authorized");
			tpiAuth.errorCode  = body.getInt("errorCode");
			
			// error is optional and is read whether or not the request was authorized.
			if(body.has("error"))
				tpiAuth.errorMsg = body.getString("error");
			
			// token and empId are read only when authorized is true, so a denied response does not
			// need to carry them, and they stay unset on a denial.
			if(tpiAuth.authorized) {
				
				tpiAuth.token = body.getString("token");
				tpiAuth.empId = body.getInt("empId");
			}
			
		} catch(Exception ex) {			
			throw new Exception("ERROR: Could not parse JSonObject to TPIAuthResponse. JSonObject" + this.jsonObject.toString() + "Exception: "+ex.getMessage());			
		}
		
		return tpiAuth;
	}
	
	
	/**
	 * Converts this.jsonObject to Customer
	 * @return Customer
	 * @throws Exception
	 */
	public Customer toCustomer() throws Exception {
		if(this.jsonObject == null) throw new Exception("JSonObject is not set.");
		Customer customer = new Customer();
		try {
			// The JSON key name is stored in loginName; all three fields are required.
			customer.loginName = jsonObject.getString("name");
			customer.firstname = jsonObject.getString("firstName");
			customer.lastName = jsonObject.getString("lastName");
			return customer;
		} catch (Exception e) {
			throw new Exception("ERROR: Could not parse JSonObject to Customer. JSonObject" + this.jsonObject.toString() + "Exception: "+e.getMessage());
		}
	}
	
	/**
	 * Converts this.jsonObject to TransactionTotals
	 * @return TransactionTotals
	 * @throws Exception
	 */
	public TransactionTotals toTransTotals() throws Exception {
		if(this.jsonObject == null) throw new Exception("JSonObject is not set.");
		
		TransactionTotals totals = new TransactionTotals();
		
		try {
			// The five totals are required doubles; note that the subtotal keys are lower case,
			// subtotal1 and subtotal2.
			totals.totalToPay = jsonObject.getDouble("totalToPay");
			totals.totalTax = jsonObject.getDouble("totalTax");
			totals.totalDiscount = jsonObject.getDouble("totalDiscount");
			totals.subTotal1 = jsonObject.getDouble("subtotal1");
			totals.subTotal2 = jsonObject.getDouble("subtotal2");
			
			// taxDetail is optional and kept as text.
			if(jsonObject.has("taxDetail")) 
				totals.taxDetail = jsonObject.getString("taxDetail");
			
			// The invoice number is kept as text, so leading zeros survive; when the key is absent
			// it becomes "0000".
			if(jsonObject.has("invoiceNumber")) {
				try {
					totals.invoiceNo = jsonObject.getString("invoiceNumber");
				} catch(NumberFormatException ex) {
					throw new Exception("invoiceNumber is not a Valid Int. invoiceNumber = " + jsonObject.getString("invoiceNumber") + "Ex: " + ex.getMessage());
				}
			} else
				totals.invoiceNo = "0000";
			
		} catch (Exception e) {
			throw new Exception("ERROR: Could not parse JSonObject to TransactionTotals. JSonObject" + jsonObject.toString() + "Exception: " + e.getMessage());
		}
		return totals;
	}
	
	/**
	 * Converts this.jsonObject to Game
	 * @return Game
	 * @throws Exception
	 */
	public Game parseGame() throws Exception {
		// Converts a single game object; gameId fills nodeId, and name, mode, displayCode and
		// displayText are optional, with mode and displayCode parsed as integers.
		if(this.jsonObject == null) throw new Exception("JSonObject is not set.");
			
		Game game = new Game();
		
		try {
			game.nodeId = Integer.parseInt(jsonObject.getString("gameId"));
			
			if(jsonObject.has("name"))
				game.name = jsonObject.getString("name");
			
			if(jsonObject.has("mode"))
				game.mode = Integer.parseInt(jsonObject.getString("mode"));
			
			if(jsonObject.has("displayCode"))
				game.displayCode = Integer.parseInt(jsonObject.getString("displayCode"));
			
			if(jsonObject.has("displayText"))
				game.displayText = jsonObject.getString("displayText");
			
			// priceList is always a list because getPriceList returns an empty list when prices is
			// absent.
			game.priceList = getPriceList(jsonObject);
		} catch (Exception e) {
			throw new Exception("ERROR: Could not parse JSonObject to Game. JSonObject" + this.jsonObject.toString() + "Exception: "+e.getMessage());
		}		
		return game;
	}
	
	/**
	 * Get a GamePlayResponse Object from JSonObject
	 * 
	 * @return GamePlayResponse
	 * @throws Exception
	 */
	public GamePlayResponse toGamePLayResponse() throws Exception {
		if(this.jsonObject == null) throw new Exception("JSonObject is not set.");
		// playSuccess starts false and card starts as an empty Card, so both have a value even
		// when their keys are absent.
		GamePlayResponse swipe = new GamePlayResponse();
		
		swipe.playSuccess = false;
		swipe.card = new Card();
		
		try {
				if(jsonObject.has("card")) {
					
					jsonObject.getJSONObject("card");
					// When present, card must hold cardNumber, which is the only Card field filled
					// here.
					swipe.card.cardNro = jsonObject.getJSONObject("card").getString("cardNumber");
				}
				
				// displayCode, displayText and gameId are required.
				swipe.displayCode = Integer.parseInt(jsonObject.getString("displayCode"));
				swipe.displayText = jsonObject.getString("displayText");
				swipe.gameId = Integer.parseInt(jsonObject.getString("gameId"));				
				
				// showCurrencySimbol is read only when amount is present, and is then required.
				// Boolean.parseBoolean returns true only for the text "true" in any letter case,
				// and any other value gives false.
				if(jsonObject.has("amount")) {
					swipe.amount = Double.parseDouble(jsonObject.getString("amount"));
					swipe.showCurrency = Boolean.parseBoolean(jsonObject.getString("showCurrencySimbol"));
				}
				
				// playSuccess is parsed the same way, so a JSON true coerces to "true" and any
				// other value leaves it false.
				if(jsonObject.has("playSuccess"))
					swipe.playSuccess = Boolean.parseBoolean(jsonObject.getString("playSuccess"));
				
				if(jsonObject.has("textMsg"))
					swipe.textMsg = jsonObject.getString("textMsg");
				
				return swipe;
		} catch (Exception ex) {
			throw new Exception("ERROR: Could not parse JSonObject to GamePlayResponse. JSonObject" + this.jsonObject.toString() + "Exception: " + ex.getMessage());
		}
	}	
	
	/**
	 * Parse JSonObject into a Refund Voucher
	 * 
	 * @return Refund_Voucher
	 * @throws Exception
	 */
	public Refund_Voucher toRefundVoucher() throws Exception {
		// The three keys are checked first so a missing one produces a message naming it; amount
		// is parsed from its text form.
		if(this.jsonObject == null) throw new Exception("jsonObject is not set.");
		
		try {
			Refund_Voucher voucher = new Refund_Voucher();
			if(!jsonObject.has("amount")) throw new Exception("amount is Missing");
			if(!jsonObject.has("redeemed")) throw new Exception("redeemed is Missing");
			if(!jsonObject.has("redeemableForCash")) throw new Exception("redeemableForCash is Missing");
			
			voucher.redeemed = jsonObject.getBoolean("redeemed");
			voucher.redeemedableForCash = jsonObject.getBoolean("redeemableForCash");
			voucher.amount = Double.parseDouble(jsonObject.getString("amount"));
			return voucher;
			
		} catch (Exception e) {
			Log.e("@string/app_name", "Error: "+e.getMessage());
			throw new Exception("ERROR: Could not parse JSonObject to Refund_Voucher. jsonObject: " + this.jsonObject.toString() + "Exception: "+e.getMessage());			
		}
	}
	
	/**
	 * Get Game price list
	 * 
	 * @param jsonGame
	 * @return ArrayList with Game Prices
	 * @throws Exception
	 */
	private ArrayList<GamePrice> getPriceList(JSONObject jsonGame) throws Exception {
		
		// Returns an empty list, never null, when the game has no prices key.
		ArrayList<GamePrice> priceList = new ArrayList<GamePrice>();
		
		try {
			
			if(jsonGame.has("prices")) {
				
				//Get Prices
				JSONArray jsonList = jsonGame.getJSONArray("prices");
				int length = jsonList.length();
				
				JSONObject jsObj;
				GamePrice price;
				
				//Loop Prices
				for(int i = 0; i < length; i++) {
					
					//Get element as JSonObject
					jsObj = jsonList.getJSONObject(i);
					
					//ParseJSonObject to Game Price
					price = new GamePrice();					
					
					if(jsObj.has("name"))
						price.name =  jsObj.getString("name");
					
					// amount is the only required field of each price; name, label, letter and the
					// two discounts are optional and keep the GamePrice defaults when absent.
					price.amount = Double.parseDouble(jsObj.getString("amount"));				
					
					if(jsObj.has("label"))
						price.label = jsObj.getString("label");
					
					if(jsObj.has("letter"))
						price.letter = jsObj.getString("letter");
					
					if(jsObj.has("discountPorcentaje"))
						price.discountPorcentaje = Double.parseDouble(jsObj.getString("discountPorcentaje"));
					
					if(jsObj.has("discountFixed"))
						price.discountFixed = Double.parseDouble(jsObj.getString("discountFixed"));
					
					priceList.add(price);
				}
			}
			
			return priceList;
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Reads the logo result code from its text form. Code 0 decodes the Base64 image and stores
	 * the bitmap in the static PosConfig.IMG_TICKET, where the rest of the app picks it up. Codes
	 * 1 to 3 throw with a message, and any other code falls through without touching the image.
	 */
	public String getBase64logo() throws Exception {

		if(this.jsonObject == null) throw new Exception("JsonObject is not set.");
		
		try {			
			switch(Integer.valueOf(this.jsonObject.getString("result"))) {
				
				//Handle Result
				case 0: //OK					
					byte[] decodedString = Base64.decode(jsonObject.getString("image"), Base64.DEFAULT);
					// BitmapFactory.decodeByteArray returns null when the bytes are not a
					// decodable image, so IMG_TICKET can become null here without any exception
					// being thrown.
					PosConfig.IMG_TICKET = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
					break;
				case 1: //PATH NOT FOUND
					throw new Exception("ERROR: Path not found");
				case 2: //FILE NOT FOUND
					throw new Exception("ERROR: File not found");
				case 3: //UNKNOWN ERROR
					throw new Exception("ERROR: Unknown error");
			}
			// The return value is always an empty string; the decoded logo is delivered only
			// through PosConfig.IMG_TICKET.
			return "";
		} catch (Exception e) {
			Log.e("@string/app_name", "Error: "+e.getMessage());
			// Only the message is kept, so callers lose the original exception type, for example a
			// NumberFormatException from a non-numeric result.
			throw new Exception(e.getMessage());
		}
		
		
	}
}
