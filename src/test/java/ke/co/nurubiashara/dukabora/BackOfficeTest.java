package ke.co.nurubiashara.dukabora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class BackOfficeTest extends UserTest {
    @Test
    public void itemWithBarcodeIsFoundByNameAndCodeAndACodeInUseIsRefused() {
        demo("Owner", "1234");
        click("Stock");
        click("Add item");
        type("Item name", "Bar soap");
        type("Price (KSh)", "45");
        type("Cost (KSh)", "35.50");
        type("Stock on hand", "10");
        type("Barcode (optional)", "SOAP-1");
        click("Save item");
        type("Search by name or barcode", "soap-1");
        click("Search");
        assertTrue(screen().contains("Bar soap\nKSh 45.00 · 10 in stock\n(Edit)"));
        assertFalse(screen().contains("Sugar 1kg"));
        type("Search by name or barcode", "sugar");
        click("Search");
        click("Sugar 1kg", "Edit");
        type("Price (KSh)", "170");
        type("Barcode (optional)", "soap-1");
        click("Save item");
        assertEquals("That barcode is already assigned to another item.", toast());
        click("Stock");
        assertTrue(screen().contains("Sugar 1kg\nKSh 160.00 · 40 in stock"));
        click("Sugar 1kg", "Edit");
        assertTrue(screen().contains("[Cost (KSh): 140.00]\n[Stock on hand: 40]\n[Barcode (optional): 6161100000018]"));
    }

    @Test
    public void ledgerEntryIsRecordedAndListed() {
        demo("Cashier", "5678");
        click("More");
        click("Ledger");
        choose("Supplier payment");
        type("Customer or supplier", "Bidco");
        choose("M-Pesa");
        type("Amount (KSh)", "2,500");
        click("Record");
        assertEquals("Enter a valid KSh amount.", toast());
        type("Amount (KSh)", "2500");
        type("Note", "Oil delivery");
        click("Record");
        assertTrue(screen().contains("Supplier payment · Bidco\nM-Pesa · KSh 2,500.00 · Oil delivery"));
    }

    @Test
    public void cashierIsAddedWithinTheCapSignsInAndIsRemoved() {
        demo("Owner", "1234");
        click("More");
        click("Staff");
        for (String name : new String[]{"Achieng", "Otieno", "Kamau"}) {
            type("Cashier name", name);
            type("PIN (4–8 digits)", "4321");
            click("Save cashier");
        }
        assertEquals("Duka Bora supports up to 4 accounts (Owner + 3 cashiers).", toast());
        click("Otieno", "Remove");
        yes();
        assertFalse(screen().contains("Otieno"));
        assertFalse(till.shop.loginAccounts().contains("Otieno"));
        click("More");
        click("Lock");
        signIn("Achieng", "4321");
        assertEquals("Sell", till.page);
        assertEquals("Achieng", till.shop.operator);
    }

    @Test
    public void phoneLocationAndLogoShowOnTheNextReceipt() throws Exception {
        demo("Owner", "1234");
        click("More");
        click("Settings");
        type("Shop phone", "0722 000 111");
        type("Shop location", "Tom Mboya Street");
        click("Save");
        click("Choose logo");
        ShadowActivity.IntentForResult pick = shadowOf(till).getNextStartedActivityForResult();
        assertEquals("image/*", pick.intent.getType());
        Uri logo = Uri.parse("content://media/logo.png");
        shadowOf(till.getContentResolver()).registerInputStream(logo, till.getResources().openRawResource(R.drawable.icon));
        shadowOf(till).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(logo));
        idle();
        assertTrue(screen().contains("Logo set."));
        click("Sell");
        click("Open shift");
        click("Milk 500ml", "Add");
        click("Checkout");
        String html = html();
        assertTrue(html, html.contains("<p>Tel. 0722 000 111</p><p>Tom Mboya Street</p>")
                && html.contains("<img class='shop' alt='Shop logo' src='data:image/png;base64,iVBOR"));
    }
}
