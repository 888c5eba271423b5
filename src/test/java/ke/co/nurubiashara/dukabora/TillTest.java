package ke.co.nurubiashara.dukabora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;

import org.junit.Test;

public class TillTest extends UserTest {
    @Test
    public void freshInstallSetsUpSignsInAndKeepsTheLicenceGate() {
        start();
        System.out.println(screen());
        assertEquals("Set up your shop", till.page);
        assertEquals(BackgroundSync.JOB_ID, till.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());
        type("Owner PIN (4–8 digits)", "2468");
        type("Cashier PIN (4–8 digits)", "1357");
        click("Create shop");
        assertEquals("Enter the shop name.", toast());
        type("Shop name", "Mama Mboga");
        type("Cashier PIN (4–8 digits)", "13");
        click("Create shop");
        assertEquals("Choose a PIN with 4–8 digits.", toast());
        assertEquals("", till.shop.name());
        type("Cashier PIN (4–8 digits)", "1357");
        click("Create shop");
        assertEquals("Mama Mboga", till.page);
        signIn("Owner", "1357");
        assertEquals("Wrong PIN for Owner.", toast());
        assertFalse(till.signed);
        signIn("Owner", "2468");
        assertEquals("Duka Bora licence", till.page);
        assertTrue(screen().contains("Activation required"));
        click("Sell");
        click("Open shift");
        assertTrue(toast().startsWith("Activate the Duka Bora licence"));
        assertEquals("", till.shop.shift());
    }

    @Test
    public void demoOpensWithItsItemsAndPinsAndCanBeLeft() {
        start();
        click("Explore the demo shop");
        assertEquals("Baraka Duka (demo)", till.page);
        signIn("Cashier", "5678");
        assertEquals("Sell", till.page);
        assertTrue(screen().contains("Sugar 1kg\nKSh 160.00 · 40 in stock"));
        click("More");
        assertFalse(screen().contains("(Staff)"));
        click("Lock");
        signIn("Owner", "1234");
        click("More");
        assertTrue(screen().contains("(Staff)"));
        assertFalse(screen().contains("(Licence)"));
        click("Lock");
        click("Leave the demo shop");
        assertEquals("Set up your shop", till.page);
    }
}
