/*
 * Each test builds its own phone with Phone.fresh().start(), so the two share no state, and both
 * meet the agreement's AlertDialog before any other screen.
 */
package midatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Job 1: the first start shows the agreement; OK leads to the main list, Выход ends the MIDlet. */
public class StartTest {

    @Test
    public void agreementOkLeadsToMainListWithItsCommands() throws Exception {
        Phone phone = Phone.fresh().start();
        phone.waitFor("AlertDialog");
        // assertEquals on the list also checks order and count, so a third command on the
        // agreement fails the test.
        assertEquals(Arrays.asList("OK", "Выход"), phone.commands());
        phone.toMainList();
        // containsAll lets the main list carry other commands too, in any order.
        assertTrue(phone.commands().containsAll(Arrays.asList(
                "Добавить", "Авторизация", "Настройки", "О программе", "Справка", "Выход")));
        // Read after toMainList, so accepting the agreement must leave firstRun false.
        assertEquals(Boolean.FALSE, phone.get("MainCanvas", "firstRun"));
    }

    @Test
    public void exitOnTheAgreementEndsTheMidlet() throws Exception {
        Phone phone = Phone.fresh().start();
        phone.waitFor("AlertDialog").command("Выход");
        Phone.waitUntil("the MIDlet to end", phone::ended);
    }
}
