package ke.co.nurubiashara.dukabora;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives Till as a user does: reads what the page shows, types into fields, picks options, taps buttons. */
@RunWith(RobolectricTestRunner.class)
public abstract class UserTest {
    Till till;

    void start() {
        till = Robolectric.buildActivity(Till.class).setup().get();
    }

    void demo(String account, String pin) {
        start();
        click("Explore the demo shop");
        signIn(account, pin);
    }

    void signIn(String account, String pin) {
        choose(account);
        type("PIN", pin);
        click("Sign in");
    }

    List<View> views(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup && !(view instanceof Spinner))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    List<View> views() {
        return views(till.getWindow().getDecorView(), new ArrayList<>());
    }

    /** The page's texts, one a line: [hint: text] for a field, (text) for a button, <choice> for options. */
    String screen() {
        StringBuilder out = new StringBuilder();
        for (View v : views()) {
            if (v instanceof EditText) out.append('[').append(((EditText) v).getHint()).append(": ").append(((EditText) v).getText()).append("]\n");
            else if (v instanceof Button) out.append('(').append(((Button) v).getText()).append(")\n");
            else if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
            else if (v instanceof Spinner) out.append('<').append(((Spinner) v).getSelectedItem()).append(">\n");
        }
        return out.toString();
    }

    void click(String text) {
        click(null, text);
    }

    /** Taps the button with this text; with a line, the one beside the label that holds that line. */
    void click(String line, String text) {
        for (View v : views())
            if (v instanceof Button && text.contentEquals(((Button) v).getText()) && (line == null
                    || views((View) v.getParent(), new ArrayList<>()).stream().anyMatch(t -> t instanceof TextView
                    && !(t instanceof Button) && ((TextView) t).getText().toString().contains(line)))) {
                v.performClick();
                idle();
                return;
            }
        fail("No button " + text + " on\n" + screen());
    }

    void type(String hint, String value) {
        for (View v : views())
            if (v instanceof EditText && hint.contentEquals(((EditText) v).getHint())) {
                ((EditText) v).setText(value);
                return;
            }
        fail("No field " + hint + " on\n" + screen());
    }

    void choose(String item) {
        for (View v : views())
            if (v instanceof Spinner)
                for (int i = 0; i < ((Spinner) v).getCount(); i++)
                    if (item.equals(((Spinner) v).getItemAtPosition(i))) {
                        ((Spinner) v).setSelection(i);
                        return;
                    }
        fail("No option " + item + " on\n" + screen());
    }

    void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    String html() {
        for (View v : views()) if (v instanceof WebView) return shadowOf((WebView) v).getLastLoadDataWithBaseURL().data;
        fail("No document on\n" + screen());
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
