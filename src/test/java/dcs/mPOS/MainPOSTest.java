package dcs.mPOS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import dcs.mPOS.class_folder.Product;
import dcs.mPOS.class_folder.ProductsPagesSet;
import standin.StandInServer;

/** The selling screen as the login opens it: pages, products, cards, carts, overrides. */
@RunWith(RobolectricTestRunner.class)
public class MainPOSTest {

    private StandInServer server;
    private MainPOS pos;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        // Logs in with cashier card 300000 and builds the MainPOS activity from the intent the
        // login started.
        pos = Run.sell(server, "300000").get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Carts as the cart list shows them: "card[name x qty, ...]", the non-card cart by its label. */
    private String carts() {
        // Each group of this adapter is one cart and its children are the Product lines in it.
        ExpandableListAdapter a = ((ExpandableListView) pos.findViewById(R.id.cartlview)).getExpandableListAdapter();
        StringBuilder out = new StringBuilder();
        for (int g = 0; g < a.getGroupCount(); g++) {
            String head = a.getGroup(g).toString();
            // The cart with an empty label is the one not tied to a card, written as "none", so an
            // item-only sale reads "none[Soda x1]".
            out.append(head.isEmpty() ? "none" : head).append('[');
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                Product p = (Product) a.getChild(g, c);
                // The quantity is truncated to an int, and return lines show their sign, for
                // example "Soda x-1".
                out.append(c > 0 ? ", " : "").append(p.name).append(" x").append(p.qty.intValue());
            }
            out.append("] ");
        }
        // Trimming drops the space after the last group; with no carts the result is "".
        return out.toString().trim();
    }

    private String total() {
        return ((TextView) pos.findViewById(R.id.lblShowTotal)).getText().toString();
    }

    private static int position(GridView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each cell is built from the adapter to read its item_text, so the match is on the
            // label shown, not on any product field.
            TextView t = grid.getAdapter().getView(i, null, grid).findViewById(R.id.item_text);
            if (t.getText().toString().equals(name)) return i;
        }
        // A missing label fails the test at once instead of clicking a wrong cell.
        throw new AssertionError("no button " + name);
    }

    private void page(String name) {
        ListView pages = pos.findViewById(R.id.products_pages_list);
        for (int i = 0; i < pages.getCount(); i++)
            if (pages.getItemAtPosition(i).equals(name)) pages.performItemClick(null, i, i);
        // A condition that is always true runs the main looper once, so the page switch is done
        // before the next tap.
        Run.until(() -> true);
    }

    private void tap(String product) {
        GridView grid = pos.findViewById(R.id.Grid_btn);
        grid.performItemClick(null, position(grid, product), 0);
        Run.until(() -> true);
    }

    private void function(String name) {
        GridView grid = pos.findViewById(R.id.grid_functions);
        // This does not wait; the next helper's looper run processes the click.
        grid.performItemClick(null, position(grid, name), 0);
    }

    /** Types the digits on the quantity keypad and submits. */
    private void keypad(String digits) {
        Run.until(() -> shown("requestQty") != null);
        DialogFragment d = shown("requestQty");
        for (char c : digits.toCharArray())
            d.getDialog().findViewById(pos.getResources().getIdentifier("btnPaymentType1_Nro" + c, "id", pos.getPackageName())).performClick();
        d.getDialog().findViewById(R.id.btnPaymentType1_Submit).performClick();
        Run.until(() -> true);
    }

    private DialogFragment shown(String tag) {
        DialogFragment d = (DialogFragment) pos.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment still attached but with its dialog closed counts as not shown.
        return d != null && d.getDialog() != null && d.getDialog().isShowing() ? d : null;
    }

    private void swipe(String card, String cartsAfter) {
        Swipe.swipe(card);
        // The check is a substring match, so cartsAfter may be just part of the list, such as a
        // card number already in it.
        Run.until(() -> carts().contains(cartsAfter));
    }

    private static void toast(String text) {
        // The shadow remembers every toast shown in the test, so an earlier toast with the same
        // text also satisfies this.
        Run.until(() -> ShadowToast.showedToast(text));
    }

    private void confirm() {
        AlertDialog d = Run.dialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Run.until(() -> !d.isShowing());
    }

    @Test
    public void aNewCardAndItsLoadGoInTheCardCartTheFoodInTheOtherWithTheTotal() {
        swipe("100003", "100003[Card Sell x1]");
        tap("Charge $10");
        page("Food");
        tap("Soda");
        tap("Pizza");
        keypad("2");
        assertEquals("100003[Card Sell x1, Charge $10 x1] none[Soda x1, Pizza x2]", carts());
        // From the other tests' totals, Card Sell is 1.00, Soda 1.50 and Pizza 6.00, so 1.00 +
        // 10.00 + 1.50 + 2 × 6.00 = 24.50.
        assertEquals("$ 24.50", total());
    }

    @Test
    public void aSoldCardShowsItsCustomerAndAnInvalidCardGetsNoCart() {
        // A card that was already sold gets an empty cart, with no Card Sell line.
        swipe("100001", "100001[]");
        toast("Customer Registered: John");
        // The plain swipe is used because an invalid card adds no cart, and the swipe helper would
        // wait for one until it timed out.
        Swipe.swipe("100005");
        toast("Invalid Card Swiped");
        assertEquals("100001[]", carts());
    }

    @Test
    public void productsNeedingACardAreRefusedUntilTheRightCardIsSelected() {
        tap("Charge $10");
        toast("This product needs a card: swipe or select one first");
        tap("New Card $50");
        toast("This product includes a new card: swipe or select a new card first");
        swipe("100001", "100001[]");
        tap("New Card $50");
        // 100001 is an existing card, so a product that includes a new card is refused for it.
        toast("This product needs a new card");
        assertEquals("100001[]", carts());
        swipe("100004", "100004[Card Sell x1]");
        tap("New Card $50");
        // For the new card 100004, its Card Sell line is replaced by the product, so the total is
        // 50.00 and not 51.00.
        assertEquals("100001[] 100004[New Card $50 x1]", carts());
        assertEquals("$ 50.00", total());
    }

    @Test
    public void anOverrideIsAllowedOnlyForASupervisorHoldingTheActionAndSwipesGoOnAfterIt() {
        swipe("100001", "100001[]");
        tap("Comp Credits");
        Run.until(() -> shown("RequestOverride") != null);
        // This supervisor card is refused; the next attempt uses 400000, which is accepted and
        // then leads to the quantity keypad.
        Swipe.swipe("400001");
        toast("Authorization Failed");
        tap("Comp Credits");
        Run.until(() -> shown("RequestOverride") != null);
        Swipe.swipe("400000");
        keypad("4");
        assertEquals("100001[Comp Credits x4]", carts());
        swipe("100002", "100001[Comp Credits x4] 100002[]");
    }

    @Test
    public void quantityChangesAndCartRemovalKeepTheTotals() {
        swipe("100003", "100003[Card Sell x1]");
        swipe("100004", "100004[Card Sell x1]");
        swipe("100001", "100001[]");
        ExpandableListView list = pos.findViewById(R.id.cartlview);
        // Expanding group 1 (card 100004) gives its first child a flat position to click.
        list.expandGroup(1);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        keypad("3");
        assertEquals("100003[Card Sell x1] 100004[Card Sell x3] 100001[]", carts());
        // The card sells now add up to 1.00 + 3 × 1.00 = 4.00.
        assertEquals("$ 4.00", total());

        // A swipe of a card that already has a cart selects it instead of adding a cart.
        swipe("100004", "100004");
        toast("Card #100004 Selected");
        AdapterView.OnItemLongClickListener remove = list.getOnItemLongClickListener();
        // The listener is called directly with the packed position of group 0 (card 100003); the
        // removal only happens once it is confirmed.
        remove.onItemLongClick(list, null, 0, ExpandableListView.getPackedPositionForGroup(0));
        confirm();
        assertEquals("$ 3.00", total());
        tap("Charge $10");
        // The charge goes to the cart of the selected card: 3.00 + 10.00 = 13.00.
        assertEquals("100004[Card Sell x3, Charge $10 x1] 100001[]", carts());
        assertEquals("$ 13.00", total());
    }

    @Test
    public void returnModeClearAndLogOff() {
        function("Return");
        page("Food");
        tap("Soda");
        assertEquals("none[Soda x-1]", carts());
        assertEquals("$ -1.50", total());
        // Return mode covers one tap only: this +1 Soda cancels the -1 line, and Hot Dog is then
        // sold at +1.
        tap("Soda");
        tap("Hot Dog");
        assertEquals("none[Hot Dog x1]", carts());
        assertEquals("$ 3.00", total());
        pos.findViewById(R.id.btnClear).performClick();
        confirm();
        assertEquals("$ 0.00", total());

        pos.findViewById(R.id.btnToggleMenu).performClick();
        assertTrue(pos.findViewById(R.id.cartlview).isShown());
        tap("Soda");
        // Leaving the screen asks for confirmation; once it is confirmed, the activity finishes.
        pos.onBackPressed();
        confirm();
        assertTrue(pos.isFinishing());
    }

    @Test
    public void aStoreWithNoProductPagesStillOpensTheSellingScreen() {
        ProductsPagesSet none = new ProductsPagesSet();
        // Only the card-sell product is kept from the real page set, so the screen starts with no
        // pages at all.
        none.cardSell = ((ProductsPagesSet) pos.getIntent().getSerializableExtra("pageSet")).cardSell;
        none.pages = new ArrayList<>();
        MainPOS.lstProducts_Main = null; // as on a fresh start of the app
        MainPOS empty = Robolectric.buildActivity(MainPOS.class, new Intent(pos.getIntent()).putExtra("pageSet", none)).setup().get();
        assertFalse(empty.isFinishing());
    }
}
