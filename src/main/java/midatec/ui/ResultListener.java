/*
 * Callback that reports a dialog's id and OK (true) or Cancel (false).
 */
package midatec.ui;

public interface ResultListener {

    public void onResult(int resultId, boolean resultType);
}
