package ke.co.nurubiashara.dukabora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class SellingTest extends UserTest {
    @Test
    public void cashSaleGivesChangeOnTheReceiptAndShares() {
        demo("Cashier", "5678");
        click("Open shift");
        click("Sugar 1kg", "Add");
        click("Sugar 1kg", "+");
        assertTrue(screen().contains("Total KSh 320.00"));
        type("Cash given (KSh, optional)", "500");
        click("Checkout");
        assertEquals("Receipt DB-000001", till.page);
        String html = html();
        assertTrue(html, html.contains("Baraka Duka") && html.contains("Sugar 1kg") && html.contains("2 × KSh 160.00")
                && html.contains("KSh 320.00") && html.contains("KSh 180.00"));
        click("Print");
        click("Share");
        Intent share = shadowOf(till).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Cash given   KSh 500.00\nChange   KSh 180.00"));
        click("Stock");
        assertTrue(screen().contains("Sugar 1kg\nKSh 160.00 · 38 in stock"));
    }

    @Test
    public void mpesaAndCreditSalesAreListedAndCreditReachesTheLedger() {
        demo("Owner", "1234");
        click("Open shift");
        click("Bread 400g", "Add");
        choose("M-Pesa");
        type("M-Pesa reference", "qgh5t7yy2k");
        click("Checkout");
        assertTrue(html().contains("M-Pesa"));
        click("Sell");
        click("Phone charging", "Add");
        choose("Credit");
        click("Checkout");
        assertEquals("Enter the customer name for a credit sale.", toast());
        type("Customer name (credit)", "Wanjiru");
        click("Checkout");
        click("Receipts");
        String list = screen();
        assertTrue(list, list.contains("DB-000001 · ") && list.contains("M-Pesa · KSh 65.00") && list.contains("Credit · KSh 20.00"));
        click("DB-000001", "Open");
        assertEquals("Receipt DB-000001", till.page);
        click("More");
        click("Ledger");
        assertTrue(screen().contains("Credit sale · Wanjiru\nCredit · KSh 20.00 · Receipt DB-000002"));
    }

    @Test
    public void storeChecksRefuseSalesThatBreakTheirRules() {
        demo("Cashier", "5678");
        click("Sugar 1kg", "Add");
        assertEquals("Open a shift first.", toast());
        click("Open shift");
        click("Checkout");
        assertEquals("Open a shift and add an item first.", toast());
        click("Cooking oil 1L", "Add");
        for (int i = 1; i < 12; i++) click("Cooking oil 1L", "+");
        click("Cooking oil 1L", "+");
        assertEquals("Quantity exceeds stock on hand.", toast());
        click("Cooking oil 1L", "−");
        type("Cash given (KSh, optional)", "3849.99");
        click("Checkout");
        assertEquals("Cash given is below the total.", toast());
        assertTrue(screen().contains("Cooking oil 1L\n11 × KSh 350.00\n(−)\n(+)\nTotal KSh 3,850.00"));
    }

    @Test
    public void scannedCodeAddsItsItem() {
        demo("Cashier", "5678");
        click("Open shift");
        click("Scan");
        ShadowActivity.IntentForResult scan = shadowOf(till).getNextStartedActivityForResult();
        assertEquals(BarcodeScanner.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(till).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(BarcodeScanner.EXTRA_CODE, "6161100000025"));
        idle();
        assertTrue(screen().contains("Maize flour 2kg\n1 × KSh 210.00"));
        click("Scan");
        shadowOf(till).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(BarcodeScanner.EXTRA_CODE, "4000000000006"));
        assertEquals("No item has the barcode 4000000000006.", toast());
    }

    @Test
    public void scannerReturnsTheCodeInAPreviewFrame() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<BarcodeScanner> run = Robolectric.buildActivity(BarcodeScanner.class).setup();
        BarcodeScanner scanner = run.get();
        scanner.surfaceCreated(scanner.preview.getHolder());
        run.pause().resume();
        assertTrue("the camera reopens when the surface outlives a pause", scanner.camera != null);
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        BitMatrix bars = new MultiFormatWriter().encode("6161100000018", BarcodeFormat.EAN_13, w / 2, h / 3);
        for (int y = 0; y < bars.getHeight(); y++)
            for (int x = 0; x < bars.getWidth(); x++) if (bars.get(x, y)) frame[(y + h / 3) * w + x + w / 4] = 0;
        scanner.onPreviewFrame(frame, camera);
        for (int i = 0; i < 100 && !scanner.isFinishing(); i++) { Thread.sleep(50); idle(); }
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("6161100000018", shadowOf(scanner).getResultIntent().getStringExtra(BarcodeScanner.EXTRA_CODE));
    }

    @Test
    public void shiftIsHandedOverThenClosed() {
        demo("Owner", "1234");
        click("More");
        click("Shift");
        click("Open shift");
        type("Counted cash (KSh)", "1500");
        choose("Cashier");
        click("Hand over");
        assertEquals("Baraka Duka (demo)", till.page);
        assertEquals("[Owner, Cashier, 150000]", Arrays.toString(till.shop.rows("SELECT outgoing,incoming,counted FROM handover").get(0)));
        signIn("Cashier", "5678");
        click("More");
        click("Shift");
        assertTrue(screen().contains(" · Cashier at the till"));
        click("Close shift");
        yes();
        assertTrue(screen().contains("No shift is open."));
        assertEquals("", till.shop.shift());
    }
}
