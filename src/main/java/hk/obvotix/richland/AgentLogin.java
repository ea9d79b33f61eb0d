/*
 * Dialog-styled screen that asks for an agent password and hands it back to the activity that
 * started it. onCreate requests the left-icon window feature, which Android requires before
 * setContentView in onChangeLocale. loginOnClick either warns about an empty field or returns the
 * text as the "password" extra with RESULT_OK and closes.
 */
package hk.obvotix.richland;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

public class AgentLogin extends ABActivity {
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
    }

    @Override
    public void onChangeLocale() {
    	super.onChangeLocale();
        setContentView(R.layout.agentlogin);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);
        getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT,
        		WindowManager.LayoutParams.WRAP_CONTENT);
        
        Intent t = getIntent();
        t.getExtras().getString("cbranch");

	    ((TextView) findViewById(R.id.message)).setText(Language.MyLocalizedString(this, R.string.Input_Agent_Password));
	    
        // Opens the soft keyboard as soon as the screen shows, so the password can be typed at
        // once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    public void loginOnClick(View view) {
    	String password = ((EditText)findViewById(R.id.editTextPassword)).getText()
		.toString();
    	// Only a zero-length entry is rejected; spaces are not trimmed, so a password of blanks is
    	// still returned.
    	if (password.length() == 0) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(
    				Language.MyLocalizedString(this, R.string.Agent_Login));
	    	builder.setMessage(
	    			Language.MyLocalizedString(this, R.string.Please_enter_the_password));
	    	builder.setPositiveButton(Language.MyLocalizedString(this, R.string.OK), null);
	    	// The alert leaves this screen open so the user can try again.
	    	builder.create().show();    		
    	} else {
	        Intent intent = new Intent(); 
	        Bundle b = new Bundle();
	        b.putString("password", password); 
	        intent.putExtras(b); 
	        setResult(RESULT_OK, intent); 
	        finish();
    	}
    }
}
