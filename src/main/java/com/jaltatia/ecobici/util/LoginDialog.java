/*
 * Shows a login and password prompt. OK hides the keyboard and runs an AuthTask with the typed
 * credentials and the request type given at construction; Cancel hides the keyboard and closes the
 * dialog. The second constructor also passes JSON parameters to the AuthTask. It controls an error
 * line too, shown or hidden according to showError and hidden again as soon as either field
 * changes. Both constructors build the same layout and buttons, but only the second one touches
 * the error view.
 */
package com.jaltatia.ecobici.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.tasks.AuthTask;

import org.json.JSONObject;

/**
 * Login prompt that starts an AuthTask with login, password and requestType in that order.
 */
public class LoginDialog extends AlertDialog {

    private Context context;
    private String requestType;

    public LoginDialog(final Context context, final String requestType) {
        super(context);
        this.context = context;
        this.requestType = requestType;
        setTitle(context.getResources().getString(R.string.dialog_login_title));

        LayoutInflater factory = LayoutInflater.from(context);

        // Inflated with no parent because setView gives it to the dialog.
        final View view = factory.inflate(R.layout.accounts_dialog, null);
        final EditText loginName = (EditText) view.findViewById(R.id.login_name);
        final EditText passwordField = (EditText) view.findViewById(R.id.login_password);

        this.setView(view);

        this.setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.dialog_login_btn_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The keyboard is hidden through the dialog's content view before the task
                        // starts; an AlertDialog button click also closes the dialog.
                        UiUtils.hideKeyboard(view, context);

                        // The fields are read at click time, so whatever they hold then is sent,
                        // and empty fields become empty strings.
                        String password = passwordField.getText().toString();
                        String login = loginName.getText().toString();

                        AuthTask task = new AuthTask(context);
                        task.execute(login, password, requestType);
                    }
                });

        this.setButton(AlertDialog.BUTTON_NEGATIVE, context.getResources().getString(R.string.dialog_login_btn_ko),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        UiUtils.hideKeyboard(view, context);
                        dialog.dismiss();
                    }
                });
    }

    /**
     * showError sets the error line's starting visibility, and jsonParams goes to the AuthTask
     * constructor.
     */
    public LoginDialog(final Context context, final String requestType, final JSONObject jsonParams, boolean showError) {
        super(context);
        this.context = context;
        this.requestType = requestType;
        setTitle(context.getResources().getString(R.string.dialog_login_title));

        LayoutInflater factory = LayoutInflater.from(context);

        final View view = factory.inflate(R.layout.accounts_dialog, null);
        final EditText loginName = (EditText) view.findViewById(R.id.login_name);
        final EditText passwordField = (EditText) view.findViewById(R.id.login_password);

        this.setView(view);

        // The first constructor never looks this view up, so there it stays as the layout declares
        // it.
        TextView error = (TextView) view.findViewById(R.id.error);

        if (showError) {
            error.setVisibility(View.VISIBLE);
        }
        else {
            error.setVisibility(View.GONE);
        }

        // Each field gets its own watcher, but both hide the same view, so typing in either field
        // clears the error.
        loginName.addTextChangedListener(createHideErrorWatcher(error));

        passwordField.addTextChangedListener(createHideErrorWatcher(error));

        this.setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.dialog_login_btn_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        UiUtils.hideKeyboard(view, context);

                        String password = passwordField.getText().toString();
                        String login = loginName.getText().toString();

                        AuthTask task = new AuthTask(context, jsonParams);
                        task.execute(login, password, requestType);
                    }
                });

        this.setButton(AlertDialog.BUTTON_NEGATIVE, context.getResources().getString(R.string.dialog_login_btn_ko),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        UiUtils.hideKeyboard(view, context);
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Only onTextChanged does anything: every edit, including a deletion, hides the view, and a
     * null view makes it do nothing.
     */
    private TextWatcher createHideErrorWatcher(final TextView errorView) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (errorView != null) {
                    errorView.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        };
    }
}
