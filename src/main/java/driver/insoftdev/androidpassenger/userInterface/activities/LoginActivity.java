/*
 * Builds the sign-in form in code and checks that both fields are filled before signing in with
 * e-mail credentials. On success it opens SimpleMainActivity and finishes itself, so Back does not
 * return here. On failure it shows the returned error text in a message.
 */
package driver.insoftdev.androidpassenger.userInterface.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.managers.notification.GlobalNotifier;
import driver.insoftdev.androidpassenger.serverQuery.base.LoginCredentials;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.userInterface.base.BaseActivity;
import driver.insoftdev.androidpassenger.userInterface.views.TextInputView;

// the sign-in screen: e-mail and password; once signed in, the app's start (SimpleMainActivity) shows the main screen
public class LoginActivity extends BaseActivity
{
    TextInputView emailInput;
    TextInputView passwordInput;
    Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LinearLayout layout=new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding and logo height are raw pixel values, not density-scaled.
        layout.setPadding(48,48,48,48);
        ImageView logo=new ImageView(this);
        logo.setImageResource(R.drawable.generic_logo);
        layout.addView(logo,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,240));
        emailInput=addInput(layout,R.string.email,InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        passwordInput=addInput(layout,R.string.password,InputType.TYPE_TEXT_VARIATION_PASSWORD);
        loginButton=new Button(this);
        loginButton.setText(Localization.capitalizeEachWord(R.string.sign_in));
        loginButton.setOnClickListener(view -> login());
        layout.addView(loginButton);
        setContentView(layout);
    }

    private TextInputView addInput(LinearLayout layout,int hint,int variation)
    {
        TextInputView input=new TextInputView(this);
        input.setHint(Localization.capitalizedSentence(hint));
        // TYPE_CLASS_TEXT must be combined with the variation, because a variation alone carries
        // no input class.
        input.editText.setInputType(InputType.TYPE_CLASS_TEXT|variation);
        layout.addView(input);
        return input;
    }

    private void login()
    {
        // The e-mail is trimmed but the password is not, so spaces in a password are kept.
        String email=emailInput.getText().trim();
        String password=passwordInput.getText();
        String required=Localization.capitalizedSentence(R.string.required);
        // Both errors are set on every attempt, so a corrected field loses its earlier message.
        emailInput.setError(email.isEmpty()?required:null);
        passwordInput.setError(password.isEmpty()?required:null);
        if(email.isEmpty() || password.isEmpty())return;
        showLoadingAnimation();
        // false is passed as is to AccountManager.login. The callback also receives the client and
        // a server error, which are not used here.
        AccountManager.getInstance().login(LoginCredentials.email(email,password),false,(client,errorString,serverError) ->
        {
            // The animation stops before either branch, so it never stays up after an answer.
            stopLoadingAnimation();
            if(errorString.equals(SQError.NoErr))
            {
                startActivity(new Intent(this,SimpleMainActivity.class));
                finish();
            }
            else
            {
                GlobalNotifier.displayUserMessage(Localization.capitalizedSentence(R.string.login_failed),errorString,
                        Localization.capitalizedSentence(R.string.ok),null);
            }
        });
    }
}
