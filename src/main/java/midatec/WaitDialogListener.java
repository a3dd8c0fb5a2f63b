/*
 * Shows a wait dialog when constructed and cancels the given task when the dialog reports a
 * negative result.
 */
package midatec;

import midatec.ui.ResultListener;
import midatec.ui.AlertDialog;

public final class WaitDialogListener implements ResultListener, UploadStrings {
	
	private AlertDialog dialog;

	private Cancellable cancelableTask;

	public WaitDialogListener(Cancellable cancelableTask) {
		this.cancelableTask = cancelableTask;
		// The Cancel option is offered only when a task is given; with a null task, both option
		// labels are null.
		dialog = new AlertDialog(MainCanvas.display, "Сообщение", "Пожалуйста, подождите...", null, (cancelableTask == null)? null: "Отмена", this, 0);
		dialog.show();
	}

	public final void onResult(int optionIndex, boolean commandResult) {
		if (!commandResult && cancelableTask != null) {
			cancelableTask.cancel();
		}
	}
}
